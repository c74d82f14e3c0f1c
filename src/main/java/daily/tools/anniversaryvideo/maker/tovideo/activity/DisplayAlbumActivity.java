/*
 * Shows one album's photos in a ViewPager and, on Next, turns every selected item from the shared
 * AppState lists into PhotoInfo records. Control runs from the Next click to BuildItemsTask, which
 * clears the image database on the UI thread and builds the records in the background. It then
 * goes to onItemsLoaded, on to SortImagesTask when anything was selected, and finally opens
 * SelectImageActivity. The canStart flag and the progressDialog field are shared by these steps,
 * so only one build starts per selection and the dialog is dismissed at whichever end is reached.
 * Back takes a separate path: it recounts the bucket's selected photos and finishes with
 * RESULT_OK.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.TypefaceTextView;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import unnamed.ImageDbHelper;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import android.support.v4.content.ContextCompat;
import unnamed.PhotoInfo;
import unnamed.ThemeListPagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows the album pages for one bucket. Next copies every selected item into the image database
 * and AppState.selectedPhotos, sorts them by pos and then opens SelectImageActivity.
 */
@SuppressWarnings({
        "rawtypes", "unchecked"
})
public class DisplayAlbumActivity extends AppCompatActivity {
    // region fields
    ImageLoader imageLoader;
    ImageButton nextButton;
    ImageButton backButton;
    LinearLayout parentView;
    // Static so updateTitle can be called without an instance. It holds the view of the most
    // recently created instance, so calling updateTitle before any onCreate throws a
    // NullPointerException.
    static TypefaceTextView titleView;
    ThemeListPagerAdapter adapter;
    ViewPager viewPager;
    // endregion
    // region data

    int mode = 1;
    // Used as the index passed to AppState.albums.get. It comes from the "bucketid" extra and
    // defaults to 0.
    int bucketId;
    // Read from the "instaidx" extra and forwarded unchanged to SelectImageActivity.
    int instaIndex = 0;

    // This stops a second tap on Next from starting another BuildItemsTask. Only an empty
    // selection sets it back to true, so Next can be tapped again after choosing.
    Boolean canStart = true;
    // A new dialog is made for each accepted Next tap. It is dismissed in onItemsLoaded when
    // nothing is selected, or in openSelectImage after sorting.
    ProgressDialog progressDialog = null;
    // Assigned in onCreate. The click listeners and tasks use it, so they must not run before
    // onCreate.
    Context context;

    // endregion
    // region title & buttons
    public static void updateTitle() {
        // Reads the shared AppState.currentIndex, so a value of 3 shows "Photos (3)".
        titleView.setText("Photos (" + AppState.currentIndex + ")");
    }

