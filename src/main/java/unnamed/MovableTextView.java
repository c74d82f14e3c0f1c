package unnamed;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import daily.tools.anniversaryvideo.maker.R;

/**
 * A text on the photo. Its frame (with the border) holds the text; a delete handle sits on the
 * frame's top-left corner and a zoom-and-rotate handle on its bottom-right corner. Dragging the
 * text moves the view by its FrameLayout margins, the zoom handle scales the text size and rotates
 * the view about its centre. Everything is reported to the Context, a TextViewCallback.
 */
public class MovableTextView extends FrameLayout {
    private TextViewCallback callback;
    private FrameLayout frame;
    private TextView textView;
    private ImageView zoomHandle;
    private ImageView deleteHandle;
    private Typeface typeface = Typeface.DEFAULT;
    /**
     * Asset path of the font, "" for the default font.
     */
    private String fontPath = "";
    private boolean bold;

    // text drag
    private float downX, downY;
    private int startLeft, startTop;
    private boolean dragging;
    /**
     * Time of the last single tap, 0 for none.
     */
    private long lastTapTime;
    private int touchSlop;

    // zoom handle, in the parent's coordinates
    private int[] parentOnScreen = new int[2];
    private float centerX, centerY;
    private float startDistance, startAngle, startTextSize, startRotation;

