package daily.tools.anniversaryvideo.maker.images.tovideo.slider;

import android.os.Bundle;
import android.view.View;

import daily.tools.anniversaryvideo.maker.R;

import android.support.v7.app.AppCompatActivity;

/**
 * The gallery screen of the settings. SettingsActivity starts it without extras, so it shows its
 * title bar, and back closes it.
 */
public class ImagePagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        findViewById(R.id.ivGalleryBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
