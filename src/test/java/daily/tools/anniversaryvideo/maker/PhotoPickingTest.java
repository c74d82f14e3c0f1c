/*
 * Drives the photo-picking screens under Robolectric with native graphics. Real JPEGs are written
 * to emulated external storage and the app folder, and each screen is started from the intent the
 * previous one recorded. Checks cover the rendered pixels, the shared AppState lists and the
 * imagedetail table of the image database. Helpers find views by their visible text, tap grid
 * cells, hand a bucket's result back to the album list, and sample the centre pixel of a view so
 * that colours can be compared within a tolerance.
 */
package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import daily.tools.anniversaryvideo.maker.tovideo.activity.AlbumListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.DraftActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.SelectImageActivity;
import daily.tools.anniversaryvideo.maker.tovideo.instagram.InstaMainActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import unnamed.AlbumInfo;
import unnamed.AppState;
import unnamed.PhotoInfo;
import unnamed.ScreenWidthSaver;
import unnamed.ThemeInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking photos: albums and buckets, the select-image screen, drafts, the Instagram grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickingTest {

    // AppState outlives a test; the home screen empties it on every return.
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startHost();
        // Every static collection a test reads is emptied here, so counts such as
        // selectedPhotos.size() and the selection numbers start from nothing.
        AppState.currentIndex = 0;
        AppState.albums.clear();
        AppState.selectedPhotos.clear();
        AppState.stickerItems.clear();
        AppState.instagramPhotos.clear();
    }

    /**
     * The folder names Trip and Party are the bucket names the tests look up. Trip holds a
     * landscape and a portrait photo, and Party holds one square blue photo that later serves as
     * its cover.
     */
    private static void writePhotos() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        AppTestSupport.writeImage(new File(root, "DCIM/Trip/a.jpg"), 400, 300, Color.RED);
        AppTestSupport.writeImage(new File(root, "DCIM/Trip/b.jpg"), 300, 400, Color.GREEN);
        AppTestSupport.writeImage(new File(root, "Pictures/Party/c.jpg"), 400, 400, Color.BLUE);
    }

    /** The view showing this text in the activity's window. */
    private static TextView text(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so the first view in
        // tree order whose text includes the label is the one returned.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // When no view shows the text, get(0) throws IndexOutOfBoundsException and the test fails
        // at this lookup.
        return (TextView) found.get(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String badge(Activity albums, String bucket) {
        // The count view is searched only inside the label's parent row, so each bucket's badge
        // comes from its own row, for example "2" after two Trip photos are picked.
        return ((TextView) ((View) text(albums, bucket).getParent()).findViewById(R.id.tvCount)).getText().toString();
    }

    private static AlbumInfo bucket(String name) {
        // get() throws NoSuchElementException when no album has this name, and with duplicate
        // names the first album in the list wins.
        return AppState.albums.stream().filter(album -> album.name.equals(name)).findFirst().get();
    }

    /** Taps the bucket's row in the album list and starts the screen it asks for. */
    private static Activity openBucket(Activity albums, String name) throws Exception {
        ((View) text(albums, name).getParent()).performClick();
        Activity bucket = AppTestSupport.startNext(albums);
        // The pause lets the started screen lay out its grid before callers read its children by
        // index.
        AppTestSupport.idle(500);
        return bucket;
    }

    private static void tap(Activity bucket, int index) {
        ((RecyclerView) bucket.findViewById(R.id.rvAlubmPhotos)).getChildAt(index).performClick();
        AppTestSupport.idle(100);
    }

    private static String number(Activity bucket, int index) {
        TextView number = ((RecyclerView) bucket.findViewById(R.id.rvAlubmPhotos)).getChildAt(index).findViewById(R.id.tvPickNumber);
        // isShown also checks the ancestors, so an unselected cell with a hidden number reads as
        // "" rather than as stale text.
        return number.isShown() ? number.getText().toString() : "";
    }

    /** Leaves a bucket with its back button and hands its result to the album list. */
    private static void back(Activity albums, Activity bucket) {
        bucket.findViewById(R.id.ivBtnBack).performClick();
        // Finishing proves the back button ends the bucket screen rather than only moving within
        // it.
        assertTrue(bucket.isFinishing());
        // getNextStartedActivityForResult consumes the request the album list recorded, so
        // receiveResult can match it. The data is null because only the result code is passed on.
        shadowOf(albums).receiveResult(shadowOf(albums).getNextStartedActivityForResult().intent,
                shadowOf(bucket).getResultCode(), null);
        AppTestSupport.idle(200);
    }

    private static Activity next(Activity screen, int nextButton) throws Exception {
        screen.findViewById(nextButton).performClick();
        // peek leaves the intent in place, so startNext can still take it once the click has
        // recorded it.
        AppTestSupport.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return AppTestSupport.startNext(screen);
    }

    private static String nextWithNone(Activity bucket) {
        bucket.findViewById(R.id.ivBtnNext).performClick();
        // Robolectric clears toast state between tests, so the first call in a test waits for a
        // real toast. A later call in the same test could return an older toast at once.
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The image database rows, "imgid imguri cropindex isfb imgpos isdrop", by imgpos. */
    private static List<String> rows() {
        // The database is opened read-only by file name and closed before returning, so each call
        // reads only what the app has already written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("imgdata.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The columns are joined with spaces into one string per row, and ordering by imgpos makes
        // the list follow selection positions.
        Cursor c = db.rawQuery("SELECT imgid||' '||imguri||' '||cropindex||' '||isfb||' '||imgpos||' '||isdrop"
                + " FROM imagedetail ORDER BY imgpos", null);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        db.close();
        return rows;
    }

    private static int centre(View view) {
        // createBitmap throws for zero width or height, so the view must already be laid out.
        // NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * The per-channel absolute differences are summed and alpha is ignored. For example, (250,5,0)
     * against pure red gives 5+5+0=10, which passes. JPEG compression shifts colours slightly, so
     * exact equality would fail.
     */
    static boolean near(int expected, int color) {
        return Math.abs(Color.red(expected) - Color.red(color)) + Math.abs(Color.green(expected) - Color.green(color))
                + Math.abs(Color.blue(expected) - Color.blue(color)) < 30;
    }

    @Test
    public void createVideoPicksThreePhotosInOrder() throws Exception {
        writePhotos();
        // as the home screen's Create Video opens it (HomeScreenTest follows that click)
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The coordinates and the home activity are passed as the home screen passes them, and
        // startNext then launches the intent this call recorded.
        AlbumListActivity.startWithReveal(new int[]{280, 420}, home, 0);
        Activity albums = AppTestSupport.startNext(home);
        AppTestSupport.idle(500);
        assertTrue(text(albums, "Trip").isShown());
        // Party's cover thumbnail is its only photo, the blue one.
        assertTrue(near(Color.BLUE, centre(((View) text(albums, "Party").getParent()).findViewById(R.id.ivAlbumPhoto))));

        Activity trip = openBucket(albums, "Trip");
        assertEquals("Select At Least One Image", nextWithNone(trip));
        // Tapping cell 1 before cell 0 numbers them 1 and 2, so the later checks follow pick order
        // rather than grid order.
        tap(trip, 1);
        tap(trip, 0);
        assertEquals("2", number(trip, 0));
        assertEquals("1", number(trip, 1));
        assertEquals("Photos (2)", text(trip, R.id.toolbar_title));
        // The expected URIs in pick order: Trip's second photo, Trip's first, then Party's only
        // photo.
        String[] chosen = {bucket("Trip").photos.get(1).uri.toString(), bucket("Trip").photos.get(0).uri.toString(),
                bucket("Party").photos.get(0).uri.toString()};
        back(albums, trip);
        assertEquals("2", badge(albums, "Trip"));

        Activity party = openBucket(albums, "Party");
        tap(party, 0);
        assertEquals("Photos (3)", text(party, R.id.toolbar_title));
        Activity select = next(party, R.id.ivBtnNext);
        assertTrue(select instanceof SelectImageActivity);
        AppTestSupport.idle(500);
        assertEquals(3, ((RecyclerView) select.findViewById(R.id.rvSelectImages)).getChildCount());
        List<String> rows = rows();
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(chosen[i], AppState.selectedPhotos.get(i).path);
            String id = chosen[i].substring(chosen[i].lastIndexOf('/') + 1);
            // Each row's imgid must equal the last URI segment, with cropindex -1, isfb 0, a
            // 1-based imgpos and isdrop 0; for i=0 that gives imgpos 1.
            assertEquals(id + " " + chosen[i] + " -1 0 " + (i + 1) + " 0", rows.get(i));
        }
    }

    @Test
    public void unselectingClosesTheGapInEveryBucketAndNextWorksAfterNone() throws Exception {
        writePhotos();
        Activity albums = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        AppTestSupport.idle(300);
        Activity trip = openBucket(albums, "Trip");
        tap(trip, 0);
        tap(trip, 1);
        back(albums, trip);
        Activity party = openBucket(albums, "Party");
        tap(party, 0);
        back(albums, party);

        // Picks so far: Trip 0 is 1, Trip 1 is 2 and Party 0 is 3. Unselecting Trip 0 must
        // renumber Trip 1 to 1 and Party to 2, across buckets.
        trip = openBucket(albums, "Trip");
        tap(trip, 0);
        assertEquals("", number(trip, 0));
        assertEquals("1", number(trip, 1));
        assertEquals(2, bucket("Party").photos.get(0).selectionNumber);
        // Dropping the last Trip pick leaves Party as the only pick, numbered 1.
        tap(trip, 1);
        assertEquals(1, bucket("Party").photos.get(0).selectionNumber);
        assertEquals("Photos (1)", text(trip, R.id.toolbar_title));
        back(albums, trip);
        // A bucket with no picks shows an empty badge rather than "0".
        assertEquals("", badge(albums, "Trip"));

        // none chosen any more: Next says so, and works once one is chosen again
        party = openBucket(albums, "Party");
        // This tap removes the only remaining pick, leaving none selected.
        tap(party, 0);
        assertEquals("Select At Least One Image", nextWithNone(party));
        tap(party, 0);
        assertTrue(next(party, R.id.ivBtnNext) instanceof SelectImageActivity);
        assertEquals(1, AppState.selectedPhotos.size());
        // The re-chosen photo gets the 1-based position 1.
        assertEquals(1, AppState.selectedPhotos.get(0).position);
    }

    @Test
    public void selectImageWritesFramesAtCanvasSizeAndOpensVideoMaker() throws Exception {
        ScreenWidthSaver.saveScreenWidth(0);
        // a gallery photo (a content Uri) and a draft frame (a file path)
        PhotoInfo frame = new PhotoInfo();
        frame.path = AppTestSupport.writeImage(new File(AppTestSupport.appFolder(), "tmp/frame_00000.jpg"),
                200, 500, Color.BLUE).getPath();
        frame.isFile = true;
        // Both photos are non-square, one landscape and one portrait, so the corner checks below
        // test that each aspect is cropped to cover the square.
        AppState.selectedPhotos.addAll(Arrays.asList(PhotoEditorTest.photo("a.jpg", 400, 300, Color.RED), frame));

        Activity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        AppTestSupport.idle(500);
        RecyclerView grid = (RecyclerView) select.findViewById(R.id.rvSelectImages);
        assertEquals(2, grid.getChildCount());
        assertTrue(near(Color.RED, centre(grid.getChildAt(0))));
        select.findViewById(R.id.ivSelectNext).performClick();
        AppTestSupport.await(() -> shadowOf(select).peekNextStartedActivity() != null);
        assertEquals(VideoMakerActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            // Frames are written as <index>.jpg in selection order, so file 0 must be red and file
            // 1 blue.
            Bitmap saved = BitmapFactory.decodeFile(new File(AppTestSupport.appFolder(), "QyzxcTmp/" + i + ".jpg").getPath());
            assertEquals(PreferenceManager.getCanvasSize(), saved.getWidth());
            assertEquals(PreferenceManager.getCanvasSize(), saved.getHeight());
            // the photo covers the square: no white canvas at its corners
            assertTrue(near(colors[i], saved.getPixel(2, 2)));
            assertTrue(near(colors[i], saved.getPixel(saved.getWidth() - 3, saved.getHeight() - 3)));
        }
    }

    /** Opens the drafts screen, taps the row of the draft, returns the select-image screen. */
    private static Activity openDraft(String name) throws Exception {
        Activity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        AppTestSupport.idle(500);
        ((View) text(drafts, name).getParent()).performClick();
        AppTestSupport.await(() -> shadowOf(drafts).peekNextStartedActivity() != null);
        Activity select = AppTestSupport.startNext(drafts);
        AppTestSupport.idle(500);
        return select;
    }

    @Test
    public void draftsListFramedFoldersAndOpenOne() throws Exception {
        File app = AppTestSupport.appFolder();
        for (int i = 0; i < 3; i++) {
            // Each story folder gets three frames, which is enough to be listed as a draft.
            AppTestSupport.writeImage(new File(app, "Story1/frame_0000" + i + ".jpg"), 320, 320, Color.MAGENTA);
            AppTestSupport.writeImage(new File(app, "Story2/frame_0000" + i + ".jpg"), 320, 320, Color.CYAN);
        }
        // Junk holds a single tiny frame, and the listing below expects this folder to be gone.
        AppTestSupport.writeImage(new File(app, "Junk/frame_00000.jpg"), 32, 32, Color.GRAY);
        for (String kept : new String[]{"music", "Themes", "tmp", "QyzxcTmp"}) {
            new File(app, kept).mkdirs();
        }
        Activity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        AppTestSupport.idle(500);
        // Only Story1 and Story2 produce rows, and the named working folders created above
        // survive.
        assertEquals(2, ((RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos)).getChildCount());
        String[] left = app.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("QyzxcTmp", "Story1", "Story2", "Themes", "music", "tmp"), Arrays.asList(left));

        // each draft, opened in turn, shows its own frame in the same tmp copy
        int[] colors = {Color.MAGENTA, Color.CYAN};
        for (int i = 0; i < 2; i++) {
            Activity select = openDraft("Story" + (i + 1));
            assertTrue(select instanceof SelectImageActivity);
            // Opening a draft removes its folder once its frame has been copied into tmp.
            assertFalse(new File(app, "Story" + (i + 1)).exists());
            String copy = new File(app, "tmp/frame_00000.jpg").getPath();
            assertEquals(1, AppState.selectedPhotos.size());
            assertEquals(copy, AppState.selectedPhotos.get(0).path);
            // The draft row expects imgid -1, the tmp path, cropindex -1, isfb 0, imgpos equal to
            // the loop index and isdrop 1.
            assertEquals(Arrays.asList("-1 " + copy + " -1 0 " + i + " 1"), rows());
            assertTrue(near(colors[i], centre(((RecyclerView) select.findViewById(R.id.rvSelectImages)).getChildAt(0))));
        }
    }

    /** A draft's image row, read back from the image database, keeps its fromWeb and isFile flags. */
    @Test
    public void imageRowsReadBackKeepTheirFlags() throws Exception {
        PhotoInfo info = new PhotoInfo();
        info.path = new File(AppTestSupport.appFolder(), "tmp/frame_00000.jpg").getPath();
        info.fromWeb = true;
        info.isFile = true;
        // The helper writes the row, and loadImages reads every row back into
        // AppState.selectedPhotos.
        unnamed.ImageDbHelper db = new unnamed.ImageDbHelper(RuntimeEnvironment.getApplication());
        db.insertImage(info);
        db.loadImages();
        // Both flags are joined into one string, so a failure shows the two values together.
        assertEquals("true true", AppState.selectedPhotos.get(0).fromWeb + " " + AppState.selectedPhotos.get(0).isFile);
    }

    @Test
    public void draftWhoseFrameCannotBeCopiedIsKept() throws Exception {
        File app = AppTestSupport.appFolder();
        File frame = AppTestSupport.writeImage(new File(app, "Story1/frame_00000.jpg"), 320, 320, Color.MAGENTA);
        AppTestSupport.writeImage(new File(app, "Story1/frame_00001.jpg"), 320, 320, Color.MAGENTA);
        // a plain file where the tmp folder belongs: the copy into it fails
        Files.write(new File(app, "tmp").toPath(), new byte[0]);
        Activity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        AppTestSupport.idle(500);
        ((View) text(drafts, "Story1").getParent()).performClick();
        // The test waits until the most recent dialog is no longer showing, which marks the end of
        // the copy attempt.
        AppTestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the failed copy the source frame stays in place, nothing is selected and no screen
        // is started.
        assertTrue(frame.exists());
        assertTrue(AppState.selectedPhotos.isEmpty());
        assertNull(shadowOf(drafts).getNextStartedActivity());
    }

    @Test
    public void draftsListedAgainAfterTheScreenIsRecreated() throws Exception {
        AppTestSupport.writeImage(new File(AppTestSupport.appFolder(), "Story1/frame_00001.jpg"), 320, 320, Color.MAGENTA);
        ActivityController<DraftActivity> controller = Robolectric.buildActivity(DraftActivity.class).setup();
        AppTestSupport.idle(500);
        // recreate destroys and rebuilds the activity, so the list must be filled again by the new
        // instance.
        controller.recreate();
        AppTestSupport.idle(500);
        assertTrue(text(controller.get(), "Story1").isShown());
    }

    @Test
    public void instagramGridShowsPhotosAndCountsSelections() throws Exception {
        for (int i = 0; i < 4; i++) {
            ThemeInfo photo = new ThemeInfo();
            photo.imageUrl = "file://" + AppTestSupport.writeImage(new File(Environment.getExternalStorageDirectory(),
                    "Insta/" + i + ".jpg"), 100, 100, i == 2 ? Color.GREEN : Color.GRAY).getPath();
            AppState.instagramPhotos.add(photo);
        }
        Activity insta = Robolectric.buildActivity(InstaMainActivity.class).setup().get();
        // The longer pause gives all four URL images time to load before the pixels are sampled.
        AppTestSupport.idle(1200);
        RecyclerView grid = (RecyclerView) insta.findViewById(R.id.rvInstaPhotos);
        assertEquals(4, grid.getChildCount());
        assertTrue(near(Color.GREEN, centre(grid.getChildAt(2).findViewById(R.id.ivPhoto))));

        grid.getChildAt(2).findViewById(R.id.ivSelection).performClick();
        grid.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        assertEquals("Photos (2)", text(insta, R.id.tvInstaTitle));
        // Cell 2 was tapped first, so its selection number must be the lower one.
        assertTrue(AppState.instagramPhotos.get(2).selectionNumber < AppState.instagramPhotos.get(0).selectionNumber);
        grid.getChildAt(2).findViewById(R.id.ivSelection).performClick();
        assertEquals("Photos (1)", text(insta, R.id.tvInstaTitle));
        // Deselecting sets the number back to -1 and drops the title count to 1.
        assertEquals(-1, AppState.instagramPhotos.get(2).selectionNumber);
    }
}
