/*
 * A confirm dialog titled from the lint config, whose body is the issue list joined into plain
 * text. Its one button is set as the negative button and only dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.util.List;

/**
 * Lists the integration issues SdkLinter found, each with its name, doc link and description.
 */
class InitIssuesDialog extends ConfirmDialog {
    InitIssuesDialog(Activity activity, List<SdkLinter.Issue> issues, ProviderConfig.LintConfig config) {
        super(activity, new AbsDialog.DialogParams()
                .title(config.title)
                .negativeButton(ResHelper.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }), format(issues, config));
    }

    private static String format(List<SdkLinter.Issue> issues, ProviderConfig.LintConfig config) {
        StringBuilder sb = new StringBuilder();
        for (SdkLinter.Issue issue : issues) {
            // Each issue takes two lines: its name with the doc link built from config.docUrl,
            // then its description indented by a tab. An empty list gives an empty body.
            sb.append(issue.name).append(": ").append(issue.withAnchor(config.docUrl))
                    .append("\n\t").append(issue.desc).append("\n");
        }
        return sb.toString();
    }
}
