/*
 * Shows a three-tab theme picker. onCreate takes a category word from the launching message and,
 * when online, fetches that category's theme names through a SOAP call on a background task before
 * building the pager. Each name becomes a ThemeItem in the static themeList, pointing at a local
 * PNG in the app folder's Themes directory when one exists there and at a server URL otherwise.
 * Fragments read themeList and selectedThemeIndex directly, call setSelectedTitle, and call
 * downloadTheme. downloadTheme fetches a theme's files in two chained steps, then sends a local
 * broadcast chosen by the name's first letter so the matching fragment can update that row.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.AlbumListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.IoUtils;
import android.support.v4.content.LocalBroadcastManager;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class ThemeListActivity extends AppCompatActivity {
    CustomTextView headerText, firstTab, secondTab, thirdTab;
    ImageButton backButton, nextButton;
    View firstUnderline, secondUnderline, thirdUnderline;
    ViewPager viewPager;
    AlbumPagerAdapter pagerAdapter;
    Context context;
    String category;
    ProgressDialog progressDialog;
    /**
     * Static, so the tab fragments can read it without a reference to this activity. onCreate
     * replaces it with an empty list only when online; offline it keeps its earlier value, which
     * may be null.
     */
    public static ArrayList<ThemeItem> themeList;
    /**
     * -1 means no theme is chosen. setSelectedTitle hides the next button while it holds that
     * value, and ThemesFragment resets it to -1 whenever it builds its view.
     */
    public static int selectedThemeIndex = -1;
    ImageLoader imageLoader;
    Toolbar toolbar;
    /**
     * Passed to the pager adapter; it matches the three tab labels and underlines handled below.
     */
    int tabCount = 3;
    /**
     * Shared by every DownloadThemeTask of this activity: 0 fetches the named file, 1 fetches the
     * same name with the thumb_ prefix removed. It lives on the activity because each step runs in
     * a new task. downloadTheme resets it to 0 before each new download.
     */
    int downloadStep=0;

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Each tab listener first clears all three tabs, then highlights its own and moves the pager,
     * so only one tab stays highlighted.
     */
    View.OnClickListener firstTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTabColors();
            firstTab.setTextColor(getResources().getColor(R.color.primary_color));
            firstUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the on-screen horizontal centre and top of the next button to
            // AlbumListActivity.launch. Example: a button at x 600 with width 96 gives 648.
            int[] loc = new int[2];
            nextButton.getLocationOnScreen(loc);
            loc[0] += nextButton.getWidth() / 2;
            AlbumListActivity.launch(loc, ThemeListActivity.this, 98, 11);
            // Replaces the default activity transition with none.
            ThemeListActivity.this.overridePendingTransition(0, 0);
        }
    };

    View.OnClickListener secondTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTabColors();
            secondTab.setTextColor(getResources().getColor(R.color.primary_color));
            secondUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(1);
        }
    };

    View.OnClickListener thirdTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetTabColors();
            thirdTab.setTextColor(getResources().getColor(R.color.primary_color));
            thirdUnderline.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(2);
        }
    };

    /**
     * Puts all tabs back to black text with hidden underlines; callers then highlight one.
     */
    private void resetTabColors() {
        firstTab.setTextColor(Color.BLACK);
        firstUnderline.setVisibility(View.INVISIBLE);
        secondTab.setTextColor(Color.BLACK);
        secondUnderline.setVisibility(View.INVISIBLE);
        thirdTab.setTextColor(Color.BLACK);
        thirdUnderline.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run before setupViewPager, which reads the tab and underline views set here.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);
        headerText = (CustomTextView) findViewById(R.id.tvHeader);
        headerText.setText("Themes");

        firstTab = (CustomTextView) findViewById(R.id.tvTabFirst);
        firstTab.setOnClickListener(firstTabListener);

        secondTab = (CustomTextView) findViewById(R.id.tvTabSecond);
        secondTab.setOnClickListener(secondTabListener);

        thirdTab = (CustomTextView) findViewById(R.id.tvTabThird);
        thirdTab.setOnClickListener(thirdTabListener);

        firstUnderline = findViewById(R.id.vFirstUnderline);
        secondUnderline = findViewById(R.id.vSecondUnderline);
        thirdUnderline = findViewById(R.id.vThirdUnderline);
    }

    /**
     * Builds the adapter with the loader from initImageLoader and opens on the first tab. It runs
     * once per onCreate: after the fetch ends, or at once when offline. Either way the fragments
     * see themeList in its final state.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(), tabCount, context,imageLoader);
        viewPager.setAdapter(pagerAdapter);
        resetTabColors();
        viewPager.setCurrentItem(0);

        firstTab.setTextColor(getResources().getColor(R.color.primary_color));
        firstUnderline.setVisibility(View.VISIBLE);

        // Keeps the tab highlight in step with swipes and asks the adapter to refresh on each page
        // change.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                resetTabColors();
                if (position == 0) {
                    firstTab.setTextColor(getResources().getColor(R.color.primary_color));
                    firstUnderline.setVisibility(View.VISIBLE);
                    pagerAdapter.notifyDataSetChanged();
                } else if (position == 1) {
                    secondTab.setTextColor(getResources().getColor(R.color.primary_color));
                    secondUnderline.setVisibility(View.VISIBLE);
                    pagerAdapter.notifyDataSetChanged();
                } else if (position == 2) {
                    thirdTab.setTextColor(getResources().getColor(R.color.primary_color));
                    thirdUnderline.setVisibility(View.VISIBLE);
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int value) {
            }
        });
    }

    private void initImageLoader() {
        // The weak-reference memory cache lets bitmaps be dropped under memory pressure, and
        // images fade in over 400 ms.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build())
                .build();
        // ImageLoader is a process-wide singleton, so this configures the same instance the
        // fragments reach through getInstance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Compares canonical paths, which resolves .. segments and symbolic links. A trailing
     * separator is added to the folder path so a sibling folder with a longer name does not match.
     * Example: folder /s/App/Themes holds /s/App/Themes/rose.png, but not /s/App/Themes2/rose.png
     * or /s/App/Themes/../x.png. getCanonicalPath can throw IOException, which the callers catch.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Stores the title in AppState.previousName and shows the next button only once a theme index
     * is set. ThemesFragment calls this right after resetting the index to -1.
     */
    public void setSelectedTitle(String title) {
        AppState.previousName=title;
        if(selectedThemeIndex==-1) nextButton.setVisibility(View.GONE);
        else nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the step counter so every new download starts with the first file. Offline, only a
     * toast is shown and no task runs.
     */
    public void downloadTheme(String themeName, int pos)
    {   if (AppState.isNetworkAvailable(context)) {
            downloadStep=0;
        new DownloadThemeTask(themeName,pos).execute();
        }
        else {
        Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen lives; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_gifttheme_list);
        context = this;

        // The loader must exist before setupViewPager hands it to the adapter.
        if (imageLoader == null) initImageLoader();
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        initViews();

        // the second to last word of the message is the theme category
        boolean callFromHome = (getIntent() != null) & (getIntent().getExtras() != null);
        if (callFromHome) {
            String message = getIntent().getStringExtra("message");
            // Collapsing runs of whitespace first keeps empty words out of the split, so the index
            // counts real words. Example: "Make  video with birthday themes" splits into five
            // words and cats[3] gives "birthday". A message of fewer than two words has no such
            // index and throws.
            message = message.replaceAll("\\s+", " ");
            String cats[] = message.split(" ");
            category = cats[cats.length - 2].toLowerCase();
            AppState.currentName = message;
        } else {
            // The double space here makes split yield one empty word near the front. The second to
            // last word is still "anniversary".
            String message="Create  story with anniversary themes";
            String cats[] = message.split(" ");
            category = cats[cats.length - 2].toLowerCase();
            AppState.currentName = message;
        }

        if (AppState.isNetworkAvailable(context)) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // A new empty list is set before the task starts, so entries from an earlier fetch are
            // dropped.
            themeList = new ArrayList<ThemeItem>();
            // The pager is built only after this task ends, in onThemeListFetched.
            new FetchThemeListTask().execute();
        } else {
            setupViewPager();
            Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the SOAP service for the theme names of category and turns each into a ThemeItem in
     * themeList. It returns true only when the whole response was read.
     */
    class FetchThemeListTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        protected Boolean doInBackground(Void... params) {
            SoapObject request = new SoapObject(
                    "ns_songlist",
                    "get_themelist_bythemename");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            PropertyInfo pi2 = new PropertyInfo();
            pi2.setName("name");
            // category, the word taken from the launching message, is the only request parameter.
            pi2.setValue(category);
            pi2.setType(String.class);
            request.addProperty(pi2);

            envelope.setOutputSoapObject(request);
            // The dotNet flag makes ksoap2 encode the request in the form a .NET service expects.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            // The endpoint comes from Decryptor.decrypt at run time.
            String url = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E");
            Boolean success = false;
            try {
                HttpTransportSE aht = new HttpTransportSE(url);
                aht.call("ns_songlist/get_themelist_bythemename", envelope);
                try {
                    final SoapObject response = (SoapObject) envelope.getResponse();
                    // A null response counts as failure and leaves themeList empty.
                    if (response == null)
                        return false;

                    // themes already on disk are used locally, the rest point to the server
                    for (int i = 0; i < response.getPropertyCount(); i++) {
                        String name = response.getProperty(i).toString();
                        ThemeItem item = new ThemeItem();
                        item.name=name;
                        // Both paths are rebuilt for each name. The isInsideFolder check keeps a
                        // name holding path segments from resolving to a file outside the Themes
                        // folder.
                        File themesFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/Themes");
                        File localFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/Themes/" + name + ".png");
                        if (localFile.exists() && isInsideFolder(themesFolder, localFile)) {
                            item.thumbnailPath=localFile.getAbsolutePath();
                            item.needsDownload=false;
                        } else {
                            // A remote thumbnail is the base URL from Decryptor.decrypt plus
                            // name.png. needsDownload tells the fragments this row has no local
                            // file yet.
                            item.thumbnailPath= Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007BCAF9699DA8E344050D3220E08A5AA911") + name + ".png";
                            item.needsDownload=true;
                        }
                        themeList.add(item) ;
                    }
                    // Set only after every property is processed. On an exception, the items added
                    // so far stay in themeList and the result is false.
                    success = true;
                } catch (SoapFault sf) {
                    success = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                }
            } catch (SocketTimeoutException e) {
                success = false;
            } catch (IOException | XmlPullParserException e) {
                success = false;
            }
            return success;
        }

        /**
         * Runs on the main thread. It closes the loading dialog and shows a toast on failure; in
         * both cases it builds the pager, so the tabs show whatever themeList holds.
         */
        protected void onThemeListFetched(Boolean result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            if (result) {
            } else {
                Toast.makeText(context, "Error in Downloading File...", Toast.LENGTH_SHORT).show();
            }
            setupViewPager();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onThemeListFetched(result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Stops pending loads and frees cached bitmaps held by the shared singleton loader, which
        // outlives this activity.
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.clearMemoryCache();
            imageLoader = null;
        }
    }

    /**
     * Downloads one file of a theme into the Themes folder and shows percent progress. On success
     * at step 0 it starts a second task for step 1; after step 1 it broadcasts the new local path.
     */
    class DownloadThemeTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Shadows the activity's dialog, so each step's task shows and dismisses its own.
         */
        ProgressDialog progressDialog = null;
        String themeName;
        int position;

        public DownloadThemeTask(String themeName1,int pos) {
            // Lowercased, so the URL, the local file name and the prefix check in
            // onDownloadFinished all use the lowercase form.
            themeName = themeName1.toLowerCase();
            position=pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading Themes..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = "", fileName = null;
            String localPath = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_folder_name)+"/Themes";
            // step 0 fetches the given file, step 1 the same name without the "thumb_" prefix
            switch (downloadStep) {
                case 0:
                    // The folder and its .nomedia file are made only when the folder is missing.
                    // .nomedia keeps Android's media scanner from listing the theme images in
                    // galleries. A failure to create the marker is ignored.
                    File fpath = new File(localPath);
                    if (!fpath.exists()) {
                        fpath.mkdirs();
                        try {
                            File noMedia = new File(localPath, ".nomedia");
                            noMedia.createNewFile();
                        } catch (IOException e) {
                        }
                    }
                    url = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007BCAF9699DA8E344050D3220E08A5AA911") + themeName + ".png";
                    fileName = localPath + "/" + themeName + ".png";
                    break;
                case 1:
                    // Example: themeName thumb_rose fetches rose.png and saves it as
                    // Themes/rose.png. A name without the prefix fetches the same file as step 0.
                    url = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007BCAF9699DA8E344050D3220E08A5AA911") + themeName.replace("thumb_","") + ".png";
                    fileName = localPath + "/" + themeName.replace("thumb_","") + ".png";
                    break;
            }
            InputStream input = null;
            OutputStream output = null;
            try {
                // Nothing is written when the target file resolves outside the Themes folder.
                if (!isInsideFolder(new File(localPath), new File(fileName))) {
                    return false;
                }
                URL connectURL = new URL(url);
                URLConnection conexion = connectURL.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                input = new BufferedInputStream(conexion.getInputStream());
                output = new FileOutputStream(fileName);

                // Copies in 1 KB chunks; count is how many bytes each read filled, which can be
                // fewer than 1024.
                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Example: 256000 of 512000 bytes gives 50. total is a long, so total * 100
                    // cannot overflow even for files past about 21 MB.
                    if (lenghtOfFile > 0) // -1 when the server sends no length
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();
                // Returning inside try still runs finally, which closes both streams.
                return true;
            } catch (Exception e) {
                // A download cut short leaves no part file that a later fetch would take as local.
                if (output != null)
                    new File(fileName).delete();
            } finally {
                // Both streams are closed on every path, success or failure.
                IoUtils.closeSilently(input);
                IoUtils.closeSilently(output);
            }
            return false;
        }

        /**
         * Each outcome dismisses this step's dialog. Failure at either step ends the chain with a
         * toast and leaves downloadStep where it was until the next downloadTheme call.
         */
        protected void onDownloadFinished(Boolean isFileDownloaded) {
            super.onPostExecute(isFileDownloaded);
            if (isFileDownloaded) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                // Success at step 0 chains step 1 in a new task, since an AsyncTask can execute
                // only once. The same name and position are passed on.
                if(downloadStep<1) {
                    downloadStep++;
                    new DownloadThemeTask(themeName, position).execute();
                }
                else
                {   downloadStep=0;
                    Intent intent=null;
                    // Picks the action by the theme name's first letter: p, l or any other.
                    // ThemesFragment listens on lrefreshadapter.
                    if(themeName.startsWith("p"))
                        intent = new Intent("prefreshadapter");
                    else if(themeName.startsWith("l"))
                        intent = new Intent("lrefreshadapter");
                    else
                        intent = new Intent("nrefreshadapter");

                    // pos is the position given to downloadTheme, and themeurl is the local path
                    // of the step 0 file; receivers use both to update that row.
                    intent.putExtra("pos",position);
                    intent.putExtra("themeurl",Environment.getExternalStorageDirectory().getPath()+"/"+getResources().getString(R.string.app_folder_name)+"/Themes/"+themeName+".png");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs on the main thread through onProgressUpdate, with the percent published by
         * doInBackground.
         */
        protected void updateProgress(Integer... progress) {
            if (progressDialog != null) {
                progressDialog.setProgress(progress[0]);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }
    }
}
