/*
 * Shows the photos chosen for the video in a three-column grid and lets each one be edited in
 * PhotoEditorActivity. It then turns them into square JPEG frames. State is shared through
 * AppState: selectedPhotos lists the photos, and stickerItems holds the edit state at the same
 * index, padded in onResume. Next rebuilds each photo offscreen from the same layers the editor
 * shows, one photo per step posted on the main handler. After the last step it starts
 * VideoMakerActivity with the "instaidx" it was given. The shared ImageLoader is initialised on
 * demand through loader().
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.veltefen.maker.VideoMakerActivity;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.images.editpack.PhotoEditorActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import unnamed.DrawingView;
import unnamed.MovableTextView;
import unnamed.PhotoInfo;
import unnamed.StickerItem;
import unnamed.TextState;
import unnamed.TextViewCallback;

/**
 * The photos of the video, AppState.selectedPhotos, in a grid. A tap opens the photo in
 * PhotoEditorActivity. Next renders every photo with its edit state into
 * <app folder>/QyzxcTmp/<index>.jpg, the frames VideoMakerActivity shows, and opens it.
 */
public class SelectImageActivity extends AppCompatActivity {

    /**
     * Request code for PhotoEditorActivity; only this code with RESULT_OK scrolls the grid.
     */
    static final int REQUEST_EDIT = 1;

