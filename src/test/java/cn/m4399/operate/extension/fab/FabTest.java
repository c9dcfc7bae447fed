package cn.m4399.operate.extension.fab;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.SdkTestBase;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FabTest extends SdkTestBase {
    private final List<AlResult<UserModel>> results = new ArrayList<>();

    // The ball after login: shown, tapped, opens the user centre at the server's entry page.
    @Test
    public void ballShowsAfterLoginAndOpensTheUserCentre() {
        login();
        FloatWindow ball = ball();
        assertTrue(ball.isShowing());
        touch(ball, 10, ball.getBallY() + 30);
        await(() -> shown("UserCenterDialog"));
        assertTrue(webUrl().endsWith("/uc-index.html"));
    }

    /** Inits, keeps the comment prompt away, and logs player1 in through the web page. */
    private void login() {
        server.config.set("comment", "0");
        init("example-game");
        AccountManager.login(activity, AccountManager.TYPE_LOGIN, results::add);
        await(() -> shown("AgreementDialog"));
        click("Agree");
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            View page = Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), intent[0]).setup().get().getWindow().getDecorView();
            WebView web = find(page, WebView.class);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                    "https://m.api.example/openapi/oauth-callback.html?username=player1&password=pass111");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        await(() -> !results.isEmpty() && windowOf(FloatWindow.class) != null);
    }

    private static FloatWindow ball() {
        return (FloatWindow) windowOf(FloatWindow.class);
    }

    private static View windowOf(Class<?> c) {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (c.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    /** A finger down at the first point, through the others, up at the last. */
    private static void touch(View v, int... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= xy.length / 2; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length / 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int p = Math.min(i, xy.length / 2 - 1) * 2;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[p], xy[p + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String webUrl() {
        return shadowOf(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> c) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (c.isInstance(views.get(i))) {
                return (T) views.get(i);
            }
            if (views.get(i) instanceof android.view.ViewGroup) {
                for (int k = 0; k < ((android.view.ViewGroup) views.get(i)).getChildCount(); k++) {
                    views.add(((android.view.ViewGroup) views.get(i)).getChildAt(k));
                }
            }
        }
        return null;
    }
}
