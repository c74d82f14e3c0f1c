package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        Activity home = AppTestSupport.launcher().setup().get();
        AppTestSupport.idle(500);

        File shot = AppTestSupport.screenshot(home, "home");
        System.out.println("Home screen shows:\n" + AppTestSupport.describe(home.getWindow().getDecorView()) + "Screenshot: " + shot);

        assertEquals("firstActivity", home.getClass().getSimpleName());
        assertTrue(home.findViewById(R.id.noVideo).isShown() || home.findViewById(R.id.rvAlubmPhotos).isShown());
        assertEquals(View.VISIBLE, home.findViewById(R.id.label_list_sample_rfab).getVisibility());
    }
}
