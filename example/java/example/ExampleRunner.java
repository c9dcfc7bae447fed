// The device's part of the example host: starts the stand-in server, points the SDK at it and runs GameActivity
// under Robolectric through the steps given on the command line, reporting what came back after each step.
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import cn.m4399.operate.GameBoxLauncher;
import standin.server.StandInServer;

public class ExampleRunner {

    public static void main(String[] args) {
        StandInServer server = StandInServer.start();
        System.setProperty("m4399.operate.server", server.baseUrl());
        // The arguments are joined and split again by split(), so a step the shell broke across
        // arguments, such as js:a.b("x", 1), becomes one step again. Host runs inside the
        // Robolectric sandbox and is created by JUnit, so the steps and the server URL reach it
        // only through system properties; the newline join matches the split("\n") in run().
        System.setProperty("example.steps", String.join("\n", split(String.join(" ", args))));
        System.out.println("[runner] stand-in server at " + server.baseUrl());
        // JUnitCore collects the test's failures instead of throwing them, so the server is still
        // stopped and the exit code is 1 when any step failed.
        Result result = new JUnitCore().run(Host.class);
        for (Failure f : result.getFailures()) {
            System.out.println("[runner] failed: " + f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Steps are split at blanks outside "quotes" and (brackets); an unset ${steps} is no step. */
    static List<String> split(String s) {
        // For example, js:A.b("x y", 1) wait:100 gives two steps: the blank inside the quotes and
        // the blank after the comma inside the brackets are kept, and only the blank at depth 0
        // ends the step.
        List<String> steps = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        // The added trailing blank makes the last token end through the whitespace branch, so it
        // is added like the others.
        for (char c : (s + " ").toCharArray()) {
            // The quote characters themselves stay in the step; click strips them later.
            quoted ^= c == '"';
            // Brackets count only outside quotes, so a ')' inside a quoted argument does not end a
            // bracket early.
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (!Character.isWhitespace(c) || quoted || depth > 0) {
                cur.append(c);
            } else if (cur.length() > 0) {
                if (!cur.toString().startsWith("${")) {
                    steps.add(cur.toString());
                }
                cur.setLength(0);
            }
        }
        return steps;
    }

    /** Robolectric's WebView, keeping the last one that loaded a page: a page the SDK loads off-screen (WeChat H5 pay) is reached by url:. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static and set only after super.loadUrl returns, so it holds the WebView of the most
         * recent load through this overload; webView() falls back to it when no WebView is shown.
         */
        static WebView last;
        @RealObject
        WebView real;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            last = real;
        }
    }

    /**
     * Robolectric's Instrumentation, starting an activity the app requests within the same looper pass, as a device
     * would: the looper clock can run ahead within one idle (the frames of a spinning loader), and the SDK's pages
     * time their start (the pay page's 2 s watchdog).
     */
    @Implements(Instrumentation.class)
    public static class StartingInstrumentation extends ShadowInstrumentation {
        /**
         * Static because Robolectric creates the shadow itself; Host.run points it at its own
         * startActivities before the first activity is built.
         */
        static Runnable start;

        @Implementation
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                                                                   Activity target, Intent intent, int requestCode, Bundle options) {
            Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
            // Posting at the front of the queue runs the start before any other message waiting on
            // the main looper, including delayed ones that come due within the same idle.
            new Handler(getMainLooper()).postAtFrontOfQueue(start);
            return result;
        }
    }

    /**
     * One test performs the whole session; its fields carry state from step to step.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {LoadingWebView.class, StartingInstrumentation.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        // The activity stack, bottom to top: the last entry is the top activity that steps such as
        // reply, grant and deny act on.
        private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        // One controller per service class name, so a second start of the same service reuses the
        // created instance rather than creating another.
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private final File shots = new File(System.getProperty("shots.dir", "target/shots"));
        // The count of toasts already reported, so after() prints only a toast shown since the
        // last step.
        private int toasts;
        // The last dialog reported, so the same dialog is not reported again after each step.
        private Dialog dialog;
        /** The last intent started for another app (no activity here), which a reply: step answers. */
        private Intent foreign;

