/*
 * Shows AppState.instagramPhotos in a three-column grid through PhotoGridAdapter, with images from
 * the shared ImageLoader. The title shows the count kept in AppState.currentIndex. Because the
 * title view is held statically, updateSelectionCount can refresh it without an instance, but only
 * after some instance's onCreate has set the field.
 */
package daily.tools.anniversaryvideo.maker.tovideo.instagram;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import daily.tools.anniversaryvideo.maker.R;

import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import unnamed.PhotoGridAdapter;

/**
 * AppState.instagramPhotos in a grid; PhotoGridAdapter toggles their selection and the title counts
 * the selected photos.
 */
public class InstaMainActivity extends AppCompatActivity {

    // Static so that updateSelectionCount can be called without an instance. It holds the title
    // of the instance that ran onCreate last.
    static TextView titleView;
    /**
     * The process-wide singleton, initialised in onCreate and handed to the adapter.
     */
    ImageLoader imageLoader;

    /**
     * Reads AppState.currentIndex at each call; for example, 3 gives "Photos (3)".
     */
    public static void updateSelectionCount() {
        titleView.setText("Photos (" + AppState.currentIndex + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta_main);

        titleView = (TextView) findViewById(R.id.tvInstaTitle);
        // Called right after titleView is set, so the screen opens with the current count.
        updateSelectionCount();
        findViewById(R.id.ivInstaBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400))
                                .build()).build();
        imageLoader = ImageLoader.getInstance();
        // Uses the same options as the other gallery screens: weak memory cache, memory and disk
        // caching, RGB_565 and a 400 ms fade-in.
        imageLoader.init(config);

        RecyclerView grid = (RecyclerView) findViewById(R.id.rvInstaPhotos);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter gets this activity and the loader; per the class comment, its selection
        // changes are reflected in the title count.
        grid.setAdapter(new PhotoGridAdapter(this, imageLoader));
    }
}
