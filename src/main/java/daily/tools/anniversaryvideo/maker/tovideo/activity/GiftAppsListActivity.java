/*
 * Lists suggested apps that are not yet installed on the device. onCreate sets up the image
 * loader, toolbar and list, then starts FetchAppsTask behind a blocking progress dialog when a
 * network is available. The task stores this app's package name in AppConfig and loads
 * comma-separated entries through PackageListLoader in the background. It keeps only the entries
 * whose first field names a package that is missing, then hands them to GiftAppsAdapter on the UI
 * thread. The apps field and AppConfig.appNames are shared between the worker and UI steps.
 */
package daily.tools.anniversaryvideo.maker.tovideo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.AppState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.GiftAppsAdapter;
import unnamed.GlobalMenuAdapter.MenuItem;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.PackageListLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GiftAppsListActivity extends Activity {
    // region fields
    ImageLoader imageLoader;
    CustomTextView titleView;
    ImageButton backButton;
    ImageButton nextButton;
    Context context;

    RecyclerView recyclerView;
    GiftAppsAdapter adapter;
    /**
     * Rebuilt by fetchApps on a worker thread and read by showApps on the UI thread after the task
     * finishes.
     */
    ArrayList<MenuItem> apps;

    /**
     * Created only when a network is available, so it can still be null when the task ends or when
     * onCreate takes the offline branch.
     */
    ProgressDialog progressDialog;
    // endregion

    // region title and back button


    private void initToolbar() {

        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        titleView.setText("Apps Suggestion");

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setVisibility(View.GONE);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    // endregion
    // region fetch apps and install
    private boolean isPackageInstalled(String packagename) {
        try {
            // getPackageInfo throws when the package is not installed. Any exception is treated as
            // not installed.
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    public class FetchAppsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            try {
                AppConfig.appPackageName = context.getPackageName();
            } catch (Exception ex) {
                // Used only if reading the package name throws.
                AppConfig.appPackageName = "com.anniversaryvideo.maker";
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            return fetchApps(params);
        }

        protected void onPostExecute(Boolean success) {
            showApps(success);
        }

        public Boolean fetchApps(Void... params) {

            // Runs off the UI thread, so a network fetch inside PackageListLoader does not block
            // the screen.
            AppConfig.appNames = new PackageListLoader().fetchPackageNames();
            // The list is created before the null check, so it is always a fresh, empty list at
            // the start of each fetch.
            apps = new ArrayList<MenuItem>();

            if (AppConfig.appNames == null) {

                return false;
            }

            for (int i = 0; i < AppConfig.appNames.length; i++) {
                // An entry such as "pkg.one,App One" splits into the package "pkg.one" and the
                // label "App One". An entry without a comma makes data[1] throw.
                String[] data = AppConfig.appNames[i].split(",");
                if (!isPackageInstalled(data[0])) {
                    // i is the entry's index in appNames, so positions are kept even when
                    // installed entries are skipped. If entry 1 is installed, entry 2 still
                    // carries 2.
                    apps.add(new MenuItem(data[1], data[0], i));
                }
            }

            return true;
        }

        protected void showApps(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On failure the dialog is dismissed and the list is left empty.
            if (!success) {
                return;
            }
            // An empty result leaves the adapter's current items in place.
            if (apps.size() > 0) {
                adapter.setItems(apps);
            }

        }


    }
    // endregion

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out an extra 300 pixels of rows beyond the visible area, so they are ready
                // before they scroll into view.
                return 300;
            }
        });
        // The adapter takes imageLoader, so onCreate must call initImageLoader before
        // initRecyclerView.
        adapter = new GiftAppsAdapter(this.context, imageLoader);
        recyclerView.setAdapter(adapter);
    }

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

    // region more apps activity startup
    @Override
    public void onBackPressed() {
        // finish() lets the framework run onDestroy once, which stops the image loader and
        // clears the screen-on flag.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_giftapps_list);
        context = this;
        initImageLoader();
        initToolbar();
        initRecyclerView();
        if (AppState.isNetworkAvailable(context)) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new FetchAppsTask().execute();
        } else {
            // On a fresh create the dialog is still null here, so this branch only shows the
            // toast.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The loader is stopped and its memory cache cleared, but it is not nulled, unlike in
        // DisplayAlbumActivity.
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
        }
    }

    // endregion
}
