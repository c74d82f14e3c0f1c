package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import daily.tools.anniversaryvideo.maker.tovideo.activity.AlbumListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.DraftActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.GiftThemeListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.VideoViewActivity;
import unnamed.AppState;
import unnamed.GlobalMenuAdapter;
import unnamed.VideoListFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: start, my videos, play / delete / share, and the floating menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    @Test
    public void startCopiesAssetsClearsTempFoldersAndSlidesButtonIn() throws Exception {
        File app = AppTestSupport.appFolder();
        // Planted before launch, because start-up must remove the QyzxcTmp folder, the temp folder
        // in external storage and a loose .jpg in the app folder.
        File tmp = AppTestSupport.writeImage(new File(app, "QyzxcTmp/0.jpg"), 8, 8, 0xFF00FF00);
        File temp = AppTestSupport.writeImage(new File(Environment.getExternalStorageDirectory(), "temp/1.jpg"), 8, 8, 0xFF00FF00);
        File oldJpg = AppTestSupport.writeImage(new File(app, "old.jpg"), 8, 8, 0xFF00FF00);
        // The lifecycle is driven step by step instead of with setup(), so the button's offset can
        // be read before visible() is called.
        ActivityController<? extends Activity> controller = AppTestSupport.launcher().create().start().postCreate(null).resume();
        Activity home = controller.get();
        View fab = home.findViewById(R.id.label_list_sample_rfab);
        assertTrue(fab.getTranslationY() > 0);

        controller.visible();
        // Moves the looper clock 1.5 s on, long enough for the button's slide to reach translation
        // 0.
        settle(1500);
        assertEquals(0f, fab.getTranslationY(), 0.01f);
        // The assets are copied off the main thread, so await polls the files for up to 10 s, and
        // the assertion after it fails if they never arrive.
        AppTestSupport.await(() -> assetsCopied(home, app));
        assertTrue(assetsCopied(home, app));
        assertFalse(tmp.getParentFile().exists());
        assertFalse(temp.getParentFile().exists());
        assertFalse(oldJpg.exists());
    }

    @Test
    public void myVideosListsAppFolderVideosNewestFirst() throws Exception {
        // Older gets 1000 s and Newer 2000 s; the Movies file has the newest time but lies outside
        // the app folder, so it must not be listed.
        putVideo(new File(AppTestSupport.appFolder(), "Older.mp4"), 1000);
        putVideo(new File(AppTestSupport.appFolder(), "Newer.mp4"), 2000);
        putVideo(new File(Environment.getExternalStorageDirectory(), "Movies/Elsewhere.mp4"), 3000);
        Activity home = start();
        settle(1500);

        // Each row's title is the file name without .mp4, and the rows run newest first.
        assertEquals("Newer\nOlder\n", titles(home));
        assertFalse(home.findViewById(R.id.noVideo).isShown());
        ImageView thumb = (ImageView) row(home, 0).findViewById(R.id.ivVideoThumb);
        // The thumbnail is loaded asynchronously, so the test waits for a drawable before checking
        // that it is a bitmap.
        AppTestSupport.await(() -> thumb.getDrawable() != null);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        AppTestSupport.screenshot(home, "home_videos");
    }

    @Test
    public void myVideosListedOnceWhenThePageViewIsBuiltAgain() throws Exception {
        putVideo(new File(AppTestSupport.appFolder(), "Older.mp4"), 1000);
        Activity home = start();
        FragmentManager fm = ((FragmentActivity) home).getSupportFragmentManager();
        // Detaching and attaching the same fragment tears down and rebuilds its view; the list
        // must still hold one row, not an appended second copy.
        Fragment page = fm.getFragments().stream().filter(f -> f instanceof VideoListFragment).findFirst().get();
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        settle(500);
        assertEquals("Older\n", titles(home));
    }

    @Test
    public void myVideosListedAfterTheScreenIsRecreated() throws Exception {
        putVideo(new File(AppTestSupport.appFolder(), "Older.mp4"), 1000);
        ActivityController<? extends Activity> controller = AppTestSupport.launcher().setup();
        AppTestSupport.idle(300);
        // recreate() builds a new activity instance, so titles is read from controller.get()
        // afterwards and not from the first instance.
        controller.recreate();
        settle(500);
        assertEquals("Older\n", titles(controller.get()));
    }

    @Test
    public void emptyViewShowsAndOpensAlbumList() throws Exception {
        Activity home = start();
        View empty = home.findViewById(R.id.noVideo);
        // With no videos, the empty view is shown in place of the list.
        assertTrue(empty.isShown());
        assertFalse(home.findViewById(R.id.rvAlubmPhotos).isShown());

        empty.performClick();
        assertEquals(AlbumListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thumbnailPlaysDeleteRemovesAndShareSendsTheFile() throws Exception {
        File older = putVideo(new File(AppTestSupport.appFolder(), "Older.mp4"), 1000);
        File newer = putVideo(new File(AppTestSupport.appFolder(), "Newer.mp4"), 2000);
        Activity home = start();
        settle(1500);

        // Row 0 is Newer, because the rows are newest first.
        row(home, 0).findViewById(R.id.ivVideoThumb).performClick();
        Activity player = AppTestSupport.startNext(home);
        assertTrue(player instanceof VideoViewActivity);
        VideoView video = (VideoView) player.findViewById(R.id.vvVideo);
        assertEquals(newer.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // Row 1 is Older; the share button wraps an ACTION_SEND in a chooser whose EXTRA_STREAM is
        // the file's Uri.
        row(home, 1).findViewById(R.id.ivBtnShare).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Looked up before the delete, while the media store still has the row.
        Uri newerRow = mediaUri(home, newer);
        row(home, 0).findViewById(R.id.ivBtnDelete).performClick();
        confirm();
        settle(500);
        assertFalse(newer.exists());
        // The content resolver's shadow records every delete, so this checks that exactly one
        // media row went, the one for Newer.
        assertEquals(Collections.singletonList(newerRow), shadowOf(home.getContentResolver()).getDeletedUris());
        assertEquals("Older\n", titles(home));

        // After the first delete, Older has moved up to position 0.
        row(home, 0).findViewById(R.id.ivBtnDelete).performClick();
        confirm();
        settle(500);
        assertFalse(older.exists());
        // Deleting the last video brings the empty view back.
        assertTrue(home.findViewById(R.id.noVideo).isShown());
    }

    @Test
    public void deleteDialogMarginOnANarrowScreenIsAFractionOfItsWidth() throws Exception {
        putVideo(new File(AppTestSupport.appFolder(), "Older.mp4"), 1000);
        Activity home = start();
        settle(500);
        row(home, 0).findViewById(R.id.ivBtnDelete).performClick();
        // horizontalMargin is a fraction of the screen width; on a 480 px screen with 8 dp at 2 px
        // per dp, it would be 16 / 480 ≈ 0.033.
        WindowManager.LayoutParams params = ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes();
        // Makes sure that the narrow-screen case, below 720 px, is the one being tested.
        assertTrue(AppState.getScreenWidth() < 720);
        assertEquals(AppState.dpToPx(8), params.horizontalMargin * AppState.getScreenWidth(), 0.5f);
    }

    @Test
    public void globalMenuRowShowsItsLabelAndATapOpensTheStorePage() throws Exception {
        Activity home = start();
        ListView list = new ListView(home);
        // The trailing braces make an anonymous subclass, which compiles whether or not
        // GlobalMenuAdapter is abstract.
        list.setAdapter(new GlobalMenuAdapter(home, ImageLoader.getInstance(),
                Arrays.asList(new GlobalMenuAdapter.MenuItem("Cards", "com.example.cards", 1))) {});
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cards", ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
        row.performClick();
        // A tap opens the store page for the package given to the menu item.
        assertEquals("market://details?id=com.example.cards", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void floatingMenuOpensWithFiveItemsAndEachStartsItsScreen() throws Exception {
        Activity home = start();
        View fab = home.findViewById(R.id.label_list_sample_rfab);
        fab.performClick();
        // Opening the menu animates, so the clock is moved on before the screenshot and before the
        // rows are read.
        settle(500);
        AppTestSupport.screenshot(home, "home_menu");
        ViewGroup menu = menu(home);
        assertEquals(5, menu.getChildCount());
        // describe walks the tree depth first, so the labels appear in row order.
        assertEquals("Create Video\nTheme\nDraft\nRate As\nShare\n", AppTestSupport.describe(menu));

        // Only the first three items start a named activity; Rate and Share start intents with an
        // action and no fixed class.
        String[] expected = {AlbumListActivity.class.getName(), GiftThemeListActivity.class.getName(),
                DraftActivity.class.getName()};
        for (int i = 0; i < 5; i++) {
            // If the menu's content is gone after the previous tap, the button is clicked again to
            // reopen it.
            if (menu(home) == null) {
                fab.performClick();
            }
            icon(menu(home), i).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (i < 3) {
                assertEquals(expected[i], started.getComponent().getClassName());
                // Only the Theme item, at index 1, sets ifFromDrawer to true.
                assertEquals(i == 1, started.getBooleanExtra("ifFromDrawer", false));
            } else if (i == 3) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("market://details?id=" + home.getPackageName(), started.getDataString());
            } else {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("text/plain", send.getType());
                // The shared text ends with the app's package name.
                assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(home.getPackageName()));
            }
        }
    }

    private static Activity start() throws Exception {
        // setup() runs create through visible; the idle then lets background loads post their
        // results.
        Activity home = AppTestSupport.launcher().setup().get();
        AppTestSupport.idle(300);
        return home;
    }

    /** Moves the main looper's clock on (animations, delayed posts) and lets background tasks finish. */
    private static void settle(long millis) {
        // idleFor moves the paused looper's clock on and runs the messages that fall due; idle
        // then waits for work on real threads that posts back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppTestSupport.idle(300);
    }

    /** Every bundled music and theme file is in the app folder's music or Themes, next to a .nomedia. */
    private static boolean assetsCopied(Activity home, File app) {
        try {
            for (String dir : new String[]{"music", "themes"}) {
                // The asset folder themes is copied to Themes on disk, while music keeps its name.
                File to = new File(app, dir.equals("music") ? "music" : "Themes");
                if (!new File(to, ".nomedia").isFile()) {
                    return false;
                }
                for (String name : home.getAssets().list(dir)) {
                    // length() returns 0 for a missing file as well as an empty one, so one check
                    // covers both a file not yet copied and an empty file.
                    if (new File(to, name).length() == 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Rethrown unchecked, so the method can serve inside the BooleanSupplier lambda passed
            // to await.
            throw new RuntimeException(e);
        }
    }

    private static File putVideo(File file, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Files.copy(new File("src/test/resources/home/tiny.mp4").toPath(), file.toPath());
        // setLastModified takes milliseconds, so the modified argument is in seconds.
        file.setLastModified(modified * 1000);
        return file;
    }

    private static View row(Activity home, int position) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        // Returns a row only once layout has bound it, which is why callers settle before calling
        // it.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String titles(Activity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        StringBuilder sb = new StringBuilder();
        // Reads every adapter position, so all the rows must be laid out; the lists here are
        // short.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) row(home, i).findViewById(R.id.tvVideoTitle)).getText()).append('\n');
        }
        return sb.toString();
    }

    private static void confirm() {
        // The latest dialog is the one the delete button just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Uri mediaUri(Activity home, File file) {
        // Finds the media-store row whose DATA column is the file's path; its _id appended to the
        // table Uri gives the Uri that the delete should remove.
        Cursor c = home.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + "=?", new String[]{file.getPath()}, null);
        c.moveToFirst();
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(c.getColumnIndexOrThrow("_id")));
        c.close();
        return uri;
    }

    /** The content the menu helper put into the floating layout, or null while it is shut. */
    private static ViewGroup menu(Activity home) {
        ViewGroup layout = (ViewGroup) home.findViewById(R.id.label_list_sample_rfal);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The menu helper adds its content as a RapidFloatingActionContent child of the
            // floating layout, and removes it when the menu is shut.
            if (layout.getChildAt(i) instanceof com.wangjie.rapidfloatingactionbutton.RapidFloatingActionContent) {
                return (ViewGroup) layout.getChildAt(i);
            }
        }
        return null;
    }

    private static View icon(ViewGroup menu, int position) {
        ViewGroup row = (ViewGroup) menu.getChildAt(position);
        // The tappable icon is taken to be the last child of each menu row.
        return row.getChildAt(row.getChildCount() - 1);
    }
}
