package daily.tools.anniversaryvideo.maker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import daily.tools.anniversaryvideo.maker.images.editpack.PhotoEditorActivity;
import daily.tools.anniversaryvideo.maker.images.editpack.TEditTextActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.SelectImageActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import unnamed.AppState;
import unnamed.MovableTextView;
import unnamed.PhotoInfo;
import unnamed.ScreenWidthSaver;
import unnamed.StickerItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo editor: placing, moving, drawing, adjusting, texts, paging and leaving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {

    @Before
    public void setUp() throws Exception {
        // Restarts the host and empties both lists, so each test sees only the photos and states
        // it adds itself.
        AppTestSupport.startHost();
        ScreenWidthSaver.saveScreenWidth(0); // as the home screen does: the canvas side
        AppState.selectedPhotos.clear();
        AppState.stickerItems.clear();
    }

    /** A gallery photo as the album screens put it in AppState.selectedPhotos. */
    static PhotoInfo photo(String name, int width, int height, int color) throws Exception {
        // The photo goes under DCIM/Trip, and the media store is then asked for its _id by display
        // name.
        AppTestSupport.writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/" + name),
                width, height, color);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_display_name = ?", new String[]{name}, null);
        c.moveToFirst();
        PhotoInfo info = new PhotoInfo();
        info.imageId = c.getInt(0);
        // The path is the photo's content Uri, the images table Uri with the id appended.
        info.path = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + info.imageId;
        c.close();
        return info;
    }

    /** A touch with one finger per (x, y) pair; ACTION_POINTER_* | 0x100 is the second finger. */
    private static MotionEvent touch(int action, float... xy) {
        // xy holds (x, y) pairs, so there are half as many pointers as values; pointer ids run
        // 0..n-1, the same as their index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The extra arguments are meta state, button state, x and y precision, device, edge flags,
        // source and flags, all 0 except the two precisions, which are 1.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A stroke is one down at the first pair, then a single move and an up at the second pair, so
     * the whole distance is covered in one move.
     */
    private static void stroke(View view, float... xy) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, xy[2], xy[3]));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, xy[2], xy[3]));
    }

    private static float value(ImageView view, int index) {
        float[] values = new float[9];
        // index is one of Matrix's slots, such as MTRANS_X or MSCALE_X.
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    /** A pixel of the editor's square canvas as drawn now. */
    private static int pixel(Activity editor, int x, int y) {
        View canvas = editor.findViewById(R.id.fl_view);
        // The canvas view draws itself, photo and all the layers above it, into a bitmap of its
        // own size.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static void assertGrey(int level, int pixel, int tolerance) {
        // Each channel is checked on its own, within the tolerance.
        assertEquals(level, Color.red(pixel), tolerance);
        assertEquals(level, Color.green(pixel), tolerance);
        assertEquals(level, Color.blue(pixel), tolerance);
    }

    private static String counter(Activity editor) {
        return ((TextView) editor.findViewById(R.id.tv_no_photos)).getText().toString();
    }

    /** Photos of one colour, each with a fresh edit state, as the video maker makes them. */
    private static void photos(int count, int color) throws Exception {
        for (int i = 0; i < count; i++) {
            AppState.selectedPhotos.add(photo("p" + i + ".jpg", 400, 400, color));
            // Each photo gets its own StickerItem, so the two lists stay aligned by index.
            StickerItem state = new StickerItem();
            state.saturation = 256;
            AppState.stickerItems.add(state);
        }
    }

    /** The editor opened on the first photo; viewsave 1 saves a snapshot before paging or leaving. */
    private static Activity open(int viewsave) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        // Every test opens the editor on the first photo.
        intent.putExtra("position", 0);
        intent.putExtra("viewsave", viewsave);
        Activity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        AppTestSupport.idle(300);
        return editor;
    }

    @Test
    public void editorPlacesMovesDrawsAdjustsAndKeepsEachPhotosEdits() throws Exception {
        AppState.selectedPhotos.add(photo("wide.jpg", 400, 300, Color.RED));
        AppState.selectedPhotos.add(photo("tall.jpg", 300, 600, Color.BLUE));
        // Built without an intent; the screen shows whatever AppState.selectedPhotos holds.
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        AppTestSupport.idle(300);
        ((RecyclerView) select.findViewById(R.id.rvSelectImages)).getChildAt(0).performClick();
        // The thumbnail click starts the editor for a result, and that intent is read again later
        // to hand the result back.
        Activity editor = AppTestSupport.startNext(select);
        AppTestSupport.idle(500);
        ImageView photo = (ImageView) editor.findViewById(R.id.iv_matrix);
        ViewGroup canvas = (ViewGroup) editor.findViewById(R.id.fl_view);
        int size = PreferenceManager.getCanvasSize();
        assertEquals(size, canvas.getWidth());
        assertEquals("1 of 2", counter(editor));
        // Mapping the bitmap's rectangle through the matrix shows where the photo lands; it must
        // cover the whole canvas. The 400x300 photo is scaled by size/300 to fill the height, so
        // its left edge sits at -(400·size/300 - size)/2.
        RectF placed = new RectF(0, 0, 400, 300);
        photo.getImageMatrix().mapRect(placed);
        assertTrue(placed.contains(new RectF(0.5f, 0.5f, size - 0.5f, size - 0.5f)));

        // a drag on the canvas passes the text and drawing layers to the photo
        stroke(canvas, 100, 100, 130, 120);
        // The 30 px, 20 px drag moves the translation by the same amounts; Y starts at 0 because
        // the height fits exactly.
        assertEquals(placed.left + 30, value(photo, Matrix.MTRANS_X), 1f);
        assertEquals(20, value(photo, Matrix.MTRANS_Y), 1f);
        // two fingers spread to twice their distance, then turn a quarter
        float scale = value(photo, Matrix.MSCALE_X);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 100, 200, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        // The fingers start 100 px apart and end 200 px apart, so the scale doubles.
        assertEquals(2 * scale, value(photo, Matrix.MSCALE_X), 0.01f);
        // Now the fingers are 200 px apart on a vertical line: same distance, a quarter turn. At
        // 90° the scale shows up in the skew slot, so |MSKEW_X| equals the scale.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 0, 150, 200));
        assertEquals(2 * scale, Math.abs(value(photo, Matrix.MSKEW_X)), 0.01f);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, 150, 0, 150, 200));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 0));
        // Copied, so the later comparisons are against the matrix as it is at this moment.
        Matrix moved = new Matrix(photo.getImageMatrix());

        editor.findViewById(R.id.ivbtn_draw).performClick();
        // In draw mode, a horizontal stroke along y = 160 from x = 20 to 300 paints (160, 160)
        // white, while (160, 250), off the line, stays red.
        stroke(canvas, 20, 160, 300, 160);
        editor.findViewById(R.id.draw_done).performClick();
        AppTestSupport.idle(100);
        assertEquals(Color.WHITE, pixel(editor, 160, 160));
        assertTrue(PhotoPickingTest.near(Color.RED, pixel(editor, 160, 250)));

        // brightness +100: (355, 100, 100); contrast doubled round 127.5: (582.5, 72.5, 72.5);
        // no saturation: a light grey
        editor.findViewById(R.id.ivbtn_adjustment).performClick();
        ((SeekBar) editor.findViewById(R.id.adjust_brightness)).setProgress(200);
        ((SeekBar) editor.findViewById(R.id.adjust_contrast)).setProgress(100);
        ((SeekBar) editor.findViewById(R.id.adjust_saturation)).setProgress(0);
        editor.findViewById(R.id.adjust_done).performClick();
        AppTestSupport.idle(100);
        AppTestSupport.screenshot(editor, "editor_drawn_adjusted");
        // The grey level is checked within a tolerance of 4.
        assertGrey(181, pixel(editor, 160, 250), 4);

        // the next photo is placed fresh; back on the first, its edits are all there
        editor.findViewById(R.id.ivbtn_next_photo).performClick();
        AppTestSupport.idle(300);
        // Paging forward shows the 300x600 blue photo, scaled by size/300 to fill the width. Its
        // height becomes 2·size, so it is centred at -size/2; for a 320 px canvas that is -160.
        assertEquals("2 of 2", counter(editor));
        assertTrue(PhotoPickingTest.near(Color.BLUE, pixel(editor, 160, 160)));
        assertEquals(-(600 * size / 300f - size) / 2, value(photo, Matrix.MTRANS_Y), 1f);
        editor.findViewById(R.id.ivbtn_previous_photo).performClick();
        AppTestSupport.idle(300);
        assertEquals("1 of 2", counter(editor));
        // Back on the first photo, its matrix, drawing and adjustment are all restored from its
        // edit state.
        assertEquals(moved, photo.getImageMatrix());
        assertEquals(Color.WHITE, pixel(editor, 160, 160));
        assertGrey(181, pixel(editor, 160, 250), 4);

        // done (viewsave 0) stores the edits and returns
        editor.findViewById(R.id.ivBtnNext).performClick();
        // With viewsave 0, done finishes the editor with RESULT_OK.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        StickerItem stored = AppState.stickerItems.get(0);
        // Brightness progress 200 is stored as 100; contrast and saturation are stored at their
        // progress values; the one stroke is one path.
        assertEquals("100 100 0 1", stored.brightness + " " + stored.contrast + " " + stored.saturation + " " + stored.paths.size());
        assertEquals(moved, stored.matrix);
        // The second photo was never drawn on, so its paths stay null.
        assertNull(AppState.stickerItems.get(1).paths);
        // and the frame the select-image screen renders for the video shows them
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        select.findViewById(R.id.ivSelectNext).performClick();
        AppTestSupport.idle(500);
        // Next renders each photo's frame into QyzxcTmp; the tolerance of 8 allows for JPEG loss.
        Bitmap frame = BitmapFactory.decodeFile(new File(AppTestSupport.appFolder(), "QyzxcTmp/0.jpg").getPath());
        assertGrey(255, frame.getPixel(160, 160), 8);
        assertGrey(181, frame.getPixel(160, 250), 8);
    }

    @Test
    public void textsAreMovedEditedRecolouredStyledDeletedAndSnapshotSaved() throws Exception {
        // as the video maker opens the editor: edit states made, frames written
        AppState.selectedPhotos.add(photo("square.jpg", 400, 400, Color.BLUE));
        StickerItem state = new StickerItem();
        state.saturation = 256;
        AppState.stickerItems.add(state);
        // The folder is created so that viewsave 1 has somewhere to write the frame.
        File frames = new File(AppTestSupport.appFolder(), "QyzxcTmp");
        frames.mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("viewsave", 1);
        Activity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
        AppTestSupport.idle(300);

        editor.findViewById(R.id.ivbtn_text).performClick();
        AppTestSupport.idle(100);
        // The text layer is the canvas's child at index 2; the first tap adds a MovableTextView to
        // it.
        ViewGroup texts = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.fl_view)).getChildAt(2);
        MovableTextView text = (MovableTextView) texts.getChildAt(0);
        // The label is the TextView inside the text view's first child, its frame.
        TextView label = (TextView) ((ViewGroup) text.getChildAt(0)).getChildAt(0);
        // The drag is 100 px down, the top margin that is checked next.
        stroke(label, 20, 20, 60, 120);
        assertEquals(100, text.getTextParams().topMargin);

        editor.findViewById(R.id.text_edit).performClick();
        // The edit screen gets the current text in the extra "stringtext".
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals("Some Text Here...", edit.getStringExtra("stringtext"));
        Activity editText = Robolectric.buildActivity(TEditTextActivity.class, edit).setup().get();
        ((EditText) editText.findViewById(R.id.tedit_text)).setText("Happy day");
        editText.findViewById(R.id.tedit_done).performClick();
        // The result comes back with no data intent, so the new text reaches the editor by some
        // other path than the result extras.
        shadowOf(editor).receiveResult(edit, shadowOf(editText).getResultCode(), null);
        assertEquals("Happy day", text.getTextString());

        ((ViewGroup) editor.findViewById(R.id.text_colors)).getChildAt(4).performClick();
        // The expected colour is read from the same colour array at index 4, so a change to the
        // palette does not break the test.
        int green = editor.getResources().obtainTypedArray(R.array.editor_colors).getColor(4, 0);
        assertEquals(green, text.getTextColor());
        editor.findViewById(R.id.text_bold).performClick();
        assertTrue(label.getTypeface().isBold());
        editor.findViewById(R.id.text_done).performClick();
        // The text view's child at index 1 is its handle, the one that deletes the second text
        // below; done hides it.
        assertEquals(View.INVISIBLE, text.getChildAt(1).getVisibility());

        // a second text, deleted with its handle
        editor.findViewById(R.id.ivbtn_text).performClick();
        assertEquals(2, texts.getChildCount());
        ((ViewGroup) texts.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, texts.getChildCount());

        // done (viewsave 1) saves the canvas, text included, as this photo's frame
        AppTestSupport.idle(100);
        editor.findViewById(R.id.ivBtnNext).performClick();
        // Moves the clock on 200 ms so the delayed snapshot save can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(editor.isFinishing());
        Bitmap frame = BitmapFactory.decodeFile(new File(frames, "0.jpg").getPath());
        // The frame has the canvas's size.
        assertEquals(PreferenceManager.getCanvasSize(), frame.getWidth());
        int textPixels = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            // The text is green on a blue photo, so pixels on this row where green is greater than
            // blue can only come from the text; more than 10 of them shows that it was drawn.
            textPixels += Color.green(frame.getPixel(x, 138)) > Color.blue(frame.getPixel(x, 138)) ? 1 : 0;
        }
        assertTrue(textPixels > 10);
        // Text, colour and position are kept in the photo's edit state, in stickerItems.
        assertEquals("Happy day", AppState.stickerItems.get(0).texts.get(0).text);
        assertEquals(green, AppState.stickerItems.get(0).texts.get(0).color);
        assertEquals(100, AppState.stickerItems.get(0).texts.get(0).params.topMargin);
    }

    @Test
    public void firstOpeningWithoutEditStatesShowsThePhoto() throws Exception {
        // No StickerItem is added, so the editor has to open with no edit state at all.
        AppState.selectedPhotos.add(photo("first.jpg", 400, 400, Color.BLUE));
        assertTrue(PhotoPickingTest.near(Color.BLUE, pixel(open(0), 160, 160)));
    }

    @Test
    public void afterAPinchTheFingerLeftOnTheScreenKeepsTheZoom() throws Exception {
        photos(1, Color.BLUE);
        ImageView photo = (ImageView) open(0).findViewById(R.id.iv_matrix);
        float scale = value(photo, Matrix.MSCALE_X);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 100, 100, 200, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        // The second finger lifts after the pinch and the first then moves on alone; the scale
        // must stay doubled.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 0x100, 50, 100, 250, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 100));
        assertEquals(2 * scale, value(photo, Matrix.MSCALE_X), 0.01f);
    }

    @Test
    public void contrastBelowOneHundredApplies() throws Exception {
        // A photo of mid grey 100, so the contrast change below can be measured.
        photos(1, Color.rgb(100, 100, 100));
        Activity editor = open(0);
        editor.findViewById(R.id.ivbtn_adjustment).performClick();
        ((SeekBar) editor.findViewById(R.id.adjust_contrast)).setProgress(50);
        editor.findViewById(R.id.adjust_done).performClick();
        AppTestSupport.idle(100);
        // 100 * 1.5 - 63.75
        assertGrey(86, pixel(editor, 160, 160), 5);
    }

    @Test
    public void pagingWhenTheSnapshotCannotBeWrittenMovesOnePhoto() throws Exception {
        photos(3, Color.BLUE);
        // viewsave is 1, but the snapshot has nowhere to be written.
        Activity editor = open(1); // no QyzxcTmp folder to write into
        editor.findViewById(R.id.ivbtn_next_photo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppTestSupport.idle(300);
        // The counter must show exactly one step forward, 2 of 3, and not skip ahead or stay put.
        assertEquals("2 of 3", counter(editor));
    }
}