        @Test
        public void run() throws Exception {
            // This must be set before setup() below, because an activity the game starts during
            // its own setup is started through StartingInstrumentation.
            StartingInstrumentation.start = this::startActivities;
            shots.mkdirs();
            // Screenshots from an earlier run are removed, so the folder holds only this run's
            // numbered shots.
            for (File f : shots.listFiles()) {
                f.delete();
            }
            // Steps marked "+" (e.g. +server:KEY=VALUE, +install:PACKAGE) set the scene before the game starts.
            for (String step : System.getProperty("example.steps", "").split("\n")) {
                if (step.startsWith("+")) {
                    System.out.println("[step] " + step);
                    // Only the first colon splits kind from argument; a step without a colon gets
                    // an empty argument. For example, +server:KEY=V gives kind server and argument
                    // KEY=V.
                    perform(step.substring(1).split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
                }
            }
            // The device's task list: the game's own task, as getRunningTasks gives an app on a device.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), GameActivity.class);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
            // At the bottom: an activity that the game's own start opens is created (and listed) inside setup().
            activities.add(0, Robolectric.buildActivity(GameActivity.class).setup());
            // Step 0 reports the first screen and writes the shot 00-start.png.
            after(0, "start");
            // Counts only the steps performed here, so shot numbers follow the steps in order and
            // skip blank and "+" lines.
            int n = 0;
            for (String step : System.getProperty("example.steps", "").split("\n")) {
                if (!step.isEmpty() && !step.startsWith("+")) {
                    System.out.println("[step] " + step);
                    perform(step.split(":", 2)[0], step.contains(":") ? step.split(":", 2)[1] : "");
                    after(++n, step);
                }
            }
        }

        private void perform(String kind, String arg) throws Exception {
            // The index of the first '='; it is -1 when there is none. The steps type, sim, video
            // and server take the text before and after it, so they need one, or substring throws.
            int eq = arg.indexOf('=');
            switch (kind) {
                case "click":
                    // The surrounding quotes are removed, so click:"Log in" matches a view showing
                    // Log in.
                    View v = find(arg.replaceAll("^\"|\"$", ""));
                    // The target climbs to the nearest clickable ancestor, but stops below an
                    // AdapterView, whose children take taps as item clicks and not through
                    // performClick.
                    while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                        v = (View) v.getParent();
                    }
                    if (!v.isClickable() && v.getParent() instanceof AdapterView) {
                        // An item of a list or grid: the tap ends in the AdapterView's item click.
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    } else {
                        v.performClick();
                    }
                    break;
                case "type":
                    ((TextView) find(arg.substring(0, eq))).setText(arg.substring(eq + 1).replaceAll("^\"|\"$", ""));
                    break;
                case "back":
                    // A down and an up of the back key go to the topmost shown window, so a dialog
                    // or floating window above the activity gets the press first.
                    View top = roots().get(roots().size() - 1);
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    // Wall clock and looper clock advance together in 20 ms rounds: wait:1000
                    // makes about 50 rounds, so real threads such as network calls get real time
                    // while the main looper's delayed messages come due.
                    for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                        Thread.sleep(20);
                        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
                        // A service started meanwhile is created at once, as a device would (the recorder starts while the
                        // floating timer runs); an activity already is, by StartingInstrumentation.
                        startServices();
                    }
                    break;
                case "url":
                    WebView web = webView();
                    WebViewClient client = shadowOf(web).getWebViewClient();
                    // The page's client can take the URL first, as on a navigation; with no client
                    // the URL counts as not handled and is loaded.
                    boolean handled = client != null && client.shouldOverrideUrlLoading(web, request(arg));
                    System.out.println("[web] shouldOverrideUrlLoading -> " + handled);
                    if (!handled) {
                        // This page's load reports start, progress and finish; later loads (the page's own
                        // javascript: calls) report none, as on a device.
                        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                        web.loadUrl(arg);
                        shadowOf(web).performNoPageLoadClientCallbacks();
                    }
                    break;
                case "js":
                    js(arg);
                    break;
                case "touch":
                    touch(arg);
                    break;
                case "sim":
                    // sim:MCCMNC=NUMBER, the device's SIM as the carrier stand-ins and TelephonyManager see it.
                    System.setProperty("m4399.sim.operator", arg.substring(0, eq));
                    System.setProperty("m4399.sim.number", arg.substring(eq + 1));
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                            .setSimOperator(arg.substring(0, eq));
                    break;
                case "install":
                    // install:PACKAGE[=VERSION], another app (e.g. the game box com.m4399.gamecenter) present on the device.
                    PackageInfo app = new PackageInfo();
                    // install:com.example=1.2 gives package com.example and version 1.2; without
                    // '=' the version is null. arg then holds only the package name for the
                    // component and filter below.
                    app.packageName = eq < 0 ? arg : arg.substring(0, eq);
                    app.versionName = eq < 0 ? null : arg.substring(eq + 1);
                    arg = app.packageName;
                    app.applicationInfo = new ApplicationInfo();
                    app.applicationInfo.packageName = arg;
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
                    // The app answers the actions the SDK names for it (the game box's, from GameBoxLauncher) and its m4399:// links.
                    ComponentName main = new ComponentName(arg, arg + ".Main");
                    IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
                    link.addCategory(Intent.CATEGORY_DEFAULT);
                    link.addDataScheme("m4399");
                    IntentFilter filter = new IntentFilter();
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Every static String field of GameBoxLauncher whose value starts with
                    // PACKAGE.action. becomes an action of the filter; for any other package none
                    // match and the filter has only its category.
                    for (Field f : GameBoxLauncher.class.getDeclaredFields()) {
                        f.setAccessible(true);
                        if (f.getType() == String.class && Modifier.isStatic(f.getModifiers())
                                && ((String) f.get(null)).startsWith(arg + ".action.")) {
                            filter.addAction((String) f.get(null));
                        }
                    }
                    // The component is added once, and both filters are attached to it, so either
                    // an action intent or an m4399 VIEW link resolves to it.
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, link);
                    break;
                case "apk":
                    // apk:/PATH, the game's own installed apk: the stand-in server's file at PATH becomes its sourceDir.
                    File base = new File(RuntimeEnvironment.getApplication().getCacheDir(), "base.apk");
                    // The argument is a path appended to the server's base URL; its content
                    // replaces any earlier base.apk in the cache folder.
                    try (InputStream in = new URL(System.getProperty("m4399.operate.server") + arg).openStream()) {
                        java.nio.file.Files.copy(in, base.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The app's own ApplicationInfo then names the copy as its installed apk.
                    RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = base.getPath();
                    break;
                case "reply":
                    // reply:RESULT_CODE?key=value&..., the other app's answer to the last intent started for it
                    // (a value i:N is the int N, any other value a string).
                    String[] parts = arg.split("\\?", 2);
                    Intent data = new Intent();
                    for (String kv : parts.length > 1 ? parts[1].split("&") : new String[0]) {
                        // Each pair needs an '=', or index 1 is out of range; the limit of 2 keeps
                        // any further '=' in the value.
                        String key = kv.split("=", 2)[0], value = kv.split("=", 2)[1];
                        if (value.startsWith("i:")) {
                            data.putExtra(key, Integer.parseInt(value.substring(2)));
                        } else {
                            data.putExtra(key, value);
                        }
                    }
                    // The result goes to the top activity as the answer to foreign; foreign keeps
                    // only the latest intent that found no activity here.
                    shadowOf(activities.get(activities.size() - 1).get()).receiveResult(foreign, Integer.parseInt(parts[0]), data);
                    break;
                case "grant":
                case "deny":
                    answer(kind.equals("grant"), arg);
                    break;
                case "video":
                    // video:NAME=SECONDS, a video of that length on the device in the SDK's video folder.
                    File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "op_video/" + arg.substring(0, eq));
                    CaptureDevice.video(video.getPath(), Long.parseLong(arg.substring(eq + 1)) * 1000);
                    System.out.println("[video] " + video);
                    break;
                case "restart":
                    // restart: the game is closed and started again in a new process (app data kept).
                    for (ActivityController<? extends Activity> c : activities) {
                        // Each activity, bottom to top, is taken through pause, stop and destroy;
                        // the services map is left as it is.
                        c.pause().stop().destroy();
                    }
                    activities.clear();
                    // These static fields are reset by reflection so the SDK's one-time start runs
                    // again, as in a new process: each is set to 0, false or null according to its
                    // type.
                    for (String[] f : new String[][]{{"SdkInitializer", "initState"}, {"SdkInitializer", "sInitialized"},
                            {"provider.SdkFacade", "instance"}, {"HeartbeatMonitor", "initialized"}}) {
                        java.lang.reflect.Field field = Class.forName("cn.m4399.operate." + f[0]).getDeclaredField(f[1]);
                        field.setAccessible(true);
                        field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? false : null);
                    }
                    // The game activity is built again at the bottom of the stack, as in run().
                    activities.add(0, Robolectric.buildActivity(GameActivity.class).setup());
                    break;
                case "server":
                    // Key and value are URL-encoded separately, so server:mode=a b sends mode=a+b;
                    // the "\\A" delimiter reads the whole reply as one token for printing.
                    String query = URLEncoder.encode(arg.substring(0, eq), "UTF-8") + "=" + URLEncoder.encode(arg.substring(eq + 1), "UTF-8");
                    try (InputStream in = new URL(System.getProperty("m4399.operate.server") + "/standin/config?" + query).openStream()) {
                        System.out.println("[config] " + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                    break;
                case "call":
                    // call:/PATH?QUERY: the stand-in server's own call (e.g. /standin/pay?order=ID&status=paid).
                    try (InputStream in = new URL(System.getProperty("m4399.operate.server") + arg).openStream()) {
                        System.out.println("[call] " + new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                    break;
                default:
                    // An unknown kind throws, which fails the test and skips the remaining steps.
                    throw new IllegalArgumentException("unknown step " + kind);
            }
        }

        /**
         * grant:|deny:PERMISSION (the name after android.permission., e.g. RECORD_AUDIO; deny:NAME! is "don't ask
         * again") answers the permission request pending on the top activity as the device's dialog would;
         * grant:|deny:capture answers the screen-capture dialog; granted, its data holds the projection token of
         * CaptureDevice, the device's screen capture.
         */
        private void answer(boolean granted, String arg) {
            // Every answer goes to the top activity, the one that made the request or started the
            // capture dialog.
            Activity top = activities.get(activities.size() - 1).get();
            if (arg.equals("capture")) {
                // Granted, the data comes from CaptureDevice.grant(), which also lists the
                // encoder; denied, the result is RESULT_CANCELED with an empty intent.
                shadowOf(top).receiveResult(foreign, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        granted ? CaptureDevice.grant() : new Intent());
                return;
            }
            // The "!" is removed wherever it appears, so deny:CAMERA! names
            // android.permission.CAMERA and sets its rationale flag to false.
            String permission = "android.permission." + arg.replace("!", "");
            if (granted) {
                // The app-wide permission state changes before the callback, so a permission check
                // made inside onRequestPermissionsResult already sees the answer.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
                shadowOf(top.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !arg.endsWith("!"));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            // Every permission in the pending request gets the same answer, even when several were
            // requested together.
            Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /**
         * touch:X,Y;X,Y;... (screen pixels): a finger put down at the first point, moved through the others and lifted
         * at the last (one point is a tap), on the top window whose frame holds the first point (e.g. the float ball),
         * which reads the points in its own frame.
         */
        private void touch(String arg) {
            // Each point is written as X,Y; the points are separated by semicolons.
            String[] points = arg.split(";");
            float[][] p = new float[points.length][];
            for (int i = 0; i < points.length; i++) {
                p[i] = new float[]{Float.parseFloat(points[i].split(",")[0]), Float.parseFloat(points[i].split(",")[1])};
            }
            List<View> roots = roots();
            // The top window is the default; the loop runs bottom to top and the last window whose
            // frame holds the first point wins, so the topmost such window gets the gesture.
            View target = roots.get(roots.size() - 1);
            for (View root : roots) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // For example, a window at 900,400 sized 120x120 holds the point 950,450.
                if (p[0][0] >= lp.x && p[0][0] < lp.x + root.getWidth() && p[0][1] >= lp.y && p[0][1] < lp.y + root.getHeight()) {
                    target = root;
                }
            }
            WindowManager.LayoutParams frame = (WindowManager.LayoutParams) target.getLayoutParams();
            // One down time is shared by every event of the gesture, as a single touch sequence
            // requires.
            long down = android.os.SystemClock.uptimeMillis();
            // The loop sends p.length + 1 events: DOWN at the first point, MOVE at each later
            // point, then UP at the last point again. With three points that is DOWN p0, MOVE p1,
            // MOVE p2, UP p2; with one point, DOWN and UP at the same place.
            for (int i = 0; i <= p.length; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                float[] at = p[Math.min(i, p.length - 1)];
                // The window reads the point in its own frame; getRawX/Y keep the screen point.
                MotionEvent e = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, at[0], at[1], 0);
                // The point 950,450 in a window at 900,400 reaches the window as 50,50.
                e.offsetLocation(-frame.x, -frame.y);
                target.dispatchTouchEvent(e);
                e.recycle();
                // 20 ms of looper time pass between events, so event times differ and messages the
                // window posts during the gesture run before the next event.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }

        /** js:OBJECT.METHOD(args as JSON values), on the bridge object the showing WebView has under that name. */
        private void js(String call) throws Exception {
            // For js:pay.start("id", 3), the bridge name is pay, the method is start, and the
            // arguments are read as the JSON array ["id", 3].
            int dot = call.indexOf('.'), open = call.indexOf('(');
            Object bridge = shadowOf(webView()).getJavascriptInterface(call.substring(0, dot));
            // The last ')' ends the arguments, so a bracket inside a string argument stays in
            // place.
            JSONArray a = new JSONArray("[" + call.substring(open + 1, call.lastIndexOf(')')) + "]");
            // The first public method with that name and argument count is called; with no bridge
            // there are no methods and the AssertionError below follows.
            for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
                if (m.getName().equals(call.substring(dot + 1, open)) && m.getParameterCount() == a.length()) {
                    Object[] args = new Object[a.length()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> t = m.getParameterTypes()[i];
                        if (t == int.class) {
                            args[i] = a.getInt(i);
                        } else if (t == long.class) {
                            args[i] = a.getLong(i);
                        } else if (t == boolean.class) {
                            args[i] = a.getBoolean(i);
                        } else if (t == double.class) {
                            args[i] = a.getDouble(i);
                        } else {
                            // Other parameter types get the value's string form, so a JSON object
                            // argument arrives as its JSON text; JSON null becomes null.
                            args[i] = a.isNull(i) ? null : a.get(i).toString();
                        }
                    }
                    m.setAccessible(true); // as the WebView, which calls bridges of non-public classes too
                    System.out.println("[web] " + call + " -> " + m.invoke(bridge, args));
                    return;
                }
            }
            throw new AssertionError("no bridge method for " + call);
        }

        private void startActivities() {
            // Every intent started since the last call is drained, in the order started.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("[intent] " + i + " extras=" + i.getExtras());
                try {
                    // An intent with no component gives a NullPointerException, and a class not
                    // present here gives ClassNotFoundException; either way the intent counts as
                    // meant for another app.
                    Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
                    // The new activity goes on top of the stack, already set up to resumed.
                    activities.add(Robolectric.buildActivity(c, i).setup());
                } catch (ClassNotFoundException | NullPointerException e) {
                    System.out.println("[intent] no activity here for it");
                    foreign = i;
                }
                // Idling after each start lets that activity's own startup run, and any activity
                // it starts is then taken by the same loop.
                shadowOf(getMainLooper()).idle();
            }
        }

        private void startServices() throws Exception {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                System.out.println("[service] start " + i.getComponent().getShortClassName() + " extras=" + i.getExtras());
                // The service class name is the key, so a repeated start delivers a new command to
                // the existing instance.
                ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                    services.put(i.getComponent().getClassName(), c);
                }
                // The start id is the number of services held at that moment, for example 1 when
                // this is the only one.
                c.withIntent(i).startCommand(0, services.size());
                shadowOf(getMainLooper()).idle();
            }
        }