    // Must run after setContentView, or every findViewById here returns null.
    private void initViews() {
        titleView = (TypefaceTextView) findViewById(R.id.toolbar_title);
        // titleView has to be assigned before this call because updateTitle reads it.
        updateTitle();

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveAndFinish();
        }
    };
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (canStart) {
                // The dialog is not cancelable, so the screen stays blocked until onItemsLoaded or
                // openSelectImage dismisses it.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Preparing...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                new BuildItemsTask().execute();
                // Click handlers run on the UI thread, so a second click cannot be handled between
                // execute and this assignment.
                canStart = false;
            }

        }
    };

    // endregion
    // region save & close
    private void saveAndFinish() {
        // An album state of 0 is moved to 1 the first time the screen closes. Any other value is
        // left as it is.
        if (PreferenceManager.getAlbumState() == 0) {
            PreferenceManager.setAlbumState(1);
        }
        // Counts the photos whose selectionNumber is 0 or more. For selection numbers -1, 0 and 2
        // this gives photoCount 2.
        int imageCount = 0;
        int count = AppState.albums.get(bucketId).photos.size();
        for (int i = 0; i < count; i++) {
            if (AppState.albums.get(bucketId).photos.get(i).selectionNumber >= 0) {
                imageCount++;
            }
        }
        AppState.albums.get(bucketId).photoCount = imageCount;

        // The loader is null after onDestroy, so it is checked before use.
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
            // Nulling the loader makes onResume build a new configuration if the activity is shown
            // again.
            imageLoader = null;
        }
    }
    // endregion


    // region startup
    @Override
    protected void onResume() {
        super.onResume();
        // The lookup throws when bucketId is no longer in albums, for example after
        // onItemsLoaded has cleared the list. In that case the user is sent back to
        // AlbumListActivity.
        try {
            String name = AppState.albums.get(bucketId).name;
            // On the first resume after onCreate the loader is already set, so this only
            // reinitialises it after onDestroy has nulled it.
            if (imageLoader == null) {
                initImageLoader();
            }
        } catch (Exception ex) {
            Intent intent = new Intent(context, AlbumListActivity.class);
            // CLEAR_TOP removes any activities above an existing AlbumListActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display_album);

        // region status bar
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.yellow));
        // endregion

        context = this;

        final Intent intent = getIntent();
        bucketId = intent.getIntExtra("bucketid", 0);
        instaIndex = intent.getIntExtra("instaidx", 0);

        parentView = (LinearLayout) findViewById(R.id.llParentView);
        // The slide-in is set up before the views are filled, which is safe because it only moves
        // the parent layout.
        slideInParent();

        initViews();
        initImageLoader();
        setupViewPager();
    }

    private void slideInParent()

    {
        // The layout starts one screen width to the left and moves to 0 over 300 ms, after a 300
        // ms delay.
        parentView.setTranslationX(-AppState.getScreenWidth());
        parentView.animate().translationX(0).setDuration(300).setStartDelay(300);
    }

    // endregion
    // region adapters
    private void initImageLoader() {

        // WeakMemoryCache lets the garbage collector reclaim cached bitmaps. RGB_565 stores 2
        // bytes per pixel instead of 4 for ARGB_8888.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)

                                .displayer(new FadeInBitmapDisplayer(400))
                                .build()).build();

        // ImageLoader.getInstance returns the process-wide singleton, which the other activities
        // in this package configure the same way.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter receives imageLoader and bucketId, so onCreate must call initImageLoader
        // before setupViewPager.
        adapter = new ThemeListPagerAdapter(
                getSupportFragmentManager(),
                mode,
                this,
                imageLoader,
                bucketId);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    // endregion

    // region next Button : Background Tasks

    class BuildItemsTask extends AsyncTask<Void, Integer, String> {

        /**
         * Created in onPreExecute on the UI thread, written in doInBackground on a worker thread,
         * and closed in onItemsLoaded.
         */
        ImageDbHelper database = null;

        @Override
        protected String doInBackground(Void... params) {
            return buildItems(params);
        }

        @Override
        protected void onPreExecute() {
            try {
                database = new ImageDbHelper(context);
                // Clearing the tables first makes the database hold only the items written by this
                // run.
                database.clearTables();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread, so onItemsLoaded can touch the dialog, the toast and the lists
         * directly.
         */
        protected void onPostExecute(String newSize) {
            onItemsLoaded(newSize);
        }

        /**
         * Collects the selected items (position >= 0) from four sources, in this order: albums,
         * theme groups, Instagram photos, fonts. Each item takes the persistent image counter
         * as its imageIndex and bumps the counter. With the counter at 5 and three items, they
         * get 5, 6 and 7, and the counter ends at 8.
         */
        protected String buildItems(Void... params) {

            // The catch ends all loops early. Items added before it stay in the database and in
            // selectedPhotos.
            try {
                int count = AppState.albums.size();
                for (int m = 0; m < count; m++) {
                    int count2 = AppState.albums.get(m).photos.size();
                    for (int p = 0; p < count2; p++) {
                        int pos = AppState.albums.get(m).photos.get(p).selectionNumber;
                        if (pos >= 0) {
                            PhotoInfo temp = new PhotoInfo();
                            temp.imageIndex = PreferenceManager.getImageCounter();
                            PreferenceManager.setImageCounter(temp.imageIndex + 1);
                            temp.imageId = AppState.albums.get(m).photos.get(p).imageId;
                            temp.path = AppState.albums.get(m).photos.get(p).uri.toString();
                            temp.cropIndex = -1;
                            // fromWeb is false for albums and fonts and true for theme groups and
                            // Instagram photos.
                            temp.fromWeb = false;
                            temp.position = pos;
                            temp.isFile = false;
                            database.insertImage(temp);
                            AppState.selectedPhotos.add(temp);
                        }
                    }
                }
                count = AppState.themeGroups.size();
                for (int m = 0; m < count; m++) {
                    int count2 = AppState.themeGroups.get(m).items.size();
                    for (int p = 0; p < count2; p++) {
                        int pos = AppState.themeGroups.get(m).items.get(p).position;
                        if (pos >= 0) {
                            PhotoInfo temp = new PhotoInfo();
                            temp.imageIndex = PreferenceManager.getImageCounter();
                            PreferenceManager.setImageCounter(temp.imageIndex + 1);
                            temp.imageId = -1;
                            temp.path = AppState.themeGroups.get(m).items.get(p).uri.toString();
                            temp.cropIndex = -1;
                            temp.fromWeb = true;
                            temp.position = pos;
                            temp.isFile = false;
                            database.insertImage(temp);
                            AppState.selectedPhotos.add(temp);
                            // Theme and video positions are reset here so they are not collected
                            // again. Albums and fonts are cleared later, in onItemsLoaded.
                            AppState.themeGroups.get(m).items.get(p).position = -1;
                            // The group's status is set to 0 whenever any one of its items is
                            // collected.
                            AppState.themeGroups.get(m).status = 0;
                        }
                    }
                }
                count = AppState.instagramPhotos.size();
                for (int p = 0; p < count; p++) {
                    int pos = AppState.instagramPhotos.get(p).selectionNumber;
                    if (pos >= 0) {
                        PhotoInfo temp = new PhotoInfo();
                        temp.imageIndex = PreferenceManager.getImageCounter();
                        PreferenceManager.setImageCounter(temp.imageIndex + 1);
                        temp.imageId = -1;
                        temp.path = AppState.instagramPhotos.get(p).imageUrl;
                        temp.cropIndex = -1;
                        temp.fromWeb = true;
                        temp.position = pos;
                        temp.isFile = false;
                        // The Instagram selection is cleared as soon as the photo is taken, so a
                        // later run will not collect it again.
                        AppState.instagramPhotos.get(p).selectionNumber = -1;
                        database.insertImage(temp);
                        AppState.selectedPhotos.add(temp);
                    }
                }
                count = AppState.fontItems.size();
                for (int p = 0; p < count; p++) {
                    int pos = AppState.fontItems.get(p).position;
                    if (pos >= 0) {
                        PhotoInfo temp = new PhotoInfo();
                        temp.imageIndex = PreferenceManager.getImageCounter();
                        PreferenceManager.setImageCounter(temp.imageIndex + 1);
                        temp.imageId = -1;
                        temp.path = AppState.fontItems.get(p).path;
                        temp.cropIndex = -1;
                        temp.fromWeb = false;
                        temp.position = pos;
                        database.insertImage(temp);
                        temp.isFile = true;
                        AppState.selectedPhotos.add(temp);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            // The result is always null. onItemsLoaded checks AppState.selectedPhotos instead, and
            // neither caller reads newSize.
            return null;
        }

        protected void onItemsLoaded(String newSize) {
            if (AppState.selectedPhotos.size() > 0) {
                // Once albums is cleared, the bucketId lookup in onResume fails, so coming back to
                // this screen sends the user to AlbumListActivity.
                if (AppState.albums.size() > 0) AppState.albums.clear();
                if (AppState.fontItems.size() > 0) AppState.fontItems.clear();
                if (AppState.names.size() > 0) AppState.names.clear();
                if (AppState.photoGroups.size() > 0) AppState.photoGroups.clear();
                if (database != null) {
                    database.close();
                }
                // The database is closed before sorting because the sort only reorders the
                // in-memory selectedPhotos list.
                new SortImagesTask().execute();
            } else {
                if (database != null) {
                    database.close();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                // Re-enables Next so a new attempt can start after the user selects something.
                canStart = true;
            }
        }
    }
// endregion

    // region sort images

    class SortImagesTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            return sortItems(params);
        }

        protected void onPostExecute(String newSize) {
            openSelectImage(newSize);
        }

        protected String sortItems(Void... params) {
            // Sorts ascending by pos. Collections.sort is stable, so items with equal pos keep
            // build order: albums, themes, Instagram photos, fonts.
            Collections.sort(AppState.selectedPhotos, new Comparator<PhotoInfo>() {
                public int compare(PhotoInfo photo1, PhotoInfo photo2) {
                    // Compares positions without subtracting them. For positions 2 and 0 it
                    // returns 1, so the item at 0 sorts first.
                    return Integer.valueOf(photo1.getPosition()).compareTo(photo2.getPosition());
                }
            });
            return null;

        }

        protected void openSelectImage(String newSize) {
            super.onPostExecute(newSize);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(DisplayAlbumActivity.this, SelectImageActivity.class);
            intent.putExtra("instaidx", instaIndex);
            // CLEAR_TOP removes any activities above an existing SelectImageActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

        }
    }

}
