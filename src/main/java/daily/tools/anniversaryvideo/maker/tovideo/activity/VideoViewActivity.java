package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import daily.tools.anniversaryvideo.maker.R;

import android.support.v7.app.AppCompatActivity;

/**
 * Plays the video file in "videourl". "fromactivity" says who opened it: "main" is the home
 * screen's video list, which is still below; "vmaker" is the video maker, which ends its process
 * after opening this screen, so back starts the home screen again.
 */
public class VideoViewActivity extends AppCompatActivity {

    VideoView videoView;
    String fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        fromActivity = getIntent().getStringExtra("fromactivity");

        videoView = (VideoView) findViewById(R.id.vvVideo);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        if ("vmaker".equals(fromActivity)) {
            Intent intent = new Intent(this, firstActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
