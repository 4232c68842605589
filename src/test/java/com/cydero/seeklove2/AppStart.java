package com.cydero.seeklove2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test; run with `mvn -B test -Dtest=AppStart`): starts the stand-in server, launches
 * the launcher SplashActivity, follows each screen the app opens as a user goes on (login with a seeded
 * account), and saves a screenshot of each to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    private int count;

    @Test
    public void run() throws Exception {
        // Each later screen is the one the previous step started, taken off the started-activity
        // queue by follow; only the splash screen is built here directly.
        shot(Robolectric.buildActivity(SplashActivity.class).setup().get());
        NavActivity nav = follow(NavActivity.class);
        shot(nav);
        click(nav, R.id.btn_login);
        LoginActivity login = follow(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_account)).setText("10001");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
        shot(login);
        click(login, R.id.footer_btn_confirm);
        shot(follow(MainActivity.class));
    }

    /** Lets the screen load for a while (network, images), then saves it. */
    private void shot(Activity activity) throws Exception {
        // Both clocks advance for 3000 ms of real time, about 60 rounds. idleFor runs the looper
        // tasks due within 50 ms, and the sleep lets network and image threads deliver their
        // results.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, which setup does; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // count goes up once per shot, so the third shot of MainActivity is saved as
        // 03-MainActivity.png and the files sort in the order taken.
        String name = String.format("%02d-%s", ++count, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + name);
    }
}
