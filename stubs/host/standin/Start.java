/*
 * The program's start (README: mvn -Pstart test), not a test: it stands in for a phone with the
 * card beside it. It starts the stand-in server (an account bound to the stand-in card, signed in)
 * and the stand-in card with its recordings, boots the app in Robolectric from the manifest (MApp,
 * its device service), launches the manifest's launcher activity, lets it settle until the card's
 * files show, prints the visible texts of the screen and saves a PNG of it under target/start/.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import link.zhidou.CardRig;
import link.zhidou.free.talk.base.MApp;
import link.zhidou.free.talk.ble.CardManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MApp app = MApp.get();
        CardRig rig = new CardRig().signIn();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("start: " + launch.getComponent().getClassName() + " (server " + rig.server.baseUrl() + ")");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup()) {
            rig.startService();
            CardRig.pump(() -> CardManager.getInstance().status.files != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            View root = controller.get().getWindow().getDecorView();
            System.out.println("---- the screen ----");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/main.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- saved " + png.getAbsolutePath() + " ----");
        } finally {
            rig.release();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
