/*
 * Exercises VideoMakerActivity end to end under Robolectric. setUp copies the bundled theme and
 * music assets into the app folder, registers each track's length with ShadowMediaPlayer, and puts
 * three 400 by 300 photos, written by AppTestSupport.writeImage in the PHOTOS colours, into
 * AppState.selectedPhotos; openMaker then reaches the maker through SelectImageActivity's Next.
 * The tests tap the maker's menus through small view helpers and check the results by sampling
 * ImageView pixels against the known colours. Exports are checked by running the external ffprobe
 * and ffmpeg programs on the saved MP4, so both must be on the PATH. Static state in AppState,
 * VideoMakerActivity and StickerActivity outlives activities and is reset before each test.
 */
package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.veltefen.maker.VideoMakerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import daily.tools.anniversaryvideo.maker.tovideo.activity.AudioSelectActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.SelectImageActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.StickerActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.VideoViewActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.firstActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import unnamed.AppState;
import unnamed.PhotoInfo;
import unnamed.ScreenWidthSaver;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static daily.tools.anniversaryvideo.maker.AppTestSupport.appFolder;
import static daily.tools.anniversaryvideo.maker.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video maker's jobs, entered as the app does: three photos on the select-image screen, whose
 * Next renders QyzxcTmp/<i>.jpg and starts the maker; then the maker's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoMakerTest {

    /**
     * Each photo is written in one of these colours, so the centre pixel of a preview or video
     * frame tells which photo is shown.
     */
    static final int[] PHOTOS = {Color.rgb(255, 235, 60), Color.rgb(80, 175, 80), Color.rgb(0, 190, 210)};
    /**
     * FRAME is the edge colour expected from the bundled n_anniversary_1 theme and LOVE_FRAME that
     * of the downloaded n_love_1 theme; pager pixels are compared exactly, decoded video pixels
     * only within assertNear's tolerance.
     */
    static final int FRAME = Color.rgb(194, 24, 91), LOVE_FRAME = Color.rgb(200, 30, 90);
    /**
     * FLOWER and CAKE are the sticker colours sampled in the export. INVERT covers the RGB bits,
     * so colour ^ INVERT is the colour expected after the Invert filter, e.g. rgb(255, 235, 60)
     * becomes rgb(0, 20, 195), and colour & INVERT drops alpha for messages.
     */
    static final int FLOWER = Color.rgb(171, 71, 188), CAKE = Color.rgb(141, 110, 99), INVERT = 0xFFFFFF;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startHost();
        // These statics keep their values from one test to the next in the same JVM, so each is
        // put back: empty lists, no theme path, -1 for the two indexes and a saved screen width of
        // 0.
        AppState.selectedPhotos = new ArrayList<>();
        AppState.stickerItems = new ArrayList<>();
        AppState.themeFilePath = null;
        AppState.selectedPosition = -1;
        VideoMakerActivity.stickers.clear();
        StickerActivity.selectedIndex = -1;
        ScreenWidthSaver.saveScreenWidth(0);
        // what the home screen copies from the assets
        for (String asset : new String[]{"themes/n_anniversary_1.png", "themes/n_thumb_anniversary_1.png",
                "music/anniversary1.mp3", "music/love1.mp3"}) {
            // Asset paths under themes are stored under Themes in the app folder, the folder
            // frameTheme later reads; music paths keep their names.
            File to = new File(appFolder(), asset.replace("themes", "Themes"));
            to.getParentFile().mkdirs();
            new File(to.getParentFile(), ".nomedia").createNewFile();
            // Files.copy without REPLACE_EXISTING throws when the target exists, so this needs the
            // app folder to start without these files after startHost.
            Files.copy(new File("src/main/assets/" + asset).toPath(), to.toPath());
            if (asset.startsWith("music"))
                media(to);
        }
        // Writes DCIM/p0.jpg to p2.jpg next to the app folder, p0 in PHOTOS[0] and so on, and
        // marks each entry as a file path.
        for (int i = 0; i < 3; i++) {
            PhotoInfo info = new PhotoInfo();
            info.path = AppTestSupport.writeImage(new File(appFolder().getParentFile(),
                    "DCIM/p" + i + ".jpg"), 400, 300, PHOTOS[i]).getPath();
            info.isFile = true;
            AppState.selectedPhotos.add(info);
        }
    }

    /** Robolectric's player reads no file: it is given the file's real length, as ffprobe reads it. */
    static File media(File audio) throws Exception {
        // ffprobe prints the duration in seconds as text; for example "2.5" becomes 2500 ms after
        // multiplying by 1000 and rounding.
        int ms = Math.round(Float.parseFloat(ffprobe("format=duration", audio)) * 1000);
        // The second MediaInfo argument is the preparation delay, 0 here, so the player prepares
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return audio;
    }

    static String ffprobe(String entries, File file) throws Exception {
        // With csv=p=0 only the values are printed, one per line, so stream=codec_type gives e.g.
        // "video\naudio"; readAllBytes blocks until the process closes its output, and trim drops
        // the final newline.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0",
                file.getPath()).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** Frame n (2 a second) of a video, as ffmpeg decodes it; kept in target/screenshots. */
    static Bitmap frame(File video, int n) throws Exception {
        // The name includes the video name and frame number, and -y overwrites a PNG left by an
        // earlier run.
        File png = new File("target/screenshots/" + video.getName() + "_" + n + ".png");
        // select=eq(n\,N) keeps only the frame of index N (the comma escaped for ffmpeg's filter
        // parser); waitFor makes sure the PNG exists before it is decoded.
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", video.getPath(), "-vf", "select=eq(n\\," + n + ")",
                "-vframes", "1", png.getPath()).start().waitFor();
        return BitmapFactory.decodeFile(png.getPath());
    }

    static VideoMakerActivity openMaker() throws Exception {
        Activity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        click(select, R.id.ivSelectNext);
        idle(300);
        // The maker is the activity built from the intent SelectImageActivity started; the idles
        // before and after give the frame rendering and the maker's loading time to finish.
        VideoMakerActivity maker = (VideoMakerActivity) AppTestSupport.startNext(select);
        idle(500);
        return maker;
    }

    /** Runs UI frames one by one (15 ms each), real time passing alongside for loads and timers. */
    static void play(long ms) throws InterruptedException {
        // Each pass runs one pending main-looper task, or, when none is pending, advances the
        // looper clock 15 ms; the 5 ms real sleep lets background threads move on meanwhile.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The end is measured on SystemClock, which the Robolectric looper clock drives, so ms
        // counts simulated UI time, not wall time.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            if (main.isIdle())
                main.idleFor(Duration.ofMillis(15));
            else
                main.runOneTask();
            Thread.sleep(5);
        }
    }

    static View view(Object in, int id) {
        // Accepts a View, a Dialog or otherwise an Activity; any other object fails the Activity
        // cast with a ClassCastException.
        return in instanceof View ? ((View) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : ((Activity) in).findViewById(id);
    }

    static void click(Object in, int id) {
        view(in, id).performClick();
    }

    static int vis(Object in, int id) {
        return view(in, id).getVisibility();
    }

    static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    static void type(Object in, int id, String text) {
        ((EditText) view(in, id)).setText(text);
    }

    static int max(Object in, int id) {
        return ((SeekBar) view(in, id)).getMax();
    }

    /** A pixel of an ImageView's bitmap (the view, or its child of that id), at fractions of its size. */
    static int pixel(Object in, int id, float fx, float fy) {
        // An id of 0 means the given object is itself the ImageView; its drawable must be a
        // BitmapDrawable, or the cast throws.
        Bitmap b = ((BitmapDrawable) ((ImageView) (id == 0 ? in : view(in, id))).getDrawable()).getBitmap();
        // Fractions must be below 1: on a 400-wide bitmap fx 0.5 reads x 200, while fx 1.0 would
        // ask for x 400, outside the bitmap.
        return b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
    }

    /** A pixel of a video frame, at preview coordinates. */
    static int pixel(Bitmap b, int x, int y) {
        int side = PreferenceManager.getPreviewSize();
        // Scales preview coordinates to the frame's size, multiplying before dividing to keep
        // integer precision: with a preview side of 400 and an 800-wide frame, x 160 reads x 320.
        return b.getPixel(x * b.getWidth() / side, y * b.getHeight() / side);
    }

    static void assertNear(int expected, int actual) {
        // Only the blue, green and red bytes (shifts 0, 8, 16) are compared, alpha ignored; the
        // largest single-channel difference must stay below 30, e.g. (255, 235, 60) against (250,
        // 240, 80) differs by 20 and passes.
        int d = 0;
        for (int shift = 0; shift < 24; shift += 8)
            d = Math.max(d, Math.abs((expected >> shift & 255) - (actual >> shift & 255)));
        assertTrue(String.format("expected #%06X, got #%06X", expected & INVERT, actual & INVERT), d < 30);
    }

    /** The photo (centre) and the frame theme (edge) that a pager page, or the playback, shows. */
    static void shows(Object in, int photo, int frame) {
        // An Activity means the playback views; anything else is a pager page. The centre is
        // compared loosely, the theme pixel at 2% of the width exactly.
        boolean playback = in instanceof Activity;
        assertNear(photo, pixel(in, playback ? R.id.iv_preview : R.id.ivPreviewPage, 0.5f, 0.5f));
        assertEquals(frame, pixel(in, playback ? R.id.iv_preview_theme : R.id.ivPreviewPageTheme, 0.02f, 0.5f));
    }

    /** The same in a video frame. */
    static void shows(Bitmap videoFrame, int photo, int frame) {
        // Video compression shifts colours, so both samples use assertNear: the photo at the
        // centre (160, 160) and the theme at x 5.
        assertNear(photo, pixel(videoFrame, 160, 160));
        assertNear(frame, pixel(videoFrame, 5, 160));
    }

    /** The pager's first page (photo and frame theme). */
    static View page0(VideoMakerActivity maker) {
        // The idle lets the pager rebuild its pages after a change before its first child is read.
        idle(300);
        return ((ViewPager) view(maker, R.id.pager)).getChildAt(0);
    }

    static View row(RecyclerView list, int position) {
        int spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        // A RecyclerView creates view holders only when laid out, so it is measured and laid out
        // 1080 pixels square first; a position not laid out gives a null holder and a
        // NullPointerException here.
        list.measure(spec, spec);
        list.layout(0, 0, 1080, 1080);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The activity the given one started; then back with its result, as the system would. */
    static Activity child(Activity from) throws Exception {
        Activity child = AppTestSupport.startNext(from);
        idle(300);
        return child;
    }

    static void returnResult(Activity parent, Activity child) {
        // The child must have called finish before its result is delivered; receiveResult hands
        // its intent, result code and data to the parent as the system would.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(300);
    }

    /** Opens a dialog, fills in its field and taps its Save. */
    static Dialog dialog(Activity activity, int opener, int field, String value) {
        click(activity, opener);
        // The latest dialog is the one the click opened; it is returned so callers can see whether
        // Save was refused (the dialog still showing) or accepted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, field, value);
        click(dialog, R.id.tvSave);
        return dialog;
    }

    /**
     * Saves under a good name and waits for the viewer. The maker ends its process right after
     * starting it (System.exit); here that call is refused, so the test goes on.
     */
    static Intent save(VideoMakerActivity maker, String name) throws Exception {
        dialog(maker, R.id.ivBtnNext, R.id.edStoryName, name);
        SecurityManager before = System.getSecurityManager();
        // Every permission check is allowed except exit, which throws instead of ending the JVM
        // that runs the tests.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Polls up to 300 times, 100 ms of looper time and 50 ms of real time each, until the
            // maker has queued an activity start; the refused exit ends the loop through the
            // catch.
            for (int i = 0; i < 300 && shadowOf(maker).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // The earlier security manager is put back in every case, including an assertion
            // failure inside the catch.
            System.setSecurityManager(before);
        }
        // getNextStartedActivity removes the intent; the video path travels in the videourl extra
        // as <app folder>/<name>.mp4.
        Intent viewer = shadowOf(maker).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(appFolder(), name + ".mp4").getPath(), viewer.getStringExtra("videourl"));
        return viewer;
    }

    @Test
    public void preview() throws Exception {
        VideoMakerActivity maker = openMaker();
        // The 3 in the title is the number of selected photos.
        assertEquals("Preview (3)", text(maker, R.id.toolbar_title));
        shows(page0(maker), PHOTOS[0], FRAME);

        // play: each photo 2 s over the frame, the seek bar running, then it stops by itself
        click(maker, R.id.ivbtn_preview);
        for (int i = 0; i < 3; i++) {
            // Each photo shows 2 s, so the waits land at 1 s, 3 s and 5 s, in the middle of photos
            // 0, 1 and 2.
            play(i == 0 ? 1000 : 2000);
            assertEquals(VISIBLE, vis(maker, R.id.fl_preview));
            shows(maker, PHOTOS[i], FRAME);
        }
        SeekBar seek = (SeekBar) view(maker, R.id.seekbar_player);
        assertTrue(seek.getProgress() > 0);
        // The toolbar is hidden for as long as the preview plays.
        assertEquals(GONE, vis(maker, R.id.toolbar));
        // the bar's values once the preview is gone (a timer tick already under way may follow)
        final ArrayList<Integer> afterStop = new ArrayList<>();
        // Only values reported once fl_preview is gone are recorded, so playback ticks don't
        // count.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (vis(maker, R.id.fl_preview) == GONE)
                    afterStop.add(value);
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        // Runs on to 7.5 s, past the 6 s of three 2-second photos, so playback ends by itself;
        // printing afterStop on failure shows what the bar received.
        play(2500);
        assertEquals(GONE, vis(maker, R.id.fl_preview));
        assertEquals(VISIBLE, vis(maker, R.id.toolbar));
        assertTrue(afterStop.toString(), afterStop.contains(0));

        // stopped by the play button, or by back
        for (int i = 0; i < 2; i++) {
            click(maker, R.id.ivbtn_preview);
            play(500);
            if (i == 0)
                click(maker, R.id.ivbtn_preview);
            else
                maker.onBackPressed();
            assertEquals(GONE, vis(maker, R.id.fl_preview));
            assertEquals(VISIBLE, vis(maker, R.id.ll_edit_menu));
        }
        // back closes an open menu, then leaves for the select-image screen
        click(maker, R.id.ivbtn_preview_time);
        // With the time menu open, back only closes it and starts no activity.
        maker.onBackPressed();
        assertEquals(GONE, vis(maker, R.id.ll_sub_menu));
        assertNull(shadowOf(maker).peekNextStartedActivity());
        // The back button leaves for SelectImageActivity, removing the temporary folder and
        // clearing the theme path on the way.
        click(maker, R.id.ivBtnBack);
        assertEquals(SelectImageActivity.class.getName(), shadowOf(maker).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(appFolder(), "QyzxcTmp").exists());
        assertNull(AppState.themeFilePath);
    }

    @Test
    public void slideTime() throws Exception {
        VideoMakerActivity maker = openMaker();
        // Three photos at the default 2 s each make 00:06.
        assertEquals("00:06", text(maker, R.id.tv_seek_player));
        click(maker, R.id.ivbtn_preview_time);
        int[] buttons = {R.id.tv_sec_two, R.id.tv_sec_four, R.id.tv_sec_six, R.id.tv_sec_eight};
        // Each total is three times the slide time: 2, 4, 6 and 8 s give 6, 12, 18 and 24 s.
        String[] totals = {"00:06", "00:12", "00:18", "00:24"};
        for (int i = 0; i < 4; i++) {
            click(maker, buttons[i]);
            assertEquals(totals[i], text(maker, R.id.tv_seek_player));
        }
        // a custom time: empty, no number and 0 are refused and keep the dialog
        assertTrue(dialog(maker, R.id.tv_sec_custom, R.id.edSlideTime, "").isShowing());
        assertEquals("Please Enter Slide Time.", ShadowToast.getTextOfLatestToast());
        // Reset so the next check reads the toast of the "." entry, not this one.
        ShadowToast.reset();
        assertTrue(dialog(maker, R.id.tv_sec_custom, R.id.edSlideTime, ".").isShowing());
        assertEquals("Please Enter Slide Time.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog(maker, R.id.tv_sec_custom, R.id.edSlideTime, "0").isShowing());
        assertEquals("Minimum value Exceed.", ShadowToast.getTextOfLatestToast());
        // The refused entries keep the last choice, 8 s, so the total stays 00:24.
        assertEquals("00:24", text(maker, R.id.tv_seek_player));
        assertFalse(dialog(maker, R.id.tv_sec_custom, R.id.edSlideTime, "5").isShowing());
        // 5 s times three photos gives 00:15, and the custom button shows the value as "5.0".
        assertEquals("00:15", text(maker, R.id.tv_seek_player));
        assertEquals("5.0", text(maker, R.id.tv_sec_custom));
        click(maker, R.id.tv_sec_four);
        assertEquals("00:12", text(maker, R.id.tv_seek_player));
        // Choosing a preset clears the custom button's label back to "?".
        assertEquals("?", text(maker, R.id.tv_sec_custom));
    }

    @Test
    public void music() throws Exception {
        VideoMakerActivity maker = openMaker();
        click(maker, R.id.ivbtn_preview_music);
        idle(300);
        // the first opening takes the bundled love1
        assertEquals("Love1", text(maker, R.id.tv_music_name));
        // The bar's maximum follows the length media() registered for love1 from ffprobe.
        assertEquals(4049, max(maker, R.id.seek_music));

        // online: the bundled tracks and the web service's songs; one is downloaded, then chosen
        click(maker, R.id.ivbtn_preview_music_online);
        Activity online = child(maker);
        idle(1000);
        RecyclerView list = (RecyclerView) view(online, R.id.rvAlubmPhotos);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(text(row(list, i), R.id.tvMusicName));
        // Compared as sets, so the order of bundled tracks and the service's song does not matter.
        assertEquals(new HashSet<>(Arrays.asList("anniversary1", "love1", "romance")), new HashSet<>(names));
        View romance = row(list, names.indexOf("romance"));
        assertEquals(VISIBLE, vis(romance, R.id.tvMusicDownload));
        romance.performClick();
        idle(1500);
        // The downloaded file is registered with the media player here, since media() is what
        // gives the shadow player its length.
        File downloaded = media(new File(appFolder(), "music/romance.mp3"));
        assertEquals(12348, downloaded.length());
        // The row is looked up again, as the list rebinds after the download and the old view may
        // no longer hold the row.
        romance = row(list, names.indexOf("romance"));
        assertEquals(GONE, vis(romance, R.id.tvMusicDownload));
        romance.performClick();
        returnResult(maker, online);
        assertEquals("romance", text(maker, R.id.tv_music_name));
        // song1 below is a copy of romance.mp3, so it gives the same maximum.
        assertEquals(3030, max(maker, R.id.seek_music));

        // device: the media store's audio, filtered by the search text
        File songs = new File(appFolder().getParentFile(), "Music");
        songs.mkdirs();
        media(Files.copy(downloaded.toPath(), new File(songs, "song1.mp3").toPath()).toFile());
        // other.mp3 is not registered with media(), yet both files are expected in the list; the
        // search then keeps only the one named song1.
        Files.copy(downloaded.toPath(), new File(songs, "other.mp3").toPath());
        click(maker, R.id.ivbtn_preview_music_offline);
        Activity device = child(maker);
        list = (RecyclerView) view(device, R.id.rvAlubmPhotos);
        assertEquals(2, list.getAdapter().getItemCount());
        type(device, R.id.etSearchMusic, "song");
        idle(300);
        assertEquals(1, list.getAdapter().getItemCount());
        click(row(list, 0), R.id.rlGridCell);
        returnResult(maker, device);
        assertEquals("song1", text(maker, R.id.tv_music_name));
        assertEquals(3030, max(maker, R.id.seek_music));

        // remove: the panel offers the two sources again, and the video gets no sound
        click(maker, R.id.btn_remove_music);
        assertEquals(VISIBLE, vis(maker, R.id.ll_music_menu));
        assertEquals(GONE, vis(maker, R.id.ll_music_view));
        // With the music removed, the export's only stream is expected to be video.
        Intent viewer = save(maker, "silent");
        assertEquals("video", ffprobe("stream=codec_type", new File(viewer.getStringExtra("videourl"))));
    }

    static RecyclerView onlineMusic() {
        // Opens the online music screen directly, with mindex 0, and returns its list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioSelectActivity.class).putExtra("mindex", 0);
        return (RecyclerView) view(Robolectric.buildActivity(AudioSelectActivity.class, intent).setup().get(), R.id.rvAlubmPhotos);
    }

    @Test
    public void onlineMusicListChangesOnTheUiThreadOnly() throws Exception {
        // the service's answer comes while the list is on screen (its loader waits behind this task)
        final CountDownLatch hold = new CountDownLatch(1);
        // This task blocks until the latch is released; the comment above says the screen's loader
        // waits behind it.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        RecyclerView list = onlineMusic();
        hold.countDown();
        // A second of real time without running the main looper; the count is expected to stay at
        // the two local tracks until the service's answer is handled there.
        Thread.sleep(1000);
        assertEquals(2, list.getAdapter().getItemCount());
        AppTestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void unlistableMusicFolderStillListsTheService() throws Exception {
        // music is there but gives no listing (as a folder without read permission does)
        File music = new File(appFolder(), "music");
        // setUp left music as a folder holding the copied tracks; it is emptied and replaced by a
        // plain file, for which listFiles gives no listing.
        for (File f : music.listFiles())
            f.delete();
        music.delete();
        assertTrue(music.createNewFile());
        RecyclerView list = onlineMusic();
        AppTestSupport.await(() -> list.getAdapter().getItemCount() > 0);
        // The only row left is the service's song.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void musicDownloadCutShortLeavesNoPartFile() throws Exception {
        RecyclerView list = onlineMusic();
        // the service's song follows the two on the device
        AppTestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        // Set only after the list has loaded, so just the download goes to the server that drops
        // midway.
        System.setProperty("webservice.url", WebListsTest.dropsMidway());
        // Row 2 is the service's song, after the two local tracks.
        row(list, 2).performClick();
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(appFolder(), "music/romance.mp3").exists());
    }

    @Test
    public void filter() throws Exception {
        VideoMakerActivity maker = openMaker();
        click(maker, R.id.ivbtn_preview_filter);
        ViewGroup filters = (ViewGroup) view(maker, R.id.llFilterList);
        // Seven filters are listed, Invert at index 3 and None at index 0.
        assertEquals(7, filters.getChildCount());
        assertEquals("Invert", text(filters.getChildAt(3), R.id.tvFilterName));
        filters.getChildAt(3).performClick();
        // Inverted colours are expected in the pager and, after play, in the playback views.
        shows(page0(maker), PHOTOS[0] ^ INVERT, FRAME ^ INVERT);
        click(maker, R.id.ivbtn_preview);
        play(1000);
        shows(maker, PHOTOS[0] ^ INVERT, FRAME ^ INVERT);
        click(maker, R.id.ivbtn_preview);

        // None restores them
        click(maker, R.id.ivbtn_preview_filter);
        filters = (ViewGroup) view(maker, R.id.llFilterList);
        filters.getChildAt(0).performClick();
        shows(page0(maker), PHOTOS[0], FRAME);

        // exported with the filter; half a second a photo, so the 4 s track is cut (-shortest)
        filters.getChildAt(3).performClick();
        click(maker, R.id.ivbtn_preview_time);
        dialog(maker, R.id.tv_sec_custom, R.id.edSlideTime, "0.5");
        File video = new File(save(maker, "inverted").getStringExtra("videourl"));
        assertEquals("video\naudio", ffprobe("stream=codec_type", video));
        // Four slides (the first photo twice) of 0.5 s give 2.0 s, allowing 0.3 s either way.
        assertEquals(2.0, Double.parseDouble(ffprobe("format=duration", video)), 0.3);
        // At two frames a second, frame 2 falls at 1.0 s, the third slide, which shows PHOTOS[1].
        shows(frame(video, 2), PHOTOS[1] ^ INVERT, FRAME ^ INVERT);
    }

    @Test
    public void frameTheme() throws Exception {
        VideoMakerActivity maker = openMaker();
        click(maker, R.id.ivbtn_preview_theme);
        idle(1000);
        RecyclerView list = (RecyclerView) view(maker, R.id.recyclerView);
        // Two themes are listed: the bundled one, already marked selected, and the service's,
        // still showing its download button.
        assertEquals(2, list.getAdapter().getItemCount());
        // the local frame (selected), then the web service's, still to download
        assertEquals(VISIBLE, vis(row(list, 0), R.id.ivSelection));
        assertEquals(VISIBLE, vis(row(list, 1), R.id.llBtnCard));
        click(row(list, 1), R.id.ivCard);
        idle(1500);
        File themes = new File(appFolder(), "Themes");
        // Both the thumbnail and the full image are downloaded into Themes, with these sizes.
        assertEquals(151, new File(themes, "n_thumb_love_1.png").length());
        assertEquals(760, new File(themes, "n_love_1.png").length());
        assertEquals(INVISIBLE, vis(row(list, 1), R.id.llBtnCard));
        idle(500);
        // Once downloaded, the card shows the new theme's edge colour.
        assertEquals(LOVE_FRAME, pixel(row(list, 1), R.id.ivCard, 0.02f, 0.5f));

        // a tap selects it: it is marked and the pager shows it; a second tap clears it
        for (int i = 0; i < 2; i++) {
            click(row(list, 1), R.id.ivCard);
            // The first tap marks the card and the pager shows the new theme; the second clears
            // the mark and leaves the page without a theme; the bundled theme stays unmarked
            // throughout.
            assertEquals(i == 0 ? VISIBLE : GONE, vis(row(list, 1), R.id.ivSelection));
            assertEquals(GONE, vis(row(list, 0), R.id.ivSelection));
            if (i == 0)
                shows(page0(maker), PHOTOS[0], LOVE_FRAME);
            else
                assertNull(((ImageView) view(page0(maker), R.id.ivPreviewPageTheme)).getDrawable());
        }
        // Clearing the choice also clears the stored theme path.
        assertNull(AppState.themeFilePath);
        // selected again, the playback shows it
        click(row(list, 1), R.id.ivCard);
        assertEquals("file://" + new File(themes, "n_love_1.png").getPath(), AppState.themeFilePath);
        click(maker, R.id.ivbtn_preview);
        play(1000);
        shows(maker, PHOTOS[0], LOVE_FRAME);
    }

    /** The sticker screen: each category shows its 3 images; a pick of the last one goes back. */
    static void addSticker(VideoMakerActivity maker, int position, int... categories) throws Exception {
        click(maker, R.id.ivbtn_preview_sticker);
        Activity picker = child(maker);
        RecyclerView grid = (RecyclerView) view(picker, R.id.recyclerView);
        for (int category : categories) {
            click(picker, category);
            idle(300);
            assertEquals(3, grid.getAdapter().getItemCount());
            assertEquals(Color.TRANSPARENT, pixel(row(grid, 2), R.id.iv_sticker, 0, 0));
        }
        click(row(grid, position), R.id.iv_select);
        click(picker, R.id.ivBtnNext);
        returnResult(maker, picker);
    }

    static void touch(View view, int action, float x, float y) {
        // The coordinates are local to the view receiving the event; downTime 0 and metaState 0,
        // and the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle(50);
    }

    @Test
    public void stickers() throws Exception {
        VideoMakerActivity maker = openMaker();
        // a flower in the middle, scaled by 1.5 and turned by 90 degrees with its handle
        addSticker(maker, 1, R.id.ivbtn_balloon, R.id.ivbtn_cake, R.id.ivbtn_heart, R.id.ivbtn_love,
                R.id.ivbtn_text, R.id.ivbtn_flower);
        ViewGroup stickers = (ViewGroup) view(maker, R.id.fl_sticker);
        // The first child of the sticker layer holds the flower's view, whose child 0 is the image
        // and child 1 the handle.
        ViewGroup flower = (ViewGroup) ((ViewGroup) stickers.getChildAt(0)).getChildAt(0);
        View image = flower.getChildAt(0), handle = flower.getChildAt(1);
        assertEquals(FLOWER, pixel(image, 0, 0.5f, 0.5f));
        assertTrue(image.isShown() && handle.isShown());
        int w = image.getWidth(), cx = image.getLeft() + w / 2, half = handle.getWidth() / 2;
        // The flower starts centred, at half the preview size; the test uses cx for both axes.
        assertEquals(PreferenceManager.getPreviewSize() / 2, cx);
        touch(handle, MotionEvent.ACTION_DOWN, half, half);
        // The target point, in the parent's coordinates, is 0.75 w left of and below the centre;
        // subtracting the handle's position makes it local to the handle.
        touch(handle, MotionEvent.ACTION_MOVE, cx - 0.75f * w - handle.getLeft(), cx + 0.75f * w - handle.getTop());
        // That drag is expected to turn the image 90 degrees and widen it 1.5 times about its
        // unchanged centre.
        assertEquals(90, image.getRotation(), 1);
        assertEquals(1.5 * w, image.getWidth(), 2);
        assertEquals(cx, image.getLeft() + image.getWidth() / 2, 1);

        // a cake moved onto the frame's left edge; only the new sticker keeps its controls
        addSticker(maker, 0, R.id.ivbtn_cake);
        assertEquals(2, stickers.getChildCount());
        // Adding the cake hides the flower's handle.
        assertEquals(INVISIBLE, handle.getVisibility());
        View cake = ((ViewGroup) ((ViewGroup) stickers.getChildAt(1)).getChildAt(0)).getChildAt(0);
        touch(cake, MotionEvent.ACTION_DOWN, 100, 100);
        // Moving by 10 - cx puts the cake's centre at x 10: with cx 200 the finger goes from 100
        // to -90, a shift of -190.
        touch(cake, MotionEvent.ACTION_MOVE, 100 - cx + 10, 100);
        assertEquals(10, cake.getLeft() + cake.getWidth() / 2, 1);

        // a later visit with nothing chosen adds no sticker
        click(maker, R.id.ivbtn_preview_sticker);
        Activity picker = child(maker);
        click(picker, R.id.ivBtnNext);
        // With nothing chosen Next gives RESULT_CANCELED, and the maker keeps its two stickers.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnResult(maker, picker);
        assertEquals(2, stickers.getChildCount());

        // both are drawn into every frame where they show: over the photo, under the frame theme
        File video = new File(save(maker, "stickers").getStringExtra("videourl"));
        // At two frames a second, frame 1 falls at 0.5 s (first slide) and frame 9 at 4.5 s (third
        // slide); n / 8 gives PHOTOS[0] and PHOTOS[1].
        for (int n : new int[]{1, 9}) {
            Bitmap frame = frame(video, n);
            // x cx + 55 lies on the enlarged flower and cx + 100 beyond it on the photo; at x 10
            // the theme covers the cake, which shows at x 40.
            assertNear(FLOWER, pixel(frame, cx + 55, cx));
            assertNear(PHOTOS[n / 8], pixel(frame, cx + 100, cx));
            assertNear(FRAME, pixel(frame, 10, cx));
            assertNear(CAKE, pixel(frame, 40, cx));
        }
    }

    /** Stickers added on a screen left with back are not drawn into a later screen's video. */
    @Test
    public void stickersOfALeftScreenAreNotExported() throws Exception {
        VideoMakerActivity left = openMaker();
        addSticker(left, 1, R.id.ivbtn_flower);
        click(left, R.id.ivBtnBack);
        assertEquals(SelectImageActivity.class.getName(), shadowOf(left).getNextStartedActivity().getComponent().getClassName());
        VideoMakerActivity maker = openMaker();
        int c = PreferenceManager.getPreviewSize() / 2;
        // The centre of frame 2, where the earlier screen's flower would sit, must show only the
        // first photo.
        assertNear(PHOTOS[0], pixel(frame(new File(save(maker, "plain").getStringExtra("videourl")), 2), c, c));
    }

    @Test
    public void save() throws Exception {
        VideoMakerActivity maker = openMaker();
        click(maker, R.id.ivbtn_preview_time);
        click(maker, R.id.tv_sec_four);
        // An existing Taken.mp4 makes the name Taken already taken.
        assertTrue(new File(appFolder(), "Taken.mp4").createNewFile());
        for (String refused : new String[]{"", "Taken"}) {
            Dialog dialog = dialog(maker, R.id.ivBtnNext, R.id.edStoryName, refused);
            assertEquals(refused.isEmpty() ? "Please Enter Story Name." : "Story Name Already Exist.",
                    ShadowToast.getTextOfLatestToast());
            // Each refused name keeps the dialog open; it is dismissed before the next try.
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }

        // the bundled track under three photos at 4 s: video and sound, the temporary frames gone
        Intent viewer = save(maker, "Our Day");
        File video = new File(viewer.getStringExtra("videourl"));
        assertEquals("video\naudio", ffprobe("stream=codec_type", video));
        // 4 s a frame (the first photo twice), not cut to the shorter track
        assertEquals(15.5, Double.parseDouble(ffprobe("format=duration", video)), 0.6);
        assertFalse(new File(appFolder(), "QyzxcTmp").exists());
        // Neither the temporary folder nor the rendered frame files are left in the app folder.
        assertFalse(new File(appFolder(), "frame_00001.jpg").exists());
        shows(frame(video, 2), PHOTOS[0], FRAME);

        Activity player = Robolectric.buildActivity(VideoViewActivity.class, viewer).setup().get();
        // The viewer built from the returned intent plays the saved file.
        assertEquals(video.getPath(), shadowOf((VideoView) view(player, R.id.vvVideo)).getVideoPath());
        Activity home = Robolectric.buildActivity(firstActivity.class).setup().get();
        idle(1000);
        // The home screen is expected to list the new story by name.
        assertTrue(AppTestSupport.describe(home.getWindow().getDecorView()).contains("Our Day\n"));
    }

    /** A frame file that cannot be opened is passed over once: one encoding, its dialog closed. */
    @Test
    public void frameThatCannotBeWrittenIsCountedOnce() throws Exception {
        VideoMakerActivity maker = openMaker();
        // A folder named like the third frame file keeps that frame from being written; save still
        // asserts the viewer starts, and no dialog may remain showing.
        assertTrue(new File(appFolder(), "frame_00003.jpg").mkdirs());
        save(maker, "three");
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown.isShowing());
    }
}
