/*
 * Inflates the adjustment layout and wires its three bars to one shared listener, which recolours
 * the editor's photo on every change. setValues seeds both the fields and the bars. The done
 * button passes the fields, as last written by setValues or the listener, to applyAdjustment. The
 * brightness bar is offset by 100, so its progress runs 0..200.
 */
package unnamed;

import android.graphics.ColorMatrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.images.editpack.PhotoEditorActivity;

/**
 * The adjustment panel under the photo: brightness (-100..100), contrast (0..300, used as
 * contrast / 100 like the editor does) and saturation (0..512, 256 keeps the photo). Moving a bar
 * previews on the photo; done hands the values to the editor.
 */
public class AdjustmentPanel {
    private PhotoEditorActivity activity;
    private View panelView;
    private SeekBar brightnessBar;
    private SeekBar contrastBar;
    private SeekBar saturationBar;
    private int brightness;
    private int contrast;
    private int saturation;

    public AdjustmentPanel(PhotoEditorActivity activity) {
        this.activity = activity;
        panelView = LayoutInflater.from(activity).inflate(R.layout.panel_adjustment, null);
        panelView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        brightnessBar = (SeekBar) panelView.findViewById(R.id.adjust_brightness);
        contrastBar = (SeekBar) panelView.findViewById(R.id.adjust_contrast);
        saturationBar = (SeekBar) panelView.findViewById(R.id.adjust_saturation);
        // barListener is a field initializer, so it is already set when the constructor body runs,
        // even though it is declared below.
        brightnessBar.setOnSeekBarChangeListener(barListener);
        contrastBar.setOnSeekBarChangeListener(barListener);
        saturationBar.setOnSeekBarChangeListener(barListener);
        panelView.findViewById(R.id.adjust_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdjustmentPanel.this.activity.applyAdjustment(brightness, contrast, saturation);
            }
        });
    }

    /**
     * Starts the bars at the photo's current values.
     */
    public void setValues(int brightness, int contrast, int saturation) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        // The bar cannot go below 0, so brightness is shifted up by 100: -30 becomes progress 70.
        // SeekBar calls onProgressChanged whenever a progress value changes, so this also previews
        // the starting values on the photo.
        brightnessBar.setProgress(brightness + 100);
        contrastBar.setProgress(contrast);
        saturationBar.setProgress(saturation);
    }

    public View getPanelView() {
        return panelView;
    }

    private final SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // All three values are read back from the bars, not just from the bar that moved, so
            // the fields always match what the panel shows. For example, a contrast progress of
            // 150 becomes a factor of 1.5 below.
            brightness = brightnessBar.getProgress() - 100;
            contrast = contrastBar.getProgress();
            saturation = saturationBar.getProgress();
            // the same filter, in the same order, as the editor applies when the panel closes
            ColorMatrix matrix = PhotoEditorActivity.getBrightnessMatrix(brightness);
            matrix.postConcat(PhotoEditorActivity.getContrastMatrix(contrast / 100f));
            matrix.postConcat(PhotoEditorActivity.getSaturationMatrix(saturation));
            activity.setColorMatrix(matrix);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
