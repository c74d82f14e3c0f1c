/*
 * Lets the user browse sticker images bundled as app assets in six category folders and returns
 * the chosen image's asset URI to the calling screen. onCreate sets up the shared Universal Image
 * Loader first, then inflates the layout, builds a three-column grid backed by StickerAdapter, and
 * fills it with the first category. Each category tab reloads assetPaths, passes the list to the
 * adapter, resets every button icon, then colors its own tab yellow and the other five #EFEFEF.
 * The next button returns the adapter's selected path, or falls back on the static selectedIndex,
 * under the "sticker" extra with RESULT_OK. The back button returns RESULT_CANCELED.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;

import java.io.IOException;
import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.StickerAdapter;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class StickerActivity extends AppCompatActivity {

    ArrayList<String> assetPaths = new ArrayList<>();

    ImageLoader imageLoader;
    StickerAdapter adapter;
    RecyclerView recyclerView;
    ImageButton backButton, nextButton;
    ImageButton balloonButton, cakeButton, flowerButton, heartButton, anniversaryButton, textButton;
    LinearLayout balloonTab, cakeTab, flowerTab, heartTab, anniversaryTab, textTab;

    /**
     * An index into assetPaths for the category now shown, and -1 means none. It is static, so it
     * outlives this activity. The next button sets it back to -1 whenever it returns a sticker.
     */
    public static int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader must exist before initRecyclerView runs, because that method passes it into
        // StickerAdapter.
        initImageLoader();
        setContentView(R.layout.activity_sticker);

        initViews();
        initRecyclerView();

        // Opens on categories[0], "balloon". The adapter is already created at this point, so
        // loadStickers pushes the list straight into it.
        loadStickers(categories[0]);
    }

    private void loadStickers(String category) {
        assetPaths.clear();
        String[] stickerPaths = null;
        try {
            // AssetManager.list returns bare entry names inside the folder, not full paths, so the
            // prefix below is needed.
            stickerPaths = getAssets().list(category);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String file : stickerPaths)
            assetPaths.add("assets://" + category + "/" + file);
        if (adapter != null)
            adapter.setItems(assetPaths);
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Lays the stickers out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new StickerAdapter(this, imageLoader);
        recyclerView.setAdapter(adapter);
    }

    private void initImageLoader() {
        // The weak memory cache lets cached bitmaps be reclaimed when memory runs low. RGB_565
        // stores 2 bytes per pixel instead of the 4 used by ARGB_8888, but it has no alpha
        // channel. Images fade in over 400 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).memoryCache(
                new WeakMemoryCache()).defaultDisplayImageOptions(
                new DisplayImageOptions.Builder().cacheInMemory(
                        true).cacheOnDisk(true).bitmapConfig(
                        Bitmap.Config.RGB_565).displayer(
                        new FadeInBitmapDisplayer(400)).build()).build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so other screens that use it share this
        // instance.
        imageLoader.init(config);
    }

    /**
     * Finds each tab container and button in the layout and attaches the click listeners. The
     * listener fields are initialized when the activity object is constructed, before onCreate, so
     * they are not null here.
     */
    public void initViews() {

        balloonTab = (LinearLayout) findViewById(R.id.b);
        cakeTab = (LinearLayout) findViewById(R.id.c);
        flowerTab = (LinearLayout) findViewById(R.id.f);
        heartTab = (LinearLayout) findViewById(R.id.h);
        anniversaryTab = (LinearLayout) findViewById(R.id.l);
        textTab = (LinearLayout) findViewById(R.id.t);

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);

        balloonButton = (ImageButton) findViewById(R.id.ivbtn_balloon);
        balloonButton.setOnClickListener(balloonListener);
        cakeButton = (ImageButton) findViewById(R.id.ivbtn_cake);
        cakeButton.setOnClickListener(cakeListener);
        flowerButton = (ImageButton) findViewById(R.id.ivbtn_flower);
        flowerButton.setOnClickListener(flowerListener);
        heartButton = (ImageButton) findViewById(R.id.ivbtn_heart);
        heartButton.setOnClickListener(heartListener);
        anniversaryButton = (ImageButton) findViewById(R.id.ivbtn_love);
        anniversaryButton.setOnClickListener(anniversaryListener);
        textButton = (ImageButton) findViewById(R.id.ivbtn_text);
        textButton.setOnClickListener(textListener);
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tells the caller that no sticker was chosen.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Each category listener follows the same steps. It reloads the grid from categories[n],
     * restores all six icons, then colors its own tab yellow and the other five #EFEFEF. The index
     * n must match this tab's position in the categories array.
     */
    View.OnClickListener balloonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadStickers(categories[0]);
            resetButtonImages();
            balloonTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            cakeTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            flowerTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            heartTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            anniversaryTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            textTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
    };
    View.OnClickListener cakeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadStickers(categories[1]);
            resetButtonImages();
            cakeTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            balloonTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            flowerTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            heartTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            anniversaryTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            textTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
    };
    View.OnClickListener flowerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadStickers(categories[2]);
            resetButtonImages();
            flowerTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            balloonTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            cakeTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            heartTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            anniversaryTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            textTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
    };
    View.OnClickListener heartListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadStickers(categories[3]);
            resetButtonImages();
            heartTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            balloonTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            cakeTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            flowerTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            anniversaryTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            textTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
    };
    View.OnClickListener anniversaryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadStickers(categories[4]);
            resetButtonImages();
            anniversaryTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            balloonTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            cakeTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            flowerTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            heartTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            textTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
    };
    View.OnClickListener nextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The code treats an empty string from the adapter as "nothing picked in the grid".
            String path = adapter.getSelectedPath();
            if (path.equals("")) {
                // With no pick from the adapter and no stored index, there is nothing to return,
                // so the screen closes as cancelled.
                if (selectedIndex == -1) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } else {
                    // Falls back on the stored position in the list of the current category.
                    path = assetPaths.get(selectedIndex);
                }

            }
            // Cleared before finishing because the field is static, and a leftover value would
            // carry into the next time this screen opens.
            selectedIndex = -1;
            Intent i = new Intent();
            i.putExtra("sticker", path);
            setResult(RESULT_OK, i);
            finish();
        }
    };

    View.OnClickListener textListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadStickers(categories[5]);
            resetButtonImages();
            textTab.setBackgroundColor(getResources().getColor(R.color.yellow));
            balloonTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            cakeTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            flowerTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            heartTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
            anniversaryTab.setBackgroundColor(Color.parseColor("#EFEFEF"));
        }
    };
    /**
     * The order fixes which listener loads which folder, from index 0 "balloon" to index 5 "text".
     * The array is declared below the listeners, but it is assigned during construction, so it is
     * already set when any click or onCreate reads it.
     */
    String categories[] = {"balloon", "cake", "flower", "heart", "anniversary", "text"};

    /**
     * Each tab listener calls this before highlighting its own tab, so every button starts from
     * its normal drawable.
     */
    void resetButtonImages() {
        balloonButton.setImageResource(R.drawable.balloon_normal);
        cakeButton.setImageResource(R.drawable.cake_normal);
        flowerButton.setImageResource(R.drawable.flower_normal);
        heartButton.setImageResource(R.drawable.heart_normal);
        anniversaryButton.setImageResource(R.drawable.love_normal);
        textButton.setImageResource(R.drawable.text_normal);
    }

    // The hardware back key is ignored; leaving goes through the back button.
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties both the memory cache and the disk cache of the shared loader, so a later screen
        // reloads its images from their source. The null check covers a destroy that happens
        // without a configured loader.
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
    }
}