    ImageLoader imageLoader;
    ImageLoaderConfiguration config;
    RecyclerView grid;
    ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so RenderStep builds and draws views on that
     * thread.
     */
    Handler handler = new Handler();
    /**
     * The side of the square frames in pixels, read when rendering starts. It sizes the canvas,
     * the cover matrix and the fallback decode.
     */
    int canvasSize;
    /**
     * Set in startRendering; saveFrame writes <index>.jpg into it.
     */
    String framesDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);

        findViewById(R.id.ivSelectBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ivSelectNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRendering();
            }
        });

        config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400))
                                .build()).build();
        // The config is kept so that loader() can initialise the singleton whenever it is not yet
        // initialised.
        imageLoader = ImageLoader.getInstance();
        // Every draft's frame is copied to the same file in tmp: the loader's caches may still
        // hold the last draft's frame under its name.
        for (PhotoInfo info : AppState.selectedPhotos) {
            if (info.isFile) {
                MemoryCacheUtils.removeFromCache(imageUri(info), loader().getMemoryCache());
                DiskCacheUtils.removeFromCache(imageUri(info), loader().getDiskCache());
            }
        }

        grid = (RecyclerView) findViewById(R.id.rvSelectImages);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new ThumbAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One edit state per photo, as PhotoEditorActivity.initEditStates makes them: the editor
        // loads its photo only when they exist.
        while (AppState.stickerItems.size() < AppState.selectedPhotos.size()) {
            StickerItem item = new StickerItem();
            // 256 is the neutral saturation, so a new state leaves the colours as they are. The
            // loop only adds states; ones left from a longer list stay, and index i keeps pairing
            // photo i with state i.
            item.saturation = 256;
            AppState.stickerItems.add(item);
        }
    }

    // VideoMakerActivity destroys the shared loader when it closes, which can be after this
    // screen has come back.
    ImageLoader loader() {
        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }
        return imageLoader;
    }

    static String imageUri(PhotoInfo info) {
        return info.isFile ? "file://" + info.path : info.path;
    }

    void openEditor(int position) {
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        // The index in selectedPhotos, which is also the index of its state in stickerItems.
        intent.putExtra("position", position);
        intent.putExtra("viewsave", 0);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor can page through the photos; it returns the one it ended on.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            grid.scrollToPosition(data.getIntExtra("position", 0));
        }
    }

    // region next: render the frames
    void startRendering() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.pick_preparing));
        // Not cancelable, so the render chain runs to its end; the last RenderStep dismisses the
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
        canvasSize = PreferenceManager.getCanvasSize();
        framesDir = Environment.getExternalStorageDirectory().getPath() + "/"
                + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
        // Creates the app folder and QyzxcTmp inside it when they do not exist.
        new File(framesDir).mkdirs();
        // Starts the chain at photo 0; each step posts the next one.
        handler.post(new RenderStep(0));
    }

    // One photo per step, posted one after another, so the dialog keeps drawing in between.
    class RenderStep implements Runnable {
        int index;

        RenderStep(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            // The size is read again at each step. Example: with 3 photos, steps 0 to 2 write
            // 0.jpg to 2.jpg, and step 3 dismisses the dialog and starts VideoMakerActivity.
            if (index < AppState.selectedPhotos.size()) {
                saveFrame(index, renderFrame(index));
                handler.post(new RenderStep(index + 1));
            } else {
                progressDialog.dismiss();
                Intent intent = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                // Forwards the "instaidx" this screen received, or 0.
                intent.putExtra("instaidx", getIntent().getIntExtra("instaidx", 0));
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the editor's canvas offscreen, as PhotoEditorActivity shows it: the photo through its
     * matrix and colour filter, the drawn paths above it and the texts on top. A photo with no edit
     * state yet is scaled to cover the square and centred, as the editor places a new photo.
     */
    Bitmap renderFrame(int index) {
        Bitmap photo = loadPhoto(AppState.selectedPhotos.get(index));
        // state is null when stickerItems is shorter. It has a null matrix when the photo has not
        // yet been placed by the editor.
        StickerItem state = index < AppState.stickerItems.size() ? AppState.stickerItems.get(index) : null;

        FrameLayout canvasLayout = new FrameLayout(this);
        // The editor's canvas (fl_view in activity_photo_editor) is white.
        canvasLayout.setBackgroundColor(Color.WHITE);
        ImageView photoView = new ImageView(this);
        // MATRIX draws the bitmap exactly through the image matrix, which is how the stored editor
        // matrix positions it.
        photoView.setScaleType(ImageView.ScaleType.MATRIX);
        photoView.setImageBitmap(photo);
        canvasLayout.addView(photoView, new FrameLayout.LayoutParams(canvasSize, canvasSize));
        if (state == null || state.matrix == null) {
            photoView.setImageMatrix(fitMatrix(photoView.getDrawable().getIntrinsicWidth(),
                    photoView.getDrawable().getIntrinsicHeight()));
        } else {
            photoView.setImageMatrix(state.matrix);
        }
        if (state != null) {
            photoView.setColorFilter(new ColorMatrixColorFilter(adjustmentMatrix(state)));
            // Layers are added in order, so the paths draw above the photo and the text layer
            // above both.
            DrawingView drawView = new DrawingView(this, 0, canvasSize, canvasSize);
            drawView.setPathArr(state.paths);
            drawView.setViewState(0);
            canvasLayout.addView(drawView);
            canvasLayout.addView(textLayer(state.texts), new FrameLayout.LayoutParams(canvasSize, canvasSize));
        }

        // The layout is never attached to a window, so it is measured and laid out by hand at
        // exactly canvasSize before drawing. Without this, the children would have no size.
        int spec = View.MeasureSpec.makeMeasureSpec(canvasSize, View.MeasureSpec.EXACTLY);
        canvasLayout.measure(spec, spec);
        canvasLayout.layout(0, 0, canvasSize, canvasSize);
        // ARGB_8888 takes four bytes per pixel, so a 1080 frame is about 4.7 MB. saveFrame
        // recycles it once written.
        Bitmap frame = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        canvasLayout.draw(new Canvas(frame));
        return frame;
    }

    // The editor's loader call, so the bitmap has the size its matrix was made for; the editor's
    // own decode when the loader gives nothing.
    Bitmap loadPhoto(PhotoInfo info) {
        // Uses the loader's default options set in onCreate, including RGB_565.
        Bitmap photo = loader().loadImageSync(imageUri(info));
        if (photo == null) {
            // Two passes: the first reads only the image size, and the second decodes with the
            // sample size PhotoEditorActivity computes for canvasSize.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(info, o);
            o.inSampleSize = PhotoEditorActivity.calculateInSampleSize(o, canvasSize, canvasSize);
            o.inJustDecodeBounds = false;
            photo = decode(info, o);
        }
        return photo;
    }

    Bitmap decode(PhotoInfo info, BitmapFactory.Options o) {
        // Decodes a file by its path, or a URI through the content resolver. A missing URI target
        // returns null.
        if (info.isFile) {
            return BitmapFactory.decodeFile(info.path, o);
        }
        try {
            return BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(info.path)), null, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // PhotoEditorActivity.loadPhoto's placement: the larger scale, centred.
    Matrix fitMatrix(int imageWidth, int imageHeight) {
        // The larger ratio makes the image cover the square. Example: 2000 x 1000 on 1000 gives
        // scale 1.0, moveX = (int)(500 - 1000) = -500 and moveY = 0, so it overflows equally left
        // and right.
        float scale = Math.max((float) canvasSize / (float) imageWidth,
                (float) canvasSize / (float) imageHeight);
        int moveX = (int) (canvasSize / 2 - (imageWidth * scale) / 2);
        int moveY = (int) (canvasSize / 2 - (imageHeight * scale) / 2);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(moveX, moveY);
        return matrix;
    }

    // PhotoEditorActivity's applyColorFilter: brightness, then contrast (in hundredths), then
    // saturation (256 = unchanged).
    ColorMatrix adjustmentMatrix(StickerItem state) {
        // postConcat applies each later matrix after the earlier ones. A contrast of 150 becomes a
        // factor of 1.5.
        ColorMatrix matrix = PhotoEditorActivity.getBrightnessMatrix(state.brightness);
        matrix.postConcat(PhotoEditorActivity.getContrastMatrix(state.contrast / 100f));
        matrix.postConcat(PhotoEditorActivity.getSaturationMatrix(state.saturation));
        return matrix;
    }

    // PhotoEditorActivity.restoreTextViews for a container of its own.
    FrameLayout textLayer(ArrayList<TextState> texts) {
        FrameLayout textContainer = new FrameLayout(this);
        if (texts != null) {
            TextCanvasContext textContext = new TextCanvasContext(this);
            for (TextState text : texts) {
                // The placeholder text is replaced by setTextString below.
                MovableTextView textView = new MovableTextView(textContext, "Some Text Here...");
                textView.setControlIcons(R.drawable.ic_photo_tview_zoom,
                        R.drawable.ic_photo_tview_delete,
                        R.drawable.border_textview, AppState.dpToPx(24));
                textView.setTextString(text.text);
                textView.setTextColor(text.color);
                // An empty fontStyle keeps the default typeface. Otherwise it is an asset path,
                // and a font that fails to load also leaves the default.
                if (!text.fontStyle.equals("")) {
                    try {
                        textView.setFont(Typeface.createFromAsset(getAssets(), text.fontStyle), text.fontStyle);
                    } catch (Exception ex) {
                    }
                }
                textView.setParamsAndRotation(text.params, text.rotation);
                textContainer.addView(textView);
                // Called after addView so that only the text is drawn, without the edit border.
                textView.hideBorder();
            }
        }
        return textContainer;
    }

    void saveFrame(int index, Bitmap frame) {
        try {
            FileOutputStream out = new FileOutputStream(new File(framesDir, index + ".jpg"));
            // JPEG at quality 70.
            frame.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs whether or not the write succeeded, freeing the frame before the next step renders
        // another.
        frame.recycle();
    }
    // endregion

    /**
     * MovableTextView reports its touches to its Context. The texts of a rendered frame are never
     * touched or edited, so there is nothing to do with its reports.
     */
    static class TextCanvasContext extends ContextWrapper implements TextViewCallback {

        TextCanvasContext(Context base) {
            super(base);
        }

        @Override
        public void onLayoutParamsChanged(FrameLayout.LayoutParams params) {
        }

        @Override
        public void onTextViewSelected(MovableTextView tView) {
        }

        @Override
        public boolean isBelowMinTextSize(boolean value) {
            return false;
        }

        @Override
        public void onTextViewDeleted() {
        }

        @Override
        public void onTextViewEdit() {
        }

        @Override
        public void onTextViewReleased() {
        }

        @Override
        public void onTapListener(View v) {
        }
    }

    /**
     * One click listener serves every cell. The ThumbHolder stored as the cell's tag tells which
     * photo was tapped.
     */
    class ThumbAdapter extends RecyclerView.Adapter<ThumbHolder> implements View.OnClickListener {

        @Override
        public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SelectImageActivity.this)
                    .inflate(R.layout.row_select_image, parent, false);
            // Square cells, a third of the screen wide.
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3));
            // Square cells: the height is a third of the screen width, and the width is a third of
            // the grid.
            view.setOnClickListener(this);
            ThumbHolder holder = new ThumbHolder(view);
            holder.thumb = (ImageView) view.findViewById(R.id.ivSelectThumb);
            return holder;
        }

        @Override
        public void onBindViewHolder(ThumbHolder holder, int position) {
            // Goes through loader(), since binding can happen after VideoMakerActivity has
            // destroyed the loader.
            loader().displayImage(imageUri(AppState.selectedPhotos.get(position)), holder.thumb);
            holder.itemView.setTag(holder);
        }

        @Override
        public int getItemCount() {
            return AppState.selectedPhotos.size();
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the cell's current position, not the one it was bound at.
            openEditor(((ThumbHolder) v.getTag()).getAdapterPosition());
        }
    }

    /**
     * Holds the thumbnail view, found once when the cell is created.
     */
    static class ThumbHolder extends RecyclerView.ViewHolder {
        ImageView thumb;

        ThumbHolder(View itemView) {
            super(itemView);
        }
    }
}
