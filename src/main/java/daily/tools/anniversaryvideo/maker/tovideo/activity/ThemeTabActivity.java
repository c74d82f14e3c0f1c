/*
 * Shows a ViewPager of pages supplied by ImagePagerAdapter, with the page count taken from
 * tabCount, and keeps the screen on while it is shown. onCreate sets the keep-screen-on flag and
 * calls initViews, which inflates the layout and configures the Universal Image Loader singleton
 * if this instance has none. initViews then finds the toolbar, the header and the pager, and
 * attaches the adapter with the loader. Leaving through back returns RESULT_CANCELED, and
 * onDestroy clears the loader's memory cache and shuts it down.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.ImagePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ThemeTabActivity extends AppCompatActivity {

    ImageLoader imageLoader;
    ImagePagerAdapter pagerAdapter;
    Toolbar toolbar;
    Context context;
    CustomTextView headerText;
    ViewPager viewPager;

    /**
     * The number of pages handed to ImagePagerAdapter; a value of 1 gives a single page.
     */
    int tabCount = 1;

    static String selectedTheme = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_audio_list);

        context = this;
        // The loader has to be ready before initViewPager, which passes it into the adapter.
        if (imageLoader == null)
            initImageLoader();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        initHeader();
        initViewPager();
    }

    View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void initHeader() {
        headerText = (CustomTextView) findViewById(R.id.tvHeader);

    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pages are managed through the support fragment manager.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), tabCount, context, imageLoader);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).memoryCache(
                new WeakMemoryCache()).defaultDisplayImageOptions(
                new DisplayImageOptions.Builder().cacheInMemory(
                        true).cacheOnDisk(true).bitmapConfig(
                        Bitmap.Config.RGB_565).displayer(
                        new FadeInBitmapDisplayer(400)).build()).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_CANCELED whichever back path is used.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            // destroy shuts the singleton down, so a later screen has to call init again before
            // loading images. Setting the field to null afterwards stops this instance from
            // reusing it.
            imageLoader.destroy();
            imageLoader = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
