/*
 * Builds the theme list in two passes. loadThemes scans appFolder/Themes for files beginning with
 * themePrefix + "_thumb". ThemeListLoader then appends server entries not found locally, and its
 * onPostExecute binds a new ThemeListAdapter. downloadTheme chains ThemeDownloader twice through
 * the shared downloadStep field, first for the thumbnail and then for the full image, and finally
 * marks the item as local. The static appFolder, themePrefix, themeItems and themeAdapter are
 * shared with the tasks; onCreateView sets themePrefix before posting the first loadThemes.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.ThemeTabActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

/**
 * Lists theme thumbnails, first from the local Themes folder and then from the SOAP service.
 * Downloads a chosen theme as two files and returns the selection to ThemeTabActivity. There is no
 * no-argument constructor, so the context and image loader arrive only through the constructor.
 */
@SuppressLint("ValidFragment")
public class ThemeListFragment extends Fragment {

    /**
     * The context must be a ThemeTabActivity, or the cast throws. Back ends that activity with
     * RESULT_CANCELED.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ThemeTabActivity) context).setResult(Activity.RESULT_CANCELED);
            ((ThemeTabActivity) context).finish();
        }
    };
    /**
     * Static and replaced with a new adapter each time the list is bound; ThemeDownloader checks
     * it for null before use.
     */
    public static ThemeListAdapter themeAdapter;

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    Context context;
    ImageLoader imageLoader;

    private static String appFolder = null;
    /**
     * themeNames holds style names after a "Select Theme" placeholder. loadedFileNames holds base
     * file names, which let the server pass skip themes already on disk.
     */
    ArrayList<String> themeNames,loadedFileNames;
    int themeCount = 0;

    public static ArrayList<ThemeItem> themeItems;

    /**
     * The start of every theme file name; onCreateView sets it to "n".
     */
    static String themePrefix = "";

    /**
     * Step 0 fetches the thumbnail and step 1 the full image. Because the step lives on the
     * fragment and not on the task, each chained ThemeDownloader reads the step its predecessor
     * set.
     */
    int downloadStep = 0;

    @SuppressLint("ValidFragment")
    public ThemeListFragment(Context context,ImageLoader imageLoader) {

        if(context == null){
            Log.d("context", "cNull");
        }

        this.context = context;

        if(context == null){
            Log.d("context", "cNull");
        }

        this.imageLoader = imageLoader;
    }

