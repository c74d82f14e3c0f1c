/*
 * Drives the music panel of the video editor. createView inflates a layout with two sections that
 * are never shown together: a menu for choosing audio, and a player view with the track name and a
 * seek bar. The picker and remove buttons hand control back to the hosting VideoMakerActivity, so
 * the context given to the constructor must be that activity or the casts throw. showMusic
 * switches to the player view and sets up the bar, and each progress change moves a time label
 * under the thumb and reports the position to the activity. createView must run before the other
 * methods, since it sets every view field.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.veltefen.maker.VideoMakerActivity;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;
import daily.tools.anniversaryvideo.maker.tovideo.view.MySeekBar;

import java.util.concurrent.TimeUnit;

public class MusicPreviewController implements SeekBar.OnSeekBarChangeListener {
    CustomTextView musicNameView;
    CustomTextView thumbLabel;

    Context context;
    LayoutInflater inflater;

    LinearLayout viewLayout;

    Handler handler = new Handler();

    RelativeLayout.LayoutParams thumbLayoutParams;
    MySeekBar seekBar;
    LinearLayout menuLayout;

   View.OnClickListener onlineClickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v)
       {
           ((VideoMakerActivity) context).openAudioSelect(0);
       }
   };
   /**
    * Same activity call as the online button, but with 1 instead of 0 to choose the other audio
    * source.
    */
   View.OnClickListener offlineClickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v)
       {
           ((VideoMakerActivity) context).openAudioSelect(1);
       }
   };
   View.OnClickListener removeClickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {

           // Puts the panel back to the menu before the activity drops the current audio.
           hideMenus();
           menuLayout.setVisibility(View.VISIBLE);

           ((VideoMakerActivity) context).resetAudio();
       }
   };

    public MusicPreviewController(Context context)
    {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("DefaultLocale")
    public static String formatTime(long millis) {

        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    @SuppressLint({"InflateParams", "CutPasteId"})
    public View createView() {
        View view = inflater.inflate(R.layout.view_preview_music, null);

        menuLayout = ((LinearLayout)view.findViewById(R.id.ll_music_menu));
        viewLayout = ((LinearLayout) view.findViewById(R.id.ll_music_view));

        ((ImageButton) view.findViewById(R.id.ivbtn_preview_music_offline)).setOnClickListener(offlineClickListener);
        ((ImageButton) view.findViewById(R.id.ivbtn_preview_music_online)).setOnClickListener(onlineClickListener);

        musicNameView = (CustomTextView) view.findViewById(R.id.tv_music_name);
        thumbLabel =(CustomTextView) view.findViewById(R.id.tv_thumb_view);
        // The same params object is edited and reapplied each time the label moves.
        thumbLayoutParams = (RelativeLayout.LayoutParams) thumbLabel.getLayoutParams();
        ((ImageButton) view.findViewById(R.id.btn_remove_music)).setOnClickListener(removeClickListener);

        seekBar = (MySeekBar) view.findViewById(R.id.seek_music);
        seekBar.setOnSeekBarChangeListener(this);

        // Starts on the menu section; hideMenus hides both sections, so exactly one is made
        // visible after it.
        hideMenus();
        menuLayout.setVisibility(View.VISIBLE);

        return view;
    }

   public void showMusic(String audioPath, String name, int position, int audioDuration)
   {
       hideMenus();
       viewLayout.setVisibility(View.VISIBLE);

       musicNameView.setText(name);
       // The bar's range is the track length, and the label reads progress as milliseconds, so the
       // time shown is right only when position and audioDuration use that unit.
       seekBar.setMax(audioDuration);
       seekBar.setProgress(position);
       // The delay gives the views time to lay out, so the thumb bounds and label width the
       // runnable reads are not zero.
       handler.postDelayed(updateThumbRunnable, 100);
   }

    void hideMenus()
    {
        menuLayout.setVisibility(View.GONE);
        viewLayout.setVisibility(View.GONE);
    }

    Runnable updateThumbRunnable = new Runnable() {
        @Override
        public void run()
        {
            thumbLayoutParams.addRule(RelativeLayout.BELOW, seekBar.getId());
            // Centres the label under the thumb: with the thumb centre at x = 200 and a label 80
            // wide, the left margin is 200 - 40 = 160.
            thumbLayoutParams.setMargins(seekBar.getThumb().getBounds().centerX() - (thumbLabel.getWidth())/2, 0, 0, 0);
            thumbLabel.setLayoutParams(thumbLayoutParams);
            thumbLabel.setText(formatTime(seekBar.getProgress()));
            // Clears any other pending post of this runnable, so a burst of showMusic calls
            // updates the label once.
            handler.removeCallbacks(updateThumbRunnable);
        }
    };

    /**
     * The framework also calls this for setProgress with fromUser false; the flag is not checked,
     * so programmatic changes reach setPosition too.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        thumbLayoutParams.addRule(RelativeLayout.BELOW, seekBar.getId());
        thumbLayoutParams.setMargins(seekBar.getThumb().getBounds().centerX() - (thumbLabel.getWidth())/2, 0, 0, 0);
        thumbLabel.setLayoutParams(thumbLayoutParams);
        thumbLabel.setText(formatTime(progress));
        ((VideoMakerActivity) context).setPosition(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
