/*
 * Builds the slide-duration picker: fixed buttons for 2, 4, 6 and 8 seconds and a custom button
 * that opens a number dialog. Each choice sets slideTime, computes totalTime as slideTime times
 * the image count, highlights the matching button through selectTime, and passes both values to
 * setPreviewDuration on the VideoMakerActivity context. createPreviewView must run before any
 * selectTime call or click, because it fills the five view fields that selectTime and
 * resetTimeViews use.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.veltefen.maker.VideoMakerActivity;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

public class SlideTimeChooser {

    /**
     * Seconds per image, from a fixed button or the custom dialog.
     */
    float slideTime;
    /**
     * slideTime times imageCount; for example, 2.5 seconds for 4 images gives 10.
     */
    float totalTime;
    int imageCount;
    Context context;
    LayoutInflater inflater;
    CustomTextView twoSecView;
    CustomTextView fourSecView;
    CustomTextView sixSecView;
    CustomTextView eightSecView;
    CustomTextView customView;

    public SlideTimeChooser(Context context) {
        this.context = context;
        // The image count is read once, here. Totals use this snapshot, so items added to
        // AppState.selectedPhotos later are not counted. For example, 5 items at 4 seconds gives 20.
        imageCount = AppState.selectedPhotos.size();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    View.OnClickListener customClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            showCustomDialog();
        }
    };

    View.OnClickListener eightSecClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Each fixed button uses the same steps with its own value. Here 8 seconds for 3
            // images gives a total of 24.
            slideTime = 8;
            totalTime = slideTime * imageCount;
            selectTime(slideTime, totalTime);
            applySlideTime();
        }
    };

    View.OnClickListener fourSecClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            slideTime = 4;
            totalTime = slideTime * imageCount;
            selectTime(slideTime, totalTime);
            applySlideTime();
        }
    };

    View.OnClickListener sixSecClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            slideTime = 6;
            totalTime = slideTime * imageCount;
            selectTime(slideTime, totalTime);
            applySlideTime();
        }
    };

    View.OnClickListener twoSecClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            slideTime = 2;
            totalTime = slideTime * imageCount;
            selectTime(slideTime, totalTime);
            applySlideTime();
        }
    };

    /**
     * Asks for a free slide time. Empty text, text that is no number and values of zero or less
     * show a toast and keep the dialog open. Only a positive value applies and closes it.
     */
    private void showCustomDialog() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_ask_slidetime);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        // Screens at least 720 pixels wide get a dialog 320 dp wide, converted to pixels; narrower
        // screens fill the width.
        if (AppState.getScreenWidth() >= 720) {
            lp.width = AppState.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);

        final EditText text = (EditText) dialog.findViewById(R.id.edSlideTime);
        CustomTextView saveView = (CustomTextView) dialog.findViewById(R.id.tvSave);
        CustomTextView cancelView = (CustomTextView) dialog.findViewById(R.id.tvCancel);

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only exactly empty text is caught here. Text of spaces alone goes on to
                // parseFloat, which trims it to nothing and fails, so the catch below refuses it.
                if (text.getText().toString().equals("")) {
                    Toast.makeText(context,
                            "Please Enter Slide Time.",
                            Toast.LENGTH_SHORT).show();
                    text.setFocusable(true);
                    text.setSelected(true);
                } else {
                    // Float.parseFloat also accepts forms such as "2.5" or "1e1". Text that is no
                    // number, such as a lone dot, is refused like empty text.
                    float value;
                    try {
                        value = Float.parseFloat(text.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(context,
                                "Please Enter Slide Time.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Log.i("DD2", "" + value);

                    // Zero and negative values, -0.0 included, are refused, and the dialog stays
                    // open.
                    if (value <= 0) {
                        Toast.makeText(context,
                                "Minimum value Exceed.",
                                Toast.LENGTH_SHORT).show();
                        text.setFocusable(true);
                        text.setSelected(true);
                    } else {
                        // For example, 2.5 with 4 images gives a total of 10. selectTime takes its
                        // custom branch and the custom button shows "2.5".
                        slideTime = value;
                        totalTime = slideTime * imageCount;
                        selectTime(slideTime, totalTime);
                        applySlideTime();
                        dialog.dismiss();
                    }
                }
            }
        });

        dialog.show();
    }

    @SuppressLint("InflateParams")
    public View createPreviewView() {
        // With a null parent, the root's layout parameters from the XML are not applied; the
        // caller attaches the returned view.
        View view = inflater.inflate(R.layout.view_preview_time1, null);

        twoSecView = (CustomTextView) view.findViewById(R.id.tv_sec_two);
        twoSecView.setOnClickListener(twoSecClickListener);

        fourSecView = (CustomTextView) view.findViewById(R.id.tv_sec_four);
        fourSecView.setOnClickListener(fourSecClickListener);

        sixSecView = (CustomTextView) view.findViewById(R.id.tv_sec_six);
        sixSecView.setOnClickListener(sixSecClickListener);

        eightSecView = (CustomTextView) view.findViewById(R.id.tv_sec_eight);
        eightSecView.setOnClickListener(eightSecClickListener);

        customView = (CustomTextView) view.findViewById(R.id.tv_sec_custom);
        customView.setOnClickListener(customClickListener);

        return view;
    }

    /**
     * Compares exactly with 2, 4, 6 and 8. A custom entry of "4.0" therefore highlights the
     * four-second button, and the custom button goes back to "?".
     */
    public void selectTime(float slideTimeValue, float totalTimeValue) {
        if (slideTimeValue == 2) {
            resetTimeViews();
            twoSecView.setTextColor(context.getResources().getColor(R.color.yellow));
            twoSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
        } else if (slideTimeValue == 4) {
            resetTimeViews();
            fourSecView.setTextColor(context.getResources().getColor(R.color.yellow));
            fourSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
        } else if (slideTimeValue == 6) {
            resetTimeViews();
            sixSecView.setTextColor(context.getResources().getColor(R.color.yellow));
            sixSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
        } else if (slideTimeValue == 8) {
            resetTimeViews();
            eightSecView.setTextColor(context.getResources().getColor(R.color.yellow));
            eightSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
        } else {
            resetTimeViews();
            customView.setTextColor(context.getResources().getColor(R.color.yellow));
            customView.setBackgroundResource(R.drawable.preview_timesec_borderred);
            // Float text always has a decimal point, so 3 shows as "3.0".
            customView.setText(slideTimeValue + "");
        }

        // Only totalTime is stored here. Callers set slideTime themselves before applySlideTime
        // reads it.
        totalTime = totalTimeValue;
    }

    /**
     * Puts all five buttons back to grey text on the plain border and sets the custom label back
     * to "?", so only one button stays highlighted after selectTime.
     */
    void resetTimeViews() {
        twoSecView.setTextColor(Color.parseColor("#ff757575"));
        fourSecView.setTextColor(Color.parseColor("#ff757575"));
        sixSecView.setTextColor(Color.parseColor("#ff757575"));
        eightSecView.setTextColor(Color.parseColor("#ff757575"));
        customView.setTextColor(Color.parseColor("#ff757575"));

        twoSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
        fourSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
        sixSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
        eightSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
        customView.setBackgroundResource(R.drawable.preview_sec_borderblack);

        customView.setText("?");
    }

    /**
     * The context must be a VideoMakerActivity, or the cast throws ClassCastException. The third
     * argument is always 0.
     */
    public void applySlideTime() {
        ((VideoMakerActivity) context).setPreviewDuration(slideTime, totalTime, 0);
    }
}