    public MovableTextView(Context context, String text) {
        super(context);
        callback = (TextViewCallback) context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.editor_text_default));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.editor_text_size));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setOnTouchListener(textTouchListener);
        frame = new FrameLayout(context);
        frame.addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(frame, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // Without params of its own, a FrameLayout parent would stretch it over the whole canvas.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // A new text is the one being edited.
        callback.onTextViewSelected(this);
    }

    /**
     * Adds the two handles (sizePx square, centred on the frame's corners) and shows the border.
     */
    public void setControlIcons(int zoomIcon, int deleteIcon, int border, int sizePx) {
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) frame.getLayoutParams();
        frameParams.setMargins(sizePx / 2, sizePx / 2, sizePx / 2, sizePx / 2);
        frame.setLayoutParams(frameParams);
        frame.setPadding(sizePx / 4, sizePx / 4, sizePx / 4, sizePx / 4);

        deleteHandle = new ImageView(getContext());
        deleteHandle.setImageResource(deleteIcon);
        addView(deleteHandle, new FrameLayout.LayoutParams(sizePx, sizePx,
                Gravity.TOP | Gravity.LEFT));
        deleteHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback removes the selected text view from its parent.
                callback.onTextViewSelected(MovableTextView.this);
                callback.onTextViewDeleted();
            }
        });

        zoomHandle = new ImageView(getContext());
        zoomHandle.setImageResource(zoomIcon);
        addView(zoomHandle, new FrameLayout.LayoutParams(sizePx, sizePx,
                Gravity.BOTTOM | Gravity.RIGHT));
        zoomHandle.setOnTouchListener(zoomTouchListener);

        showBorder(border);
    }

    /**
     * The text keeps its natural size (its own lines) wherever it is, also partly off the canvas;
     * the size in its layout params is only what getTextParams saved.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        super.onMeasure(unspecified, unspecified);
    }

    private final OnTouchListener textTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startLeft = params.leftMargin;
                    startTop = params.topMargin;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        callback.onTextViewSelected(MovableTextView.this);
                    }
                    if (dragging) {
                        params.leftMargin = startLeft + (int) dx;
                        params.topMargin = startTop + (int) dy;
                        callback.onLayoutParamsChanged(params);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        callback.onTextViewReleased();
                    } else if (lastTapTime != 0
                            && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                        // a second tap soon after the first edits the text
                        lastTapTime = 0;
                        callback.onTextViewEdit();
                    } else {
                        lastTapTime = event.getEventTime();
                        callback.onTapListener(v);
                    }
                    break;
            }
            return true;
        }
    };

    private final OnTouchListener zoomTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    callback.onTextViewSelected(MovableTextView.this);
                    ((View) getParent()).getLocationOnScreen(parentOnScreen);
                    centerX = params.leftMargin + getWidth() / 2f;
                    centerY = params.topMargin + getHeight() / 2f;
                    startDistance = distanceToCenter(event);
                    startAngle = angleToCenter(event);
                    startTextSize = textView.getTextSize();
                    startRotation = getRotation();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The text size follows the finger's distance from the centre, the rotation
                    // its angle around the centre.
                    float size = startTextSize * distanceToCenter(event) / startDistance;
                    if (size >= textView.getTextSize() || !callback.isBelowMinTextSize(true)) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    }
                    setRotation(startRotation + angleToCenter(event) - startAngle);
                    // the centre stays where it was
                    measure(0, 0);
                    params.leftMargin = (int) (centerX - getMeasuredWidth() / 2f);
                    params.topMargin = (int) (centerY - getMeasuredHeight() / 2f);
                    callback.onLayoutParamsChanged(params);
                    break;
                case MotionEvent.ACTION_UP:
                    callback.onTextViewReleased();
                    break;
            }
            return true;
        }
    };

    private float distanceToCenter(MotionEvent event) {
        return (float) Math.hypot(event.getRawX() - parentOnScreen[0] - centerX,
                event.getRawY() - parentOnScreen[1] - centerY);
    }

    private float angleToCenter(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getRawY() - parentOnScreen[1] - centerY,
                event.getRawX() - parentOnScreen[0] - centerX));
    }

    public void setTextString(String text) {
        textView.setText(text);
    }

    public String getTextString() {
        return textView.getText().toString();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public int getTextColor() {
        return textView.getCurrentTextColor();
    }

    public float getTextSize() {
        return textView.getTextSize();
    }

    /**
     * path is the font's asset path, kept for getTextFontStyle.
     */
    public void setFont(Typeface typeface, String path) {
        this.typeface = typeface;
        fontPath = path;
        textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public String getTextFontStyle() {
        return fontPath;
    }

    /**
     * Bold is applied here; the texture is the shader given to setTextShader.
     */
    public void setTextStyle(boolean textured, boolean bold) {
        this.bold = bold;
        textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTextShader(Shader shader) {
        textView.getPaint().setShader(shader);
    }

    public void clearTextShader() {
        textView.getPaint().setShader(null);
    }

    /**
     * Redraws the text with or without the shader set just before.
     */
    public void setTextured(boolean textured) {
        textView.invalidate();
    }

    /**
     * A copy of the params whose width and height are the view's natural size: restoring them with
     * setParamsAndRotation brings the text back at the same size.
     */
    public FrameLayout.LayoutParams getTextParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (FrameLayout.LayoutParams) getLayoutParams());
        measure(0, 0);
        params.width = getMeasuredWidth();
        params.height = getMeasuredHeight();
        return params;
    }

    public float getTextRotation() {
        return getRotation();
    }

    /**
     * Places the view with a copy of saved params and sizes the text so the view is as high as
     * the params (call it after the text and font are set).
     */
    public void setParamsAndRotation(FrameLayout.LayoutParams params, float rotation) {
        setLayoutParams(new FrameLayout.LayoutParams(params));
        setRotation(rotation);
        measure(0, 0);
        int textHeight = textView.getMeasuredHeight();
        int chrome = getMeasuredHeight() - textHeight;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                textView.getTextSize() * (params.height - chrome) / textHeight);
    }

    public void setLayoutParamsExistView(FrameLayout.LayoutParams params) {
        setLayoutParams(params);
    }

    public void showBorder(int border) {
        frame.setBackgroundResource(border);
        zoomHandle.setVisibility(View.VISIBLE);
        deleteHandle.setVisibility(View.VISIBLE);
    }

    public void hideBorder() {
        frame.setBackgroundResource(0);
        zoomHandle.setVisibility(View.INVISIBLE);
        deleteHandle.setVisibility(View.INVISIBLE);
    }

    /**
     * The result of TEditTextActivity: the text and its alignment ("left", "center" or "right").
     */
    public void applyEditResult(String text, String style) {
        setTextString(text);
        if (style.equals("left")) {
            textView.setGravity(Gravity.LEFT);
        } else if (style.equals("right")) {
            textView.setGravity(Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }
}
