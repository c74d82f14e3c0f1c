/*
 * Hosts an AlbumFolderFragment that lists drafts, under a centred toolbar title "My Drafts". The
 * image loader is configured before the fragment is built, because the fragment receives the
 * loader instance in its constructor. Back goes through onBackPressed, and Next is hidden because
 * this screen has no forward step.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.TypefaceTextView;

import unnamed.AlbumFolderFragment;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import android.support.v4.app.FragmentTransaction;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@SuppressWarnings("rawtypes")
public class DraftActivity extends AppCompatActivity {


    /**
     * Holds the shared ImageLoader singleton after initImageLoader runs.
     */
    ImageLoader imageLoader;
    TypefaceTextView titleView;
    ImageButton backButton;
    ImageButton nextButton;


    private void initImageLoader() {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400))
                                .build()).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);

        initImageLoader();
        // initImageLoader has already run, so the fragment is given a loader that is set up.
        AlbumFolderFragment fragment = new AlbumFolderFragment(this, imageLoader);
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        ftx.replace(R.id.framefragment, fragment);
        ftx.commit();

        titleView = (TypefaceTextView) findViewById(R.id.toolbar_title);
        titleView.setText("My Drafts");
        // The cast only works if the title view sits directly inside a Toolbar. The new gravity
        // takes effect only after setLayoutParams below.
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        titleView.setLayoutParams(layoutParams);

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        // GONE removes the button from layout, so it takes up no toolbar space.
        nextButton.setVisibility(View.GONE);

    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calling onBackPressed keeps the Back button and the system back key on the same
            // path.
            onBackPressed();
        }
    };

}
