/*
 * Runs the app's start screen. On creation it styles the window, builds a five-entry floating
 * action menu and loads an interstitial ad. It then sets Decryptor.key from the app's signing
 * certificate, prepares the storage folder and starts a background copy of bundled music and theme
 * assets before filling the view pager. Menu taps are routed by item position to album selection,
 * themes, drafts, the store page or a text share. Each resume clears the shared AppState lists,
 * resets the saved theme, music and frame choices and replays the intro animation; several methods
 * fill the appFolder path lazily on first use, and onResume rebuilds it.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wangjie.androidbucket.utils.ABTextUtil;
import com.wangjie.androidinject.annotation.AILayout;
import com.wangjie.androidinject.annotation.AIView;
import com.wangjie.androidinject.annotation.AIAppCompatActivity;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;
import unnamed.Decryptor;
import unnamed.ErrorLogger;
import unnamed.VideoPagerAdapter;
import unnamed.ScreenWidthSaver;
import unnamed.AppState;
import android.support.v4.content.ContextCompat;
import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.InterstitialAd;

@AILayout(R.layout.firstactivity)
public class firstActivity extends AIAppCompatActivity implements RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener {

    /**
     * Static so it can be reached from outside an instance. It is set to this activity in onCreate
     * before setupViewPager passes it to the pager adapter, and it is also the Toast context for
     * share results.
     */
    static  Context appContext;
    @AIView(R.id.label_list_sample_rfal)
    private RapidFloatingActionLayout rfaLayout;
    @AIView(R.id.label_list_sample_rfab)
    private RapidFloatingActionButton rfaButton;
    /**
     * Built in onCreate from the layout, the button and the label list. The menu callbacks use it
     * to collapse the menu, so it must exist before any of them runs.
     */
    private RapidFloatingActionHelper rfabHelper;
    VideoPagerAdapter pagerAdapter;

    /**
     * Passed unchanged to VideoPagerAdapter as its starting page value.
     */
    int startPage = 1;
    /**
     * Path of the app folder on external storage. It stays null until the first method that needs
     * it fills it in, and onResume rebuilds it each time.
     */
    String appFolder = null;

    ImageLoader imageLoader;
    ViewPager viewPager;

    LinearLayout mainLayout;
    private String videoPath;
    Toolbar toolbar;

    /**
     * Replaced with a fresh instance every time an ad is closed.
     */
    private InterstitialAd interstitialAd;

    /**
     * Attached to the tvGiftApps view in onCreate.
     */
    View.OnClickListener giftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(firstActivity.this, GiftAppsListActivity.class));
        }
    };

    /**
     * Creates the app folder if it is missing. If it already exists, only its top-level .jpg files
     * are deleted; subfolders and other files stay.
     */
    private void createAppFolder() {
        if (appFolder == null)
            appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File f = new File(appFolder);
        if (!f.exists()) {
            f.mkdirs();
        } else if (f.exists()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File f1 : files)
                    if (f1.getName().endsWith(".jpg"))
                        f1.delete();
            }
        }
    }

    private void initImageLoader() {
        // Uses a weak memory cache plus memory and disk caching. Bitmaps are RGB_565 at two bytes
        // per pixel, and every displayed image fades in over 400 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .build())
                .build();
        // Must run before setupViewPager, which hands this loader to the pager adapter.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    private void animateIntro() {

        // Starts the button two FAB sizes below its resting place and the toolbar 56 dp above it.
        // Both slide back to zero after a 300 ms delay, the button over 400 ms with a slight
        // overshoot.
        rfaButton.setTranslationY(getResources().getDimensionPixelOffset(R.dimen.btn_fab_size) * 2);
        toolbar.setTranslationY(-AppState.dpToPx(56));
        toolbar.animate().translationY(0).setDuration(300).setStartDelay(300);
        rfaButton.animate().translationY(0).setInterpolator(new OvershootInterpolator(1.f)).setStartDelay(300).setDuration(400).start();

    }

    /**
     * Copies one file from the assets music folder into pathto under the same name, in 1 KB
     * chunks. If the asset cannot be opened, the error is swallowed and nothing is written.
     */
    private void copyMusicAsset(String assetFile, String pathto) {

        try (InputStream is = getAssets().open("music/" + assetFile)) {
            // An existing target file is never overwritten, so a rerun copies only the missing
            // assets. A copy that fails partway is removed, so the next pass copies it again.
            if (!new File(pathto + "/" + assetFile).exists()) {
                try (OutputStream os = new FileOutputStream(pathto + "/" + assetFile)) {
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    new File(pathto + "/" + assetFile).delete();
                }
            }
        } catch (IOException e) {

        }
    }

    /**
     * Deletes depth first: children go before their directory, and the first failure stops the
     * walk and returns false, leaving the rest on disk. For a folder holding a and b, it deletes
     * a, then b, then the folder, and returns true only if all three succeed. A plain file is
     * simply deleted.
     */
    public static boolean deleteRecursive(File path) {
        boolean ret = true;
        if (path.isDirectory()) {
            for (String aList : path.list()) {
                ret = ret && deleteRecursive(new File(path, aList));

                if (!ret) {
                    return false;
                }
            }
        }
        return ret && path.delete();
    }

    /**
     * Same copy as copyMusicAsset but reading from the assets themes folder. Existing targets are
     * kept, and a failed write removes the partial file.
     */
    private void copyThemeAsset(String assetFile, String pathto) {

        try (InputStream is = getAssets().open("themes/" + assetFile)) {
            if (!new File(pathto + "/" + assetFile).exists()) {
                try (OutputStream os = new FileOutputStream(pathto + "/" + assetFile)) {
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    new File(pathto + "/" + assetFile).delete();
                }
            }
        } catch (IOException e) {

        }
    }

    /**
     * Requests an ad using the unit id from resources. The close listener is attached after
     * loadAd, on the same instance.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.inst_placement));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
        // When the ad is closed, loadInterstitialAd builds a new InterstitialAd and requests again.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
                super.onAdClosed();
            }
        });
    }

    /**
     * Reads the app's signing signatures, MD5-hashes each one and Base64-encodes the digest. Only
     * the last signature's hash is kept, trimmed of the line break that the default Base64 flags
     * append. Any exception is printed and the initial key value is returned; onCreate stores the
     * result in Decryptor.key.
     */
    private String getSignatureHash() {
        String key = "";
        try {
            String packageName = getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            int j = signatures.length;
            String hash = null;
            for (int i = 0; i < j; i++) {
                Signature signature = signatures[i];
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(signature.toByteArray());
                hash = new String(Base64.encode(digest.digest(), 0));
            }
            key = hash.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    private void revealLayout() {

        // Center of the layout in its parent's coordinates; a layout spanning 0..1080 by 0..1920
        // gives (540, 960).
        int centerX = (mainLayout.getLeft() + mainLayout.getRight()) / 2;
        int centerY = (mainLayout.getTop() + mainLayout.getBottom()) / 2;
        // get the final radius for the clipping circle
        int finalRadius = Math.max(mainLayout.getWidth(), mainLayout.getHeight());
        // createCircularReveal exists only from Lollipop on, so this is called only from the
        // listener registered under that version check. The radius is the larger side, 1920 in the
        // example, which covers the corners about 1101 px from the center.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(mainLayout, centerX, centerY, 0, finalRadius);
        circularReveal.setDuration(1000);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        // The view is made visible before the animation starts, so the clip grows from a zero
        // radius over one second.
        mainLayout.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    private void setupPlaceholder() {

    }

    /**
     * Uses imageLoader and appContext, so it must follow initImageLoader and the assignment of
     * appContext in onCreate. The pager opens on its first page.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), startPage, appContext, imageLoader);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Skips the copy when isMusicReady reports the music folder complete. Otherwise it copies
     * every entry listed under assets music into appFolder/music, and copyMusicAsset leaves files
     * already there untouched.
     */
    private void copyMusicAssets() {

        if (!isMusicReady()) {
            if (appFolder == null)
                appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            String pathto = appFolder + "/music";
            String[] assets = null;
            try {
                assets = getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String s : assets) {
                copyMusicAsset(s, pathto);
            }
        }
    }

    /**
     * Works like copyMusicAssets for assets themes into appFolder/Themes. It first makes sure a
     * .nomedia file exists there, so media scanners skip the folder.
     */
    private void copyThemeAssets() {
        if (!isThemesReady()) {
            if (appFolder == null)
                appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            String pathto = appFolder + "/Themes";
            File nomedia = new File(new File(pathto), ".nomedia");
            try {
                if (!nomedia.exists())
                    nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] assets = null;
            try {
                assets = getAssets().list("themes");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String s : assets) {
                copyThemeAsset(s, pathto);
            }
        }
    }

    /**
     * If appFolder/music is missing, creates it with a .nomedia file and reports not ready.
     * Otherwise it counts every entry, .nomedia included, and reports ready only for exactly two.
     */
    private Boolean isMusicReady() {

        if (appFolder == null)
            appFolder = (Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));

        File f = new File(appFolder + "/music");
        if (!f.exists()) {
            f.mkdirs();
            try {
                File nomedia = new File(f, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            int l = f.list().length;
            return (l == 2);
        }
    }

    /**
     * Same as isMusicReady but for appFolder/Themes, except that any non-empty folder counts as
     * ready.
     */
    private Boolean isThemesReady() {

        if (appFolder == null)
            appFolder = Environment.getExternalStorageDirectory().getPath() + "/" +getResources().getString(R.string.app_folder_name);

        File f = new File(appFolder + "/Themes");
        if (!f.exists()) {
            f.mkdirs();
            try {
                File nomedia = new File(f, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            int l = f.list().length;
            return (l > 0);
        }
    }

    /**
     * Runs both asset copies off the main thread, music first and then themes. The result is
     * always null and nothing reads it.
     */
    private class AssetCopyTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Void... params) {

            copyMusicAssets();
            copyThemeAssets();

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Removes the whole QyzxcTmp tree inside the app folder, ignoring whether deleteRecursive
     * succeeded.
     */
    private void clearTmpFolder() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        deleteRecursive(dir);
    }

    /**
     * Deletes the direct files of the temp folder at the external storage root, then the folder
     * itself. A nested folder that still has contents stays, and then so does its parent.
     */
    private void clearTempFolder() {

        File Allfile = new File(Environment.getExternalStorageDirectory()+"/temp");
        if (Allfile.exists()) {
            File[] files = Allfile.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            Allfile.delete();
        }
    }


    /**
     * Deletes only the top-level .jpg and .png files of the app folder; subfolders such as music
     * and Themes are not touched.
     */
    private void clearImages() {
        File Allfile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));
        if (Allfile.exists()) {
            File[] files = Allfile.listFiles();

            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                        f.delete();
                    }
                }
            }

        }

    }




    /**
     * Both menu callbacks end with the same rfabHelper.toggleContent() call.
     */
    @Override

    public void onRFACItemLabelClick(int position, RFACLabelItem item) {
        // Tapping a label only collapses the menu; the actions run from the icon tap.
        rfabHelper.toggleContent();
    }

    /**
     * Stores the path, then shares it as a file URI. Request code 98 is the one onActivityResult
     * checks to show the success toast.
     */
    public void shareVideo(String path) {
        videoPath = path;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri videoUri = Uri.parse("file://" + videoPath);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        startActivityForResult(Intent.createChooser(shareIntent, "Share Video"), 98);

    }

    @Override
    public void onRFACItemIconClick(int position, RFACLabelItem item) {

        // Position values match the wrapper numbers given to the five menu items in onCreate, in
        // the same order.
        if (position == 0) {
            clearTempFolder();
            int[] start_location = new int[2];
            rfaButton.getLocationOnScreen(start_location);
            // The reveal origin is the button's horizontal center at its top edge.
            start_location[0] += rfaButton.getWidth() / 2;
            // Started with createmore set to 1, this opens the album list from the bottom-right
            // corner of the screen instead.
            if (getIntent() != null && getIntent().getIntExtra("createmore", 0) == 1) {
                launchAlbumList();
            } else {
                // overridePendingTransition(0, 0) turns off the default window animation for this
                // launch.
                AlbumListActivity.startWithReveal(start_location, this, 0);
                overridePendingTransition(0, 0);
            }
        }

        // Share is handled apart from the others, so rfabHelper.toggleContent() is not called for position 4.
        // Position 0 still falls into the else branch.
        if (position == 4) {
            // A failure to build or start the chooser is swallowed silently.
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Create your Anniversary Video By - https://play.google.com/store/apps/details?id=" + getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Anniversary Video App");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share Application"));
            } catch (Exception e) {
            }

        } else {
            // Opens the theme list with ifFromDrawer set to true.
            if (position == 1) {
                Intent intent = new Intent(firstActivity.this, GiftThemeListActivity.class);
                intent.putExtra("ifFromDrawer", true);
                startActivity(intent);
            }
            if (position == 2) {
                startActivity(new Intent(firstActivity.this, DraftActivity.class));
            }
            if (position == 3) {
                // Opens this package's store listing through the market scheme.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(i);
            }
            rfabHelper.toggleContent();
        }
    }

    /**
     * Uses the screen's width and height as the origin, which is the bottom-right corner.
     */
    void launchAlbumList() {
        int[] start_location = new int[]{AppState.getScreenWidth(), AppState.getScreenHeight()};
        AlbumListActivity.startWithReveal(start_location, this, 0);
        overridePendingTransition(0, 0);
    }

    /**
     * Public entry point that does the same as launchAlbumList.
     */
    public void openAlbumList() {
        launchAlbumList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only the share started by shareVideo is handled; any other result code just logs.
        if (requestCode == 98) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(appContext, "Share Successfully", Toast.LENGTH_SHORT).show();
            } else {
                Log.i("Share", "Unsccessfully ");
            }
        }

    }

    public void onGlobalMenuHeaderClick(final View v) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The keep-screen-on flag added here is cleared again in onDestroy.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Window window = getWindow();
            // Clearing translucent status and requesting system bar backgrounds lets the yellow
            // status bar color take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.yellow));

            mainLayout = (LinearLayout) findViewById(R.id.main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The listener removes itself on its first call, so the reveal runs once, after
                // the layout has real bounds for its center and radius.
                mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        revealLayout();
                    }
                });
            }


            /*
             * Fab Menu Drawer
             * */
            RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(this);
            rfaContent
                    .setOnRapidFloatingActionContentLabelListListener(this);
            // The order of these items fixes the positions seen by onRFACItemIconClick: Create
            // Video 0, Theme 1, Draft 2, Rate As 3, Share 4.
            List<RFACLabelItem> items = new ArrayList<>();
            items.add(new RFACLabelItem()
                    .setLabel("Create Video")
                    .setResId(R.drawable.video_player)
                    .setWrapper(Integer.valueOf(0)));
            items.add(new RFACLabelItem()
                    .setLabel("Theme")
                    .setResId(R.drawable.paint_palette)
                    .setWrapper(Integer.valueOf(1)));
            items.add(new RFACLabelItem()
                    .setLabel("Draft")
                    .setResId(R.drawable.email)
                    .setWrapper(Integer.valueOf(2)));
            items.add(new RFACLabelItem()
                    .setLabel("Rate As")
                    .setResId(R.drawable.rating)
                    .setWrapper(Integer.valueOf(3)));
            items.add(new RFACLabelItem()
                    .setLabel("Share")
                    .setResId(R.drawable.share_icon)
                    .setWrapper(Integer.valueOf(4)));
            rfaContent
                    .setItems(items)
                    .setIconShadowRadius(ABTextUtil.dip2px(context, 5.0F))
                    .setIconShadowColor(Color.GRAY)
                    .setIconShadowDy(ABTextUtil.dip2px(context, 5.0F));
            rfabHelper = new RapidFloatingActionHelper(
                    context,
                    rfaLayout,
                    rfaButton,
                    rfaContent
            ).build();




            /*
            * Loading Ads
            * */
            loadInterstitialAd();

            // The key is set before setupViewPager builds the pager.
            Decryptor.key = getSignatureHash();
            appContext = this;
            toolbar = (Toolbar) findViewById(R.id.maintoolbar);
            findViewById(R.id.tvGiftApps).setOnClickListener(giftClickListener);
            // When no action bar size is stored, reads the theme's actionBarSize in pixels (-1 if
            // absent) and passes it to ScreenWidthSaver.
            if (PreferenceManager.getActionBarSize() == 0) {
                TypedArray styledAttributes = obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                int mActionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
                ScreenWidthSaver.saveScreenWidth(mActionBarSize);
            }

            /*
             *   Initializing ImageLoader and clearing temporary files, then copying assets in the background
             * */
            (new Runnable() {
                public void run() {
                    // run is called directly on the Runnable, so these steps run in order on the
                    // main thread and only AssetCopyTask works in the background. The folder is
                    // created first, the clears run next, and the asset copy starts only after
                    // them.
                    initImageLoader();
                    setupPlaceholder();
                    createAppFolder();
                    clearImages();
                    clearTmpFolder();
                    clearTempFolder();
                    new AssetCopyTask().execute();

                }
            }).run();
            // Runs after the block above, so imageLoader and appContext are already set.
            setupViewPager();

        } catch (Exception ex) {
            // Any failure during setup is logged and shown as a long toast, and the remaining
            // setup steps are skipped.
            ErrorLogger.log(ex);
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 11)
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            } else {

            }


    }

    @Override
    protected void onResume() {
        super.onResume();

        try {

            // Rebuilt on every resume, overriding any value filled in earlier.
            appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);

            // Resets the index and empties every shared AppState list, so selections from a
            // previous session don't carry into the next video. The size checks only skip lists
            // that are already empty.
            AppState.currentIndex = 0;
            if (AppState.albums.size() > 0) {
                AppState.albums.clear();
            }

            if (AppState.selectedPhotos.size() > 0) {
                AppState.selectedPhotos.clear();
            }

            if (AppState.stickerItems.size() > 0) {
                AppState.stickerItems.clear();
            }

            if (AppState.themeGroups.size() > 0) {
                AppState.themeGroups.clear();
            }

            if (AppState.instagramPhotos.size() > 0) {
                AppState.instagramPhotos.clear();
            }

            if (AppState.fontItems.size() > 0) {
                AppState.fontItems.clear();
            }

            if (AppState.names.size() > 0) {
                AppState.names.clear();
            }

            if (AppState.photoGroups.size() > 0) {
                AppState.photoGroups.clear();
            }

            // Resets the saved theme, music and frame choices to 0 and leaves edit mode.
            PreferenceManager.setSelectedTheme(0);
            PreferenceManager.setSelectedMusic(0);
            PreferenceManager.setSelectedFrame(0);
            PreferenceManager.setEditMode(false);

            // Replays the intro slide each time the screen comes back to the foreground.
            animateIntro();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
