/*
 * Builds the draw panel's view and connects its colour swatches, width bar, undo and done buttons
 * straight to the DrawingView passed in. The constructor first copies the colour and width of the
 * photo's newest saved stroke into the brush. The width bar is then positioned from the brush
 * width. Done hands the DrawingView's own stroke list to the editor through setDrawPaths.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.images.editpack.PhotoEditorActivity;

/**
 * The draw panel under the photo: brush colour and width for the DrawingView, undo, and done,
 * which hands the strokes to the editor.
 */
public class DrawPanel {
    private PhotoEditorActivity activity;
    private DrawingView drawingView;
    private View panelView;

    /**
     * position is the photo being edited; the brush starts as its last saved stroke.
     */
    public DrawPanel(PhotoEditorActivity activity, DrawingView drawingView, int position) {
        this.activity = activity;
        this.drawingView = drawingView;
        ArrayList<DrawPath> saved = AppState.stickerItems.get(position).paths;
        // With no saved strokes, either null or empty, the brush keeps whatever colour and width
        // the DrawingView already has.
        if (saved != null && saved.size() > 0) {
            DrawPath last = saved.get(saved.size() - 1);
            drawingView.setColor(last.paint.getColor());
            drawingView.setStrokeWidth(last.paint.getStrokeWidth());
        }

        panelView = LayoutInflater.from(activity).inflate(R.layout.panel_draw, null);
        panelView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each swatch's tag holds its colour as an Integer, so the click only has to unbox it.
        addColorSwatches(activity, (LinearLayout) panelView.findViewById(R.id.draw_colors), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawPanel.this.drawingView.setColor((Integer) v.getTag());
            }
        });

        // the width is progress + 2 px
        SeekBar width = (SeekBar) panelView.findViewById(R.id.draw_width);
        // The bar's progress is the width minus 2, truncated: a width of 8.0 gives progress 6.
        // This call comes before the listener is attached, so it does not write the width back.
        width.setProgress((int) drawingView.getStrokeWidth() - 2);
        width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                DrawPanel.this.drawingView.setStrokeWidth(progress + 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        panelView.findViewById(R.id.draw_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawPanel.this.drawingView.undo();
            }
        });
        panelView.findViewById(R.id.draw_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPaths returns the DrawingView's live list, not a copy, so the editor receives
                // the very strokes on screen.
                DrawPanel.this.activity.setDrawPaths(DrawPanel.this.drawingView.getPaths());
            }
        });
    }

    /** One square swatch per colour of R.array.editor_colors; its tag is the colour. */
    static void addColorSwatches(Context context, LinearLayout colors, View.OnClickListener listener) {
        // The swatch size comes from a dimension resource, in pixels.
        int swatchSize = context.getResources().getDimensionPixelSize(R.dimen.editor_swatch);
        TypedArray colorArray = context.getResources().obtainTypedArray(R.array.editor_colors);
        for (int i = 0; i < colorArray.length(); i++) {
            // Entries that are not colours come out as 0, which is fully transparent.
            int color = colorArray.getColor(i, 0);
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setTag(color);
            swatch.setOnClickListener(listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            // The margins are raw pixels, not dp.
            params.setMargins(4, 4, 4, 4);
            colors.addView(swatch, params);
        }
        // The TypedArray is recycled only after the loop has read every entry.
        colorArray.recycle();
    }

    public View getPanelView() {
        return panelView;
    }
}
