package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.provider.SdkFacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face verification from the anti popup, the user centre, before payment and through the
 * engine, against the stand-in face endpoints; the vendor SDK answers as a device whose camera gives no face.
 */
public class FaceVerifyTest extends SdkTestBase {
    private final List<String> verdicts = new ArrayList<>();

    @Before
    public void gameTask() {
        server.state.table("agreements").clear();
        // Each test's orders count against the player's daily attempts.
        server.config.set("face_daily_limit", "100");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    @After
    public void resetRules() throws Exception {
        forgetSession();
        server.config.set("anti_face_verify", "0").set("pay_face_verify", "0").set("pay_face_unavailable", "0")
                .set("heartbeat_interval", "60").set("face_daily_limit", "3");
        pass("10001", false);
    }

    // The engine fetches the order's inputs, starts the vendor, reports its no-face answer and gives the check's verdict.
    @Test
    public void engineReportsTheVendorsAnswerAndTheServersVerdict() throws Exception {
        login();
        OperateFacade2.initAndLogin(activity, "example-game", "10001", "fv-engine-1",
                (code, msg, data) -> verdicts.add(code + " " + msg));
        started();
        await(() -> !verdicts.isEmpty());
        assertTrue(verdicts.get(0), verdicts.get(0).startsWith("400 "));
        await(() -> steps("fv-engine-1").containsAll(java.util.Arrays.asList("action_fv_new_order", "action_fv_fetch_end",
                "action_tx_init", "action_tx_login", "action_tx_fv_end", "action_fv_check_end")));
        // Marked verified through the server's own call, the next order passes without the camera.
        pass("10001", true);
        OperateFacade2.initAndLogin(activity, "example-game", "10001", "fv-engine-2",
                (code, msg, data) -> verdicts.add(code + " " + msg));
        await(() -> verdicts.size() == 2);
        assertTrue(verdicts.get(1), verdicts.get(1).startsWith("200 "));
    }

    // The anti popup's "Verify now" verifies and the status dialog shows the server's verdict.
    @Test
    public void antiPopupVerificationShowsTheVerdict() throws Exception {
        server.config.set("anti_face_verify", "1").set("heartbeat_interval", "5");
        login();
        await(() -> onDialog("Verify now"));
        tap("Verify now");
        started();
        await(() -> onDialog("Try again"));
    }

    // The user centre's faceVerify, as its page's script calls it, ends in the status dialog.
    @Test
    public void userCentreFaceVerifyShowsTheVerdict() throws Exception {
        login();
        UserCenterDialog centre = new UserCenterDialog(activity, "https://m.api.example/uc-index.html", "", false, false);
        centre.show();
        WebView web = find(centre.getWindow().getDecorView(), WebView.class);
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(web).getJavascriptInterface("opeNativeApi");
        bridge.faceVerify("fv-centre-1");
        started();
        await(() -> onDialog("Try again"));
    }

    // 11320 on the pre-order asks for verification; once the server marks a pass the payment goes on.
    @Test
    public void paymentNeedsVerificationUntilTheServerMarksAPass() throws Exception {
        server.config.set("pay_face_verify", "1");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-fv"), (success, code, msg) -> verdicts.add("pay " + code));
        await(() -> onDialog("Verify now"));
        tap("Verify now");
        started();
        await(() -> onDialog("Try again"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
        pass("10001", true);
        tap("Try again");
        await(() -> onDialog("OK"));
        tap("OK");
        assertTrue(started().get().getClass().getName().contains("Activity"));
        assertTrue(verdicts.isEmpty());
        // The payment goes on to its page; it ends here, so that the next test can pay.
        AppContext2.getInstance().cancelRecharge();
    }

    // 11323 shows the server's popup and no verification.
    @Test
    public void unavailableVerificationShowsThePopup() throws Exception {
        server.config.set("pay_face_unavailable", "1");
        login();
        OperateCenter.getInstance().recharge(activity, new Order(6, "mark-fv-off"), (success, code, msg) -> verdicts.add("pay " + code));
        await(() -> shown("FVNarrativeDialog") && onDialog("OK"));
        tap("OK");
        await(() -> !verdicts.isEmpty());
        assertEquals("pay 11323", verdicts.get(0));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    // Args to bundle: the server's inputs go to the vendor as its InputData, with the options' look.
    @Test
    public void argsGoToTheVendorBundle() throws Exception {
        FaceVerifyArgs args = new FaceVerifyArgs();
        JSONObject reply = new JSONObject("{\"code\":200,\"result\":{\"faceId\":\"f1\",\"agreementNo\":\"o1\",\"openApiAppId\":\"a\","
                + "\"openApiUserId\":\"u\",\"openApiSign\":\"s\",\"keyLicence\":\"k\",\"verifyMode\":\"GRADE\"}}");
        assertTrue(args.isSuccess(200, reply));
        args.parse(reply.getJSONObject("result"));
        assertTrue(args.isComplete());
        FvOptions options = new FvOptions();
        Bundle bundle = args.toBundle(options);
        com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk.InputData input =
                (com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk.InputData) bundle.getSerializable("inputData");
        assertEquals("f1", input.faceId);
        assertEquals("o1", input.agreementNo);
        assertEquals(options.color, bundle.getString("colorMode"));
        assertFalse(bundle.getBoolean("showSuccessPage", true));
        assertFalse(args.isSuccess(200, new JSONObject("{\"code\":200,\"result\":{\"faceId\":\"f1\"}}")));
        assertTrue(args.isSuccess(200, new JSONObject("{\"code\":201,\"result\":{\"isSuccess\":1}}")));
    }

    // Tracker: a failed step clears "verifying"; the vendor's end clears it whatever the answer.
    @Test
    public void trackerFollowsTheSteps() {
        init("example-game");
        FaceVerifyTracker tracker = new FaceVerifyTracker();
        tracker.onNewOrder(new FvWorkOrder("10001", "fv-track"));
        assertTrue(tracker.verifying);
        tracker.onFetchEnd(new cn.m4399.operate.support.AlResult<FaceVerifyArgs>(400, false, "no"));
        assertFalse(tracker.verifying);
        tracker.onCheckEnd(new cn.m4399.operate.support.AlResult<Void>(200, true, "ok"));
        assertTrue(tracker.verifying);
        tracker.onTxFaceVerifyEnd(new FaceVerifyArgs(), FvResult.placeholder);
        assertFalse(tracker.verifying);
    }

    // Status mapping: the server's icon gives the dialog's status; "face_detect" is the limit.
    @Test
    public void iconGivesTheDialogStatus() throws Exception {
        String[][] cases = {{"face_detect_success", "success"}, {"face_detect_fail", "fail"}, {"face_detect", "limit"},
                {"face_detect_maintain", "maintain"}};
        for (String[] c : cases) {
            FVDialogInfo info = new FVDialogInfo();
            info.fromJson(new JSONObject().put("icon", c[0]).put("title", "t"));
            assertEquals(c[0], cn.m4399.operate.fv.FVStatusProvider.Key.valueOf(c[1]).type(), info.status);
        }
        FVDialogInfo unknown = new FVDialogInfo();
        unknown.fromJson(new JSONObject().put("icon", "other"));
        assertEquals(4, unknown.status);
    }

    /** Logs player1 in through the login window and the web page. */
    private void login() {
        init("example-game");
        List<Object> done = new ArrayList<>();
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, done::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        ActivityController<? extends Activity> page = started();
        WebView web = find(page.get().getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        await(() -> !done.isEmpty());
        assertEquals("10001", SdkFacade.getInstance().getUser().uid);
    }

    /** The server's own call marking the player verified or not. */
    private static void pass(String uid, boolean verified) throws Exception {
        new java.net.URL(server.baseUrl() + "/standin/face-pass?uid=" + uid + "&verified=" + (verified ? 1 : 0)).openStream().close();
    }

    /** The face steps the SDK reported to the stats host for the order. */
    private static List<String> steps(String orderNo) {
        List<String> steps = new ArrayList<>();
        for (JSONObject row : server.state.table("stats").values()) {
            if (orderNo.equals(row.optString("orderNo"))) {
                steps.add(row.optString("action"));
            }
        }
        return steps;
    }

    /** The showing dialog view with this text, latest first; null if none. */
    private static View inDialog(String text) {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog d : dialogs) {
            View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static boolean onDialog(String text) {
        return inDialog(text) != null;
    }

    /** Taps the view showing this text in a showing dialog. */
    private static void tap(String text) {
        View v = inDialog(text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The view of this class, or showing this text, under root; null if none. */
    @SuppressWarnings("unchecked")
    private static <T> T find(View root, Object classOrText) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (classOrText instanceof Class ? ((Class<?>) classOrText).isInstance(v)
                    : v instanceof TextView && classOrText.equals(String.valueOf(((TextView) v).getText()))) {
                return (T) v;
            }
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
                views.add(((ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }
}
