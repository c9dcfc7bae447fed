/*
 * Runs a fixed series of integration checks when the SDK starts and reports what it finds. The
 * constructor snapshots package data, the caller's debuggable flag and a mock mask. runChecks then
 * runs each Check in order, and each one adds at most one Issue to the shared IssueCollector.
 * reportIssues turns the collected issues into an optional dialog, a reported event and an error
 * log. Bits in the mask force individual checks to report their issue even when the app is set up
 * correctly.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.provider.ProviderConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初始化 SDK 的时候进行基本检查，以便让开发者在集成 SDK 的时候提前解决可能的问题。
 */
public class SdkLinter {
    final PackageManager packageManager;
    final String packageName;
    final int targetSdkVersion;
    final boolean debuggable;
    /**
     * Bit mask read once from the sdk_lint_flag file; it is 0 when the text is empty or cannot be
     * parsed, so every check then uses its real test.
     */
    final int mask;
    final ProviderConfig.LintConfig config;
    final IssueCollector collector;

    /**
     * Constructor of SdkLinter
     *
     * @param config
     *         Run-time config of current app.
     */
    public SdkLinter(Context ctx, boolean debuggable, ProviderConfig.LintConfig config) {
        this.packageManager = ctx.getPackageManager();
        this.packageName = ctx.getPackageName();
        this.targetSdkVersion = ctx.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.mask = readLintFlag();
        this.config = config;
        collector = new IssueCollector();
    }

    private int readLintFlag() {
        // The file holds a binary string: "101" parses with radix 2 to 5, which sets bits 0x01 and
        // 0x04 and forces DebugFlagCheck and ActivitySizeCheck to report.
        final String flags = FileUtils.readText(AppContext.getInstance().getRootDir() + "/sdk_lint_flag");

        // Any parse failure, such as digits other than 0 and 1, ends in the catch and leaves the
        // mask at 0.
        try {
            if (TextUtils.isEmpty(flags)) {
                return 0;
            }

            Logger2.debugFormat("sdk lint mock flag red: %s", flags);
            return Integer.parseInt(flags.trim(), 2);
        } catch (Throwable e) {
            return 0;
        }
    }

    private boolean isEnabled(int flag) {
        // True only when every bit of flag is set; with mask 5, isEnabled(0x04) is true and
        // isEnabled(0x02) is false.
        return (mask & flag) == flag;
    }

    void runChecks(Activity ctx) {
        final long spent = System.currentTimeMillis();
        Logger2.debugFormat("Start of SdkLint: %s", this);

        // Checks run in this order, which is also the order of issues in the dialog, event and
        // log; each one runs regardless of what earlier ones returned.
        final List<Check> checks = new ArrayList<>();
        checks.add(new DebugFlagCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeCheck());
        checks.add(new ActivitiesCheck());
        checks.add(new ServicesCheck());
        checks.add(new PermissionsCheck());
        checks.add(new AssetsCheck());

        for (Check check : checks) {
            check.check();
        }

        reportIssues(ctx);

        Logger2.debugFormat("End of SdkLint, consumed(ms): %s", System.currentTimeMillis() - spent);
    }