    private void setupLayoutManager() {
        LinearLayoutManager lm = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        };
        recyclerView.setLayoutManager(lm);
    }



    private void loadThemes(){

        refreshLayout.setRefreshing(true);
        loadedFileNames = new ArrayList<>();
        themeNames = new ArrayList<>();
        themeNames.add("Select Theme");

        themeItems = new ArrayList<>();

        if(appFolder == null || appFolder.equals("")){
            appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) ;
        }

        String tFolderPath = appFolder + "/Themes";

        File tFolder = new File(tFolderPath);

        // Refill the shared index list in steps of 10
        AppState.selectedIndexes.clear();
        // Traced: 0, 10, 20, 30, 40 and 50 are added, each time followed by a step of 10. Then 60
        // is added, and since 60 > 50 the loop breaks, leaving seven entries.
        int count = 0;
        for(int i =0;i<40;i++){
            AppState.selectedIndexes.add(count);
            if(count>50)
                break;
            count = count + 10;
        }

        if(tFolder.exists()){

            String[] fileList = tFolder.list();

            if(fileList != null && fileList.length > 0){

                for(String f:fileList){
                    File jFile = new File(f);
                    String fName = jFile.getName();

                    // Full images such as "n_rose.png" lack "_thumb", so only thumbnails are
                    // listed. For example, "n_thumb_rose_1.png" adds "n_thumb_rose_1" to
                    // loadedFileNames, gives styleName "rose_1.png" and sName "rose", and names
                    // the item "Rose_1.png".
                    if(!fName.equals(".nomedia") && fName.startsWith(themePrefix + "_thumb")){
                        loadedFileNames.add(fName.replace(".png",""));
                        ThemeItem ti = new ThemeItem();
                        String styleName = fName.replace(themePrefix +"_thumb_","");
                        // The part after "_thumb_" must contain an underscore; otherwise indexOf
                        // returns -1 and substring throws.
                        String sName = styleName.substring(0,styleName.indexOf("_"));

                        if(!themeNames.contains(sName)){
                            themeNames.add(sName);
                        }
                        ti.name = styleName.substring(0,1).toUpperCase() + styleName.substring(1);
                        ti.thumbnailPath = "file://" + tFolderPath + "/" + fName;
                        ti.needsDownload = false;
                        themeItems.add(ti);
                        themeCount++;
                    }
                }
            }
        }

        if(AppState.isNetworkAvailable(context)){
            new ThemeListLoader().execute();
        }else{
            refreshLayout.setRefreshing(false);
            Toast.makeText(context, "Please connect to Internet...", Toast.LENGTH_SHORT).show();
            // Offline, only the local items are bound, and the spinner is stopped here because no
            // loader will stop it.
            themeAdapter = new ThemeListAdapter(this,context,themeItems,imageLoader);
            recyclerView.setAdapter(themeAdapter);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_theme_list, container, false);
        initViews(v);
        PreferenceManager.init();

        // Set before the posted loadThemes runs, because both the local filter and the server
        // parsing build names from it.
        themePrefix = "n";

        appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) ;

        if(context == null){
            Log.d("context","mNull");
        }

        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);
        setupLayoutManager();

        // Posting defers the load until the layout is attached, so the spinner actually shows;
        // recyclerView and themePrefix are both set by then.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
                loadThemes();
            }
        });
        return v;
    }

    private void initViews(View v) {

        ImageButton ivBtnBack = (ImageButton) v.findViewById(R.id.ivBtnBack);
        ivBtnBack.setOnClickListener(backListener);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pull-to-refresh reruns the whole two-pass load and rebuilds every list.
                loadThemes();
            }
        });

        int c = context.getResources().getColor(R.color.primary_color);


        // The same color is used for every step of the spinner animation.
        refreshLayout.setColorSchemeColors(c,c,c,c);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * Resetting downloadStep makes every chain start with the thumbnail, even if an earlier chain
     * stopped after step 0. The Themes folder is created first so FileOutputStream can open files
     * inside it.
     */
    public void downloadTheme(String themeName,int position,ArrayList<ThemeItem> items){

        if(AppState.isNetworkAvailable(context)){
            downloadStep = 0;
            if(appFolder == null){
                appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) ;
            }

            File tFolder = new File(appFolder + "/Themes");            //Check if folder is created
            if(!tFolder.exists()){
                tFolder.mkdirs();
            }

            // items is copied by the task, so position indexes that copy.
            new ThemeDownloader(themeName,position,items).execute();

        }else{
            Toast.makeText(context, "Contect Internet for more Themes", Toast.LENGTH_SHORT).show();
        }
    }

    class ThemeListLoader extends AsyncTask{
        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Boolean isFound;
            try{
                // Any exception escaping the fetch becomes false, so onPostExecute always receives
                // a Boolean.
                isFound = fetchThemesFromServer();
            }catch (Exception ex){
                isFound = false;
            }

            return isFound;
        }

        protected void onPostExecute(Object result) {
            boolean isFound = (Boolean) result;
            super.onPostExecute(result);
            refreshLayout.setRefreshing(false);
            if(!isFound){
                Toast.makeText(context, "Please connect to internet for more Themes...", Toast.LENGTH_SHORT).show();
            }
            // Bound whether or not the fetch succeeded, so local themes still show after a server
            // failure.
            themeAdapter = new ThemeListAdapter(ThemeListFragment.this,context,themeItems,imageLoader);
            recyclerView.setAdapter(themeAdapter);
        }
    }

    /**
     * Runs on the loader's background thread and appends to the lists that loadThemes created. It
     * returns false on a failed call, a null response, or any parsing exception, such as a name
     * with no underscore.
     */
    boolean fetchThemesFromServer(){
        String SOAP_ACTION = "ns_songlist/get_videoappsthemeslist";
        String METHOD_NAME = "get_videoappsthemeslist";
        String NAMESPACE = "ns_songlist";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo pi = new PropertyInfo();
        pi.setName("name");
        pi.setValue("anniversary");
        pi.setType(String.class);

        request.addProperty(pi);

        envelope.setOutputSoapObject(request);

        envelope.dotNet = true;

        try {

            HttpTransportSE androidHttpTransport;
            androidHttpTransport = new HttpTransportSE(Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E"));

            androidHttpTransport.call(SOAP_ACTION, envelope);

        }catch (SocketTimeoutException ste){
            return false;
        } catch (IOException | XmlPullParserException e) {
            return false;
        } catch (Exception e){
            return false;
        }
        try{

            SoapObject response = (SoapObject) envelope.getResponse();
            if(response == null){
                return false;
            }
            for(int i = 0;i < response.getPropertyCount();i++){
                String t = response.getProperty(i).toString();
                // Compared in lower case against the local base names. For example, server
                // "n_thumb_rose_1" is skipped when "n_thumb_rose_1.png" exists locally; otherwise
                // it gives styleName "rose_1", the name "Rose_1" and a remote thumbnail URL ending
                // in ".png".
                if(!loadedFileNames.contains(t.toLowerCase())) {
                    loadedFileNames.add(t.toLowerCase());
                    ThemeItem ti = new ThemeItem();
                    String styleName = t.replace(themePrefix + "_thumb_", "");
                    String sName = styleName.substring(0, styleName.indexOf("_"));
                    if (!themeNames.contains(sName)) {
                        themeNames.add(sName);
                    }
                    ti.name = styleName.substring(0, 1).toUpperCase() + styleName.substring(1);
                    ti.thumbnailPath = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + t + ".png";
                    ti.needsDownload = true;
                    themeItems.add(ti);
                    themeCount++;
                }
            }
            return true;
        } catch (SoapFault soapFault) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    class ThemeDownloader extends AsyncTask{

        ProgressDialog progressDialog = null;
        String themeName;
        int position;
        /**
         * A separate list holding the same item objects passed in; the adapter later receives this
         * list.
         */
        ArrayList<ThemeItem> themes = new ArrayList<>();

        public ThemeDownloader(String name,int position,ArrayList<ThemeItem> items){
            // Lower-cased so the file names are lower case. For example, prefix "n" with "Rose"
            // gives "n_thumb_rose.png" at step 0 and "n_rose.png" at step 1.
            themeName = name.toLowerCase();
            this.position = position;
            themes.addAll(items);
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
        protected Object doInBackground(Object[] params) {

            // Step 0 fetches the thumbnail, step 1 the full theme image
            String downloadURL = "", saveFilePath = "";
            switch (downloadStep) {
                case 0:

                    downloadURL = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + themePrefix + "_thumb_" + themeName + ".png";
                    saveFilePath = appFolder + "/Themes/" + themePrefix + "_thumb_" + themeName + ".png";
                    break;
                case 1:
                    downloadURL = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + themePrefix + "_" + themeName + ".png";
                    saveFilePath = appFolder + "/Themes/" + themePrefix + "_" + themeName + ".png";
                    break;
            }

            InputStream input = null;
            OutputStream output = null;
            try {
                // A theme name that would resolve outside the Themes folder is rejected before any
                // download.
                if (!isInsideFolder(new File(appFolder + "/Themes"), new File(saveFilePath))) {
                    return false;
                }
                URL url = new URL(downloadURL);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(saveFilePath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if (fileLength > 0) // -1 when the server sends no length
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    output.write(data, 0, count);
                }

                output.flush();
            } catch (Exception e) {
                // A download cut short leaves no part file to be listed later as a local theme.
                if (output != null) {
                    // Output is non-null only after the file was created, so only a file this task
                    // started is deleted.
                    new File(saveFilePath).delete();
                }
                return false;
            } finally {
                IoUtils.closeSilently(input);
                IoUtils.closeSilently(output);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            Integer progress[] = (Integer[]) values;
            if (progressDialog != null) {
                progressDialog.setProgress(progress[0]);
            }
        }


        /**
         * Each step dismisses its own dialog before the next task opens another. A failure at
         * either step shows a toast and leaves downloadStep as it is; the next downloadTheme call
         * resets it.
         */
        protected void onPostExecute(Object result) {
            boolean isSuccess = (Boolean) result;
            super.onPostExecute(result);
            if (isSuccess) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (downloadStep < 1) {
                    downloadStep++;
                    // Starts step 1 with the same name, position and list, so the later update
                    // targets the same row.
                    new ThemeDownloader(themeName, position, themes).execute();
                } else {
                    downloadStep = 0;
                    String localPath = "file://" + appFolder + "/Themes/" + themePrefix + "_thumb_" + themeName + ".png";
                    // The local thumbnail's file URI is built from the step 0 file name, not from
                    // the full image.
                    localPath = Uri.parse(localPath).toString();

                    themes.get(position).needsDownload = false;
                    themes.get(position).thumbnailPath = localPath;

                    // themes is a separate list from the static themeItems, so entries there with
                    // the same name are marked local too, and rebuilt lists such as a new
                    // adapter's see the change.
                    int c = themeItems.size();
                    for (int i = 0; i < c; i++) {
                        if (themes.get(position).name.equals(themeItems.get(i).name)) {
                            themeItems.get(i).needsDownload = false;
                            themeItems.get(i).thumbnailPath = localPath;
                        }
                    }

                    if (themeAdapter != null) {
                        themeAdapter.setItems(themes);
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void selectTheme(String name){

        // The name is stored as given, and the activity closes with RESULT_OK so its caller can
        // read it from AppState.
        AppState.themeFilePath = name;
       ((ThemeTabActivity) context).setResult(Activity.RESULT_OK);
        ((ThemeTabActivity) context).finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a null path is refilled here; an empty one is handled by the checks in loadThemes.
        if(appFolder == null){

            appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) ;
        }
    }
}
