// STAND-IN for the device: runs the demo game com.brinevia.test.MainActivity under Robolectric
// against the stand-in servers and prints what it logs. Started by the README's start command.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevia.test.MainActivity;
import com.brinevia.util.other.SharedPrefUtil;
import com.peldelia.gamelunesdk.util.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartDemo {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StubServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2d9c61a0b3e744");

        System.out.println("== start MainActivity");
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(1000);

        System.out.println("== tap 登录, then the guest login on the PeldeLia screen");
        tap(game, "登录");
        Activity login = open(game);
        login.findViewById(Resource.getId(login, "peldelia_btn_login_device")).performClick();
        for (int i = 0; i < 200 && SharedPrefUtil.getUserToken(game) == null; i++) settle(50);
        System.out.println("== logged in, passport user " + SharedPrefUtil.getUserToken(game).getUserId());

        System.out.println("== tap 个人中心");
        Thread.sleep(650);
        tap(game, "个人中心");
        Activity center = open(game);
        System.out.println("== user center shows " + ((TextView) center.findViewById(Resource.getId(center, "peldelia_txt_nikename"))).getText());

        System.out.println("== tap 充值 (the Play Store stand-in answers unpaid)");
        Thread.sleep(650);
        tap(game, "充值");
        settle(3000);
        System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== back press quits: " + quit(game));
    }

    private static boolean quit(MainActivity game) {
        game.onBackPressed();
        return game.isFinishing();
    }

    private static void tap(Activity game, String text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View b = buttons.getChildAt(i);
            if (text.equals(((TextView) b).getText().toString())) b.performClick();
        }
        settle(200);
    }

    private static Activity open(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, next).setup().get();
        settle(300);
        return a;
    }

    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }
}