        private void after(int n, String step) throws Exception {
            // Order matters here: pending messages run first, then new activities and services
            // start, stopped services and finished activities are taken down, and the looper idles
            // again before the screen is reported.
            shadowOf(getMainLooper()).idle();
            startActivities();
            startServices();
            List<String> stopped = new ArrayList<>();
            // Every stop request is drained; stopService calls and services that stopped
            // themselves are both destroyed below.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
                stopped.add(i.getComponent().getClassName());
            }
            // The loops below iterate over copies because they remove entries from the lists they
            // read.
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                if (stopped.contains(e.getKey()) || shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    services.remove(e.getKey());
                    e.getValue().destroy();
                    System.out.println("[service] destroyed " + e.getKey());
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
                if (c.get().isFinishing()) {
                    // Whether the activity was on top is taken before it is removed, since only
                    // then does the one beneath it resume.
                    boolean top = c == activities.get(activities.size() - 1);
                    activities.remove(c);
                    // Pause comes first, then the activity beneath resumes, then stop and destroy
                    // follow, as a device orders an activity switch.
                    c.pause();
                    // The activity under a finished top one comes to the front again, as on a device.
                    if (top && !activities.isEmpty()) {
                        activities.get(activities.size() - 1).resume();
                    }
                    c.stop().destroy();
                    System.out.println("[activity] finished " + c.get().getClass().getName());
                }
            }
            shadowOf(getMainLooper()).idle();
            // Only one new toast is printed, the latest, even if several were shown during the
            // step.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog newly shown since the last report is printed; an AlertDialog also
            // shows its title and message.
            if (d != null && d != dialog && d.isShowing()) {
                dialog = d;
                ShadowAlertDialog a = d instanceof AlertDialog ? shadowOf((AlertDialog) d) : null;
                System.out.println("[dialog] " + d.getClass().getName() + (a == null ? "" : " " + a.getTitle() + ": " + a.getMessage()));
            }
            View top = roots().get(roots().size() - 1);
            for (View root : roots()) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // Full-width windows are left out; smaller windows, such as a floating ball, are
                // printed with their position and size.
                if (lp.width != WindowManager.LayoutParams.MATCH_PARENT) {
                    System.out.println("[window] " + lp.getTitle() + " at " + lp.x + "," + lp.y + " " + root.getWidth() + "x" + root.getHeight());
                }
            }
            StringBuilder texts = new StringBuilder();
            // The top window's non-empty texts are joined with " | "; a WebView contributes its
            // last loaded URL.
            for (View v : views(top)) {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    texts.append(texts.length() > 0 ? " | " : "").append(((TextView) v).getText());
                } else if (v instanceof WebView) {
                    texts.append(texts.length() > 0 ? " | " : "").append("web ").append(shadowOf((WebView) v).getLastLoadedUrl());
                }
            }
            System.out.println("[screen] " + ((WindowManager.LayoutParams) top.getLayoutParams()).getTitle() + ": " + texts);
            // A window not yet laid out has no size, and Bitmap.createBitmap rejects zero width or
            // height, so no shot is written for it.
            if (top.getWidth() > 0 && top.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
                top.draw(new Canvas(bitmap));
                // For example, step 3 click:"Log in" becomes 03-click_Log_in_; names longer than
                // 40 characters are cut to 40.
                String name = String.format("%02d-%s", n, step.replaceAll("[^A-Za-z0-9]+", "_"));
                File f = new File(shots, (name.length() > 40 ? name.substring(0, 40) : name) + ".png");
                try (FileOutputStream out = new FileOutputStream(f)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("[shot] " + f);
            }
        }

        /** The shown windows, bottom to top. */
        private static List<View> roots() {
            List<View> roots = new ArrayList<>();
            for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (v.isShown()) {
                    roots.add(v);
                }
            }
            return roots;
        }

        /** The shown views under root, depth first. */
        private static List<View> views(View root) {
            List<View> all = new ArrayList<>();
            // A hidden view is left out together with all its children.
            if (root.isShown()) {
                all.add(root);
                for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                    all.addAll(views(((ViewGroup) root).getChildAt(i)));
                }
            }
            return all;
        }

        /** The first view, from the top window down, showing this text or having this id name. */
        private static View find(String key) {
            List<View> roots = roots();
            // The reversed list puts the top window first, so a dialog's view wins over one of the
            // same text beneath it; within a window the search is depth-first, parent before
            // children.
            Collections.reverse(roots);
            for (View root : roots) {
                for (View v : views(root)) {
                    // && binds tighter than ||: a view matches when it is a TextView with exactly
                    // this text, or when any view has this id name.
                    if (v instanceof TextView && key.contentEquals(((TextView) v).getText()) || key.equals(idName(v))) {
                        return v;
                    }
                }
            }
            throw new AssertionError("no view '" + key + "' on screen");
        }

        private static String idName(View v) {
            try {
                // A view without an id has no name; an id that is not a resource makes
                // getResourceEntryName throw Resources.NotFoundException, a RuntimeException,
                // which also yields null.
                return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        // The topmost shown WebView comes first; only when none is shown is the last WebView that
        // loaded a page used.
        private static WebView webView() {
            List<View> roots = roots();
            Collections.reverse(roots);
            for (View root : roots) {
                for (View v : views(root)) {
                    if (v instanceof WebView) {
                        return (WebView) v;
                    }
                }
            }
            if (LoadingWebView.last != null) {
                return LoadingWebView.last;
            }
            throw new AssertionError("no WebView on screen");
        }

        private static WebResourceRequest request(String url) {
            // The request describes a main-frame GET made by a user gesture, with no redirect and
            // no headers, as for a link the user tapped on the page.
            return new WebResourceRequest() {
                public Uri getUrl() {
                    return Uri.parse(url);
                }

                public boolean isForMainFrame() {
                    return true;
                }

                public boolean isRedirect() {
                    return false;
                }

                public boolean hasGesture() {
                    return true;
                }

                public String getMethod() {
                    return "GET";
                }

                public Map<String, String> getRequestHeaders() {
                    return Collections.emptyMap();
                }
            };
        }
    }
}
