package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import daily.tools.anniversaryvideo.maker.R;

import android.support.v7.app.AppCompatActivity;
import unnamed.ModePagerAdapter;

/**
 * Picks the video's music: "mindex" 0 lists the online music (MusicFragment), any other value the
 * audio on the device (AudioSelectFragment). The lists' adapters set the result ("audiopath",
 * "audioname") and finish this activity.
 */
public class AudioSelectActivity extends AppCompatActivity {

    ViewPager viewPager;
    EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_select);
        int mode = getIntent().getIntExtra("mindex", 0);

        TextView header = (TextView) findViewById(R.id.tvHeader);
        header.setText(mode == 0 ? R.string.vm_audio_online : R.string.vm_audio_device);

        searchText = (EditText) findViewById(R.id.etSearchMusic);
        // Only the device list listens to "searchmusic", so the box shows only there.
        if (mode == 0)
            searchText.setVisibility(View.GONE);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intent intent = new Intent("searchmusic");
                intent.putExtra("message", s.toString());
                LocalBroadcastManager.getInstance(AudioSelectActivity.this).sendBroadcast(intent);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new ModePagerAdapter(getSupportFragmentManager(), 1, this, mode));
    }
}
