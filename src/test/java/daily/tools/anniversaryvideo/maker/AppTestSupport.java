package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import unnamed.MediaStoreStub;
import unnamed.WebServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the host parts the app needs under Robolectric: the web-service stand-in on loopback,
 * serving a copy of src/test/resources/webdata, and the media-store stand-in.
 */
public class AppTestSupport {

    private static WebServiceStub server;

    public static File startHost() throws IOException {
        File data = Files.createTempDirectory("webdata").toFile();
        for (File f : new File("src/test/resources/webdata").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        if (server != null) {
            server.stop();
        }
        server = WebServiceStub.start(data);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // the loader outlives a test too; its cache holds the last test's photos under the same Uris
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        return data;
    }

    /** Starts the host and builds the activity that the manifest's launcher intent names. */
    public static ActivityController<? extends Activity> launcher() throws Exception {
        startHost();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch);
    }

    /** Runs the main looper until the condition holds, up to 10 s (background tasks post to it). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
    }

    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AnniversaryVideoMaker");
    }

    /** Writes a solid-colour JPEG of the given size (a photo placed in the emulated storage). */
    public static File writeImage(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file;
    }

    /** Starts, as the system would, the activity that the given one asked for last. */
    public static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs what the main looper has queued, waiting for background tasks that post to it. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a view tree, one per line. */
    public static String describe(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window into target/screenshots/<name>.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
