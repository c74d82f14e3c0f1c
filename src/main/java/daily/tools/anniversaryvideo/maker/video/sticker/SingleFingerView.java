package daily.tools.anniversaryvideo.maker.video.sticker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

import unnamed.AppState;
import unnamed.FrameTouchListener;
import unnamed.StickerTouchListener;

/**
 * One sticker over the video preview (layout raw_image_sticker, filling fl_sticker). Its children
 * are made here, in one inner frame, all placed by margins: the image, which FrameTouchListener
 * drags; the handle on the image's bottom-right corner, which StickerTouchListener turns into
 * scale and rotation; and topRightView at the image's top-right. The handle and the marker are the
 * controls: shown while the sticker is selected.
 */
public class SingleFingerView extends FrameLayout {

    public View topRightView;
    ImageView imageView;
    View handleView;
    int handleSize;

    public SingleFingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleSize = AppState.dpToPx(28);
        // StickerTouchListener reaches this view as the handle's parent's parent.
        FrameLayout frame = new FrameLayout(context);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Clickable, so the image keeps the touch after the down event and receives the moves.
        imageView.setClickable(true);
        frame.addView(imageView, new LayoutParams(0, 0));

        handleView = new View(context);
        handleView.setBackgroundResource(R.drawable.vm_sticker_handle);
        handleView.setClickable(true);
        frame.addView(handleView, new LayoutParams(handleSize, handleSize));

        topRightView = new View(context);
        topRightView.setBackgroundResource(R.drawable.vm_sticker_corner);
        frame.addView(topRightView, new LayoutParams(handleSize / 2, handleSize / 2));
        topRightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideControls();
            }
        });

        imageView.setOnTouchListener(new FrameTouchListener(handleView, topRightView));
        handleView.setOnTouchListener(new StickerTouchListener(imageView));
    }

    /**
     * A new sticker is a third of the preview wide, keeps the drawable's proportions and starts in
     * the middle of the preview. The listeners keep the same LayoutParams objects, so they are
     * changed in place.
     */
    public void setDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        int side = PreferenceManager.getPreviewSize();
        LayoutParams image = (LayoutParams) imageView.getLayoutParams();
        image.width = side / 3;
        image.height = image.width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        image.leftMargin = (side - image.width) / 2;
        image.topMargin = (side - image.height) / 2;
        imageView.setLayoutParams(image);

        LayoutParams handle = (LayoutParams) handleView.getLayoutParams();
        handle.leftMargin = image.leftMargin + image.width - handleSize / 2;
        handle.topMargin = image.topMargin + image.height - handleSize / 2;
        handleView.setLayoutParams(handle);

        LayoutParams corner = (LayoutParams) topRightView.getLayoutParams();
        corner.leftMargin = image.leftMargin + image.width;
        corner.topMargin = image.topMargin;
        topRightView.setLayoutParams(corner);
    }

    public Drawable getBitmapDrawable() {
        return imageView.getDrawable();
    }

    /** FrameTouchListener.deselectOthers reads the sticker's index from the image's tag. */
    public void setViewTag(String tag) {
        imageView.setTag(tag);
    }

    public void showControls() {
        handleView.setVisibility(View.VISIBLE);
        topRightView.setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        handleView.setVisibility(View.INVISIBLE);
        topRightView.setVisibility(View.INVISIBLE);
    }

    /** Another sticker was touched. */
    public void deselect() {
        hideControls();
    }

    /** Unrotated image size: the export scales the bitmap to it before rotating. */
    public int getImageWidth() {
        return imageView.getLayoutParams().width;
    }

    public int getImageHeight() {
        return imageView.getLayoutParams().height;
    }

    /**
     * The export draws the rotated bitmap with its bounding box's corner at (getImageX,
     * getImageY), so these give the corner of the image's bounding box rotated about its centre.
     */
    public float getImageX() {
        return rotatedBounds().left;
    }

    public float getImageY() {
        return rotatedBounds().top;
    }

    private RectF rotatedBounds() {
        LayoutParams image = (LayoutParams) imageView.getLayoutParams();
        RectF bounds = new RectF(image.leftMargin, image.topMargin,
                image.leftMargin + image.width, image.topMargin + image.height);
        Matrix matrix = new Matrix();
        matrix.setRotate(imageView.getRotation(), bounds.centerX(), bounds.centerY());
        matrix.mapRect(bounds);
        return bounds;
    }

    /**
     * The sticker's angle is its image's (StickerTouchListener rotates the image; this view itself
     * is never rotated). The export reads it here.
     */
    @Override
    public float getRotation() {
        return imageView.getRotation();
    }
}
