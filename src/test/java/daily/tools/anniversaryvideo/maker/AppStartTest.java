package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: the launcher intent opens the home screen, which shows its video list (or its
 * empty view) and the floating menu button. Prints what the screen shows and writes
 * target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherIntentOpensHomeScreen() throws Exception {
        AppTestSupport.startHost();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        AppTestSupport.idle(500);

        File shot = AppTestSupport.screenshot(home, "home");
        System.out.println("Home screen shows:\n" + AppTestSupport.describe(home.getWindow().getDecorView()) + "Screenshot: " + shot);

        assertEquals("firstActivity", launcher.getSimpleName());
        assertTrue(home.findViewById(R.id.noVideo).isShown() || home.findViewById(R.id.rvAlubmPhotos).isShown());
        assertEquals(View.VISIBLE, home.findViewById(R.id.label_list_sample_rfab).getVisibility());
    }
}