    /**
     * Check & report issues if needed.
     *
     * @param ctx
     *         Current activity.
     */
    void reportIssues(Activity ctx) {
        // Nothing is shown, reported or logged when no check found a problem.
        if (collector.issues.size() > 0) {
            // The dialog depends on the config, but the event and the log below happen whenever
            // issues exist.
            if (config.showIssues) {
                new InitIssuesDialog(ctx, collector.issues, config).show();
            }

            // Report lint result as a event.
            new ErrorReporter().event("init.check")
                    .param("issues", collector.toJson())
                    .report();

            Logger2.errorFormat("SDK Lint Result: %s", collector.format(config));
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", debuggable=" + debuggable +
                ", mask=" + mask +
                ", output=" + collector +
                '}';
    }

    /**
     * Returns true when nothing was wrong and false once an issue has been recorded; runChecks
     * ignores the value.
     */
    private interface Check {
        boolean check();
    }

    /*
     * Check debuggable flag.
     */
    private class DebugFlagCheck implements Check {
        @Override
        public boolean check() {
            // Reports when the caller says the build is debuggable, or when mask bit 0x01 forces
            // it.
            if (debuggable || isEnabled(0x01)) {
                final Issue issue = new Issue(
                        "debuggable_flag",
                        ResHelper.getStringId("m4399_ope_init_issue_debug_state_subject"),
                        ResHelper.getStringId("m4399_ope_init_issue_debug_state_desc")
                );
                return collector.addIssue(issue);
            }

            return true;
        }
    }

    /*
     * Check the file provider is configured and in accordance with target sdk version.
     */
    private class FileProviderCheck implements Check {
        private static final String FILE_PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean check() {
            // For package "com.example.game" this gives "com.example.game.operate.FileProvider";
            // it and the provider class name fill the description's format arguments.
            final String authority = packageName + ".operate.FileProvider";
            final Issue issue = new Issue(
                    "file_provider",
                    ResHelper.getStringId("m4399_ope_init_issue_file_provider_subject"),
                    ResHelper.getStringId("m4399_ope_init_issue_file_provider_desc"),
                    FILE_PROVIDER_CLASS, authority
            );

            if (isEnabled(0x02)) {
                return collector.addIssue(issue);
            }

            // The provider is required only for target SDK 24 (N) and above; lower targets pass
            // without the lookup.
            if (targetSdkVersion >= Build.VERSION_CODES.N
                    && !ComponentChecker.hasFileProvider(packageManager, packageName)) {
                return collector.addIssue(issue);
            }

            return true;
        }
    }

    /*
     * Check the activity size mode.
     */
    private class ActivitySizeCheck implements Check {
        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "activity_size_mode",
                    ResHelper.getStringId("m4399_ope_init_issue_activity_size_mode_subject"),
                    ResHelper.getStringId("m4399_ope_init_issue_activity_size_mode_desc")
            );

            if (isEnabled(0x04)) {
                return collector.addIssue(issue);
            }

            // Unlike the file provider test, this one uses the running device's SDK level rather
            // than the app's target.
            if (DeviceInfo.sdkInt >= Build.VERSION_CODES.N
                    && !ComponentChecker.checkActivitySizeMode(packageManager, packageName)) {
                return collector.addIssue(issue);
            }

            return true;
        }
    }

    /*
     * Check the activities required by SDK.
     */
    private class ActivitiesCheck implements Check {
        private final String[] activities = {
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity",
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "activities_required",
                    ResHelper.getStringId("m4399_ope_init_issue_activity_required_subject"),
                    ResHelper.getStringId("m4399_ope_init_issue_activity_required_desc")
            );

            // Forced mode lists every required activity; the normal path lists only those the
            // package lacks.
            if (isEnabled(0x08)) {
                return collector.addIssue(issue.appendLines(activities));
            }

            final List<String> missing = ComponentChecker.missingActivities(
                    packageManager, packageName, activities
            );
            if (missing.size() != 0) {
                return collector.addIssue(issue.appendLines(missing));
            }

            return true;
        }
    }

    /*
     * Check the services required by SDK.
     */
    private class ServicesCheck implements Check {
        private final String[] services = new String[]{
                "cn.m4399.operate.video.record.container.RecordService"
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue("services_required",
                    ResHelper.getStringId("m4399_ope_init_issue_service_required_subject"),
                    ResHelper.getStringId("m4399_ope_init_issue_service_required_desc")
            );

            if (isEnabled(0x10)) {
                return collector.addIssue(issue.appendLines(services));
            }

            final List<String> missing = ComponentChecker.missingServices(
                    packageManager, packageName, services
            );
            // Lists only the services that ComponentChecker reports as missing.
            if (missing.size() != 0) {
                return collector.addIssue(issue.appendLines(missing));
            }

            return true;
        }
    }

    private class PermissionsCheck implements Check {
        private static final String READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
        private static final String INSTALL_PACKAGES_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";

        /**
         * Always required; two more permissions below depend on the target SDK.
         */
        private final String[] permissions = {
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.GET_TASKS",
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "permissions_required",
                    ResHelper.getStringId("m4399_ope_init_issue_permission_required_subject"),
                    ResHelper.getStringId("m4399_ope_init_issue_permission_required_desc")
            );

            if (isEnabled(0x20)) {
                return collector.addIssue(issue.appendLines(permissions));
            }

            final List<String> missing = new ArrayList<>();
            // These are the permissions the package declares, not a runtime grant check.
            final List<String> granted = ComponentChecker.declaredPermissions(packageManager, packageName);
            for (String permission : permissions) {
                if (!granted.contains(permission)) {
                    missing.add(permission);
                }
            }

            // For target 26 and above the install-packages permission is also required.
            if (targetSdkVersion >= Build.VERSION_CODES.O
                    && !granted.contains(INSTALL_PACKAGES_PERMISSION)) {
                // API is 26+
                missing.add(INSTALL_PACKAGES_PERMISSION);
            }

            // Storage read access is expected only below target 33 (TIRAMISU). For example, target
            // 33 with nothing declared lists the six base permissions plus install-packages, seven
            // lines in all.
            if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                    && !granted.contains(READ_STORAGE_PERMISSION)) {
                missing.add(READ_STORAGE_PERMISSION);
            }

            if (missing.size() > 0) {
                return collector.addIssue(issue.appendLines(missing));
            }

            return true;
        }
    }

    private class AssetsCheck implements Check {
        private final String[] assets = {
                "m4399_ope_fab_hide_animation.gif",
                "models/face-tracker-v001/yt_model_config.ini",
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "assets_required",
                    ResHelper.getStringId("m4399_ope_init_issue_assets_required_subject"),
                    ResHelper.getStringId("m4399_ope_init_issue_assets_required_desc")
            );

            if (isEnabled(0x40)) {
                return collector.addIssue(issue.appendLines(assets));
            }

            // Missing assets are appended one per line, as in the other list checks.
            final List<String> missing = ComponentChecker.missingAssets(assets);
            if (missing.size() > 0) {
                return collector.addIssue(issue.appendLines(missing));
            }

            return true;
        }
    }

    static class Issue {
        /**
         * Extra lines added by the list checks; each starts with a newline and a tab, so they
         * indent under the description in format.
         */
        private final StringBuilder details = new StringBuilder();
        String name;
        String desc;
        String anchor;

        /**
         * Both strings are resolved from resource ids at construction; the format args apply to
         * the description only.
         */
        Issue(String anchor, int name, int desc, Object... args) {
            this.anchor = anchor;
            this.name = formatMessage(name);
            this.desc = formatMessage(desc, args);
        }

        private String formatMessage(int id, Object... args) {
            return ResHelper.getFormattedStringById(id, args);
        }

        String withAnchor(String anchorPrefix) {
            // With docUrl "guide" and anchor "file_provider" this yields "guide#file_provider".
            return anchorPrefix + "#" + anchor;
        }

        Issue appendLines(Iterable<? extends CharSequence> lines) {
            for (CharSequence line : lines) {
                details.append("\n\t").append(line);
            }

            return this;
        }

        Issue appendLines(String[] lines) {
            for (String line : lines) {
                details.append("\n\t").append(line);
            }

            return this;
        }
    }

    static class IssueCollector {
        List<Issue> issues = new ArrayList<>();

        boolean addIssue(Issue issue) {
            // Always returns false, so a check can return this call directly as its failure
            // result.
            issues.add(issue);
            return false;
        }

        /**
         * Each issue becomes an object with anchor, name and desc; detail lines are not included
         * in the event.
         */
        String toJson() {
            try {
                final JSONArray json = new JSONArray();
                for (int i = 0; i < issues.size(); i++) {
                    final Issue item = issues.get(i);
                    final JSONObject node = new JSONObject();

                    node.put("anchor", item.anchor);
                    node.put("name", item.name);
                    node.put("desc", item.desc);

                    json.put(i, node);
                }

                return json.toString();
            } catch (Exception e) {
                // A JSON error drops the whole list and yields "{}" instead.
                return "{}";
            }
        }

        String format(ProviderConfig.LintConfig config) {
            // Starts with the config title, then for each issue adds a name line with the
            // documentation anchor, an indented description and any detail lines.
            final StringBuilder sb = new StringBuilder(config.title);
            for (int i = 0; i < issues.size(); i++) {
                final Issue item = issues.get(i);

                sb.append("\n")
                        .append(item.name).append(": ")
                        .append(item.withAnchor(config.docUrl))
                        .append("\n\t").append(item.desc);

                if (item.details.length() != 0) {
                    sb.append(item.details);
                }
            }

            return sb.toString();
        }
    }
}
