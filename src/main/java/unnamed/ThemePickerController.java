/*
 * Builds a horizontal strip of theme cards for the video editor and lets the user pick or download
 * themes. createView sets the shared file-name prefix and folder path, sets up the image loader
 * and calls loadThemes. loadThemes lists the thumbnail files already in the app's Themes folder;
 * when online it runs FetchThemesTask to append remote theme names from a SOAP service before the
 * adapter is built, and offline it builds the adapter from local themes alone. Tapping a card that
 * still needs a download starts DownloadThemeTask, which fetches the thumbnail and then the full
 * image as two chained tasks sharing downloadStage, then marks the item as local. Selecting or
 * deselecting a card writes AppState and asks the VideoMakerActivity to refresh its pager.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltefen.maker.VideoMakerActivity;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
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
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.utils.IoUtils;

public class ThemePickerController
{
    /**
     * Static, so DownloadThemeTask can push updated items to whichever adapter the last load
     * created.
     */
    public static ThemeAdapter themeAdapter;
    /**
     * Static list of every theme item, local and remote, rebuilt by each loadThemes call and
     * appended to by the fetch task.
     */
    public static ArrayList<ThemeItem> themes;
    private static String appFolderPath = null;
    /**
     * Set to "n" by createView; every theme file name starts with this prefix, as in
     * "n_thumb_<name>.png" for a thumbnail and "n_<name>.png" for the full image.
     */
    static String themePrefix = "";
    ArrayList<String> categories;  //filter-categories
    RecyclerView recyclerView;
    /**
     * Lower-case names without ".png" (such as "n_thumb_love_red"), used so remote names already
     * present locally or earlier in the response are skipped.
     */
    ArrayList<String> loadedNames; //contains names of themes loaded - locally
    ImageLoader imageLoader;
    int itemCount = 0;
    /**
     * 0 while the thumbnail is downloading and 1 while the full image is; reset to 0 by
     * downloadTheme and after the second stage succeeds.
     */
    int downloadStage = 0;
    Context context;
    Activity activity;
    LayoutInflater inflater;

    public ThemePickerController(Context context, Activity activity)
    {
        this.context = context;
        this.activity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    public View createView()
    {
        View v = inflater.inflate(R.layout.view_preview_theme, null);

        PreferenceManager.load();
        // The prefix must be set before loadThemes, which matches file names against it.
        themePrefix = "n";
        appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name);
        if (context == null) {
            Log.d("context", "mNull");
        }
        initImageLoader();
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        setupRecycler();

        loadThemes();


        return v;
    }

    private void setupRecycler()
    {
        // A single-row grid laid out horizontally, so the cards scroll sideways.
        GridLayoutManager manager = new GridLayoutManager(recyclerView.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager); // set LayoutManager to RecyclerView
    }

    private void initImageLoader()
    {
        // Images are cached in memory and on disk and decoded as RGB_565, using half the memory of
        // ARGB_8888, with a 400 ms fade-in.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build())
                .build();

        imageLoader = ImageLoader.getInstance();

        // ImageLoader is a process-wide singleton, so each createView configures the shared
        // instance.
        imageLoader.init(config);
    }

    private void loadThemes()
    {
        loadedNames = new ArrayList<>();
        categories = new ArrayList<>();
        // "Select Theme" is always the first category; each tag found later is appended once.
        categories.add("Select Theme");
        themes = new ArrayList<>();

        if (appFolderPath == null || appFolderPath.equals(""))
            appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name);

        String themespath = appFolderPath + "/Themes";
        File themesFolder = new File(themespath);
        AppState.selectedIndexes.clear();
        int selectedimage = 0;
        // Adds 0, 10, 20 and so on; after 60 is added the check 60 > 50 stops the loop, so the
        // list ends as the seven values 0 to 60.
        for (int i = 0; i < 40; i++)
        {
            AppState.selectedIndexes.add(selectedimage);
            if (selectedimage > 50)
                break;
            selectedimage += 10;
        }

        if (themesFolder.exists() && themesFolder.list() != null && themesFolder.list().length > 0)
        {

            // list() returns bare file names, so new File(f) holds only the name and getName
            // returns it unchanged.
            for (String f : themesFolder.list())
            {
                File file = new File(f);

                if (file.getName().equals(".nomedia"))
                    continue;
                String name = file.getName();
                // Only thumbnail files make theme items; full images saved as "n_<name>.png" are
                // not listed.
                if (name.startsWith(themePrefix + "_thumb"))
                {
                    // Stored without ".png" so it has the same form as the remote names checked in
                    // fetchRemoteThemes.
                    loadedNames.add(name.replace(".png", ""));
                    ThemeItem ti = new ThemeItem();
                    name = name.replace(themePrefix + "_thumb_", "");
                    // The tag is the text before the first underscore after the prefix:
                    // "n_thumb_love_red.png" gives "love". A name with no underscore there makes
                    // indexOf return -1 and substring throw.
                    String tag = name.substring(0, name.indexOf("_"));
                    if (!categories.contains(tag))
                        categories.add(tag);
                    // Only the first letter is upper-cased and ".png" is kept, so the item name is
                    // "Love_red.png"; bindCard and onClick strip ".png" before comparing.
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    ti.name = name;
                    ti.thumbnailPath = "file://" + themespath + "/" + f;
                    ti.needsDownload = false;
                    themes.add(ti);
                    itemCount += 1;
                }
            }
        }

        // When online the adapter is created only in FetchThemesTask.onPostExecute, after remote
        // items have been appended; until then the list shows nothing.
        if (AppState.isNetworkAvailable(context))
            new FetchThemesTask().execute();
        else
        {
            Toast.makeText(context, "Please connect to Internet...", Toast.LENGTH_SHORT).show();

            themeAdapter = new ThemeAdapter(context, themes, imageLoader);
            recyclerView.setAdapter(themeAdapter);
        }

    }

    public void selectTheme(String path)
    {
        // Stores the full-image path the editor will use, then tells the activity to refresh its
        // pages.
        AppState.themeFilePath = path;
        ((VideoMakerActivity) context).setResult(Activity.RESULT_OK);
        ((VideoMakerActivity) context).refreshPager();
    }

    public void downloadTheme(String name, int position, ArrayList<ThemeItem> items)
    {
        if (AppState.isNetworkAvailable(context))
        {
            // A new download always starts with the thumbnail stage.
            downloadStage = 0;
            if (appFolderPath == null)
                appFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name);
            File temp = new File(appFolderPath + "/Themes");
            if (!temp.exists())
                temp.mkdirs();
            // The task keeps its own copy of the adapter's list; position indexes that copy.
            new DownloadThemeTask(name, position, items).execute();
        }
        else
            Toast.makeText(context, "Contect Internet for more Themes", Toast.LENGTH_SHORT).show();
    }

    private boolean isInsideFolder(File folder, File file) throws IOException
    {
        // The separator is appended so a sibling such as ".../Themes2/x.png" does not pass the
        // prefix test. Canonical paths resolve "..", so ".../Themes/../x.png" becomes ".../x.png"
        // and is rejected.
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs on the AsyncTask's worker thread. It returns false on a null response or any exception;
     * items appended before the failure stay in themes.
     */
    boolean fetchRemoteThemes()
    {
        boolean result = true;

        SoapObject request = new SoapObject("ns_songlist", "get_videoappsthemeslist");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName("name");
        // The single request parameter "name" tells the service which theme list to return.
        propInfo.setValue("anniversary");
        propInfo.setType(String.class);
        request.addProperty(propInfo);
        envelope.setOutputSoapObject(request);
        // Makes ksoap2 encode the request in the form .NET SOAP services expect.
        envelope.dotNet = true;

        try
        {
            HttpTransportSE aht = new HttpTransportSE(Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E"));
            aht.call("ns_songlist/get_videoappsthemeslist", envelope);
            SoapObject response;
            try
            {
                response = (SoapObject) envelope.getResponse();
                if (response == null)
                    result = false;
                else
                {
                    Log.w("msg", "" + response.toString());
                    for (int j = 0; j < response.getPropertyCount(); j++)
                    {
                        // Each response property is one theme name, still carrying the "n_thumb_"
                        // prefix that is stripped below.
                        String name = response.getProperty(j).toString();
                        // Compared in lower case against the local names, so a theme already on
                        // disk or repeated in the response is added once.
                        if (!loadedNames.contains(name.toLowerCase()))
                        {
                            loadedNames.add(name.toLowerCase());
                            ThemeItem ti = new ThemeItem();
                            name = name.replace(themePrefix + "_thumb_", "");
                            String tag = name.substring(0, name.indexOf("_"));
                            if (!categories.contains(tag))
                                categories.add(tag);
                            name = name.substring(0, 1).toUpperCase() + name.substring(1);
                            ti.name = name;
                            // Until the theme is downloaded, thumbnailPath holds the remote thumbnail
                            // address, and the card image is loaded from there.
                            ti.thumbnailPath = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + response.getProperty(j).toString() + ".png";
                            // needsDownload makes the card show the download button, and a tap on
                            // it downloads instead of selecting.
                            ti.needsDownload = true;
                            themes.add(ti);
                            itemCount += 1;
                        }
                    }
                }
            } catch (SoapFault soapFault)
            {
                soapFault.printStackTrace();
                result = false;
            } catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
        } catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            result = false;
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
            result = false;
        } catch (XmlPullParserException xmlPullParserException)
        {
            xmlPullParserException.printStackTrace();
            result = false;
        } catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    class FetchThemesTask extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog progressDialog = null;

        protected Boolean doInBackground(Void... uri)
        {
            boolean result;
            try
            {
                result = fetchRemoteThemes();
            } catch (Exception e)
            {
                result = false;
            }

            return result;
        }

        /**
         * Runs on the UI thread. The adapter is built whether or not the fetch succeeded, so local
         * themes still appear after a failure.
         */
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (!result)
                Toast.makeText(context, "Please connect to internet for more Themes...", Toast.LENGTH_SHORT).show();
            ThemePickerController.themeAdapter = new ThemeAdapter(context, themes, imageLoader);
            recyclerView.setAdapter(ThemePickerController.themeAdapter);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }

    class DownloadThemeTask extends AsyncTask<Void, Integer, Boolean>
    {
        ProgressDialog progressDialog = null;
        String themeName;
        int position;
        ArrayList<ThemeItem> items =new ArrayList<>();

        public DownloadThemeTask(String themeName, int position, ArrayList<ThemeItem> items)
        {
            // Lower-cased so the paths built below match the lower-case file names used for saving
            // and listing.
            this.themeName = themeName.toLowerCase();
            this.position = position;
            // Copies the references, so the ThemeItem objects are shared with the adapter's list;
            // editing a field here changes that adapter's item too.
            this.items.addAll(items);
        }

        protected Boolean doInBackground(Void... res)
        {
            boolean result = true;
            String downloadPath = "";
            String savePath = "";

            switch (downloadStage)
            {
                case 0:
                    // Stage 0 fetches the thumbnail: for "love_red" the remote file is
                    // "n_thumb_love_red.png", saved under the same name in the Themes folder.
                    downloadPath = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + themePrefix + "_thumb_" + themeName + ".png";
                    savePath = appFolderPath + "/Themes/" + themePrefix + "_thumb_" + themeName + ".png";
                    break;
                case 1:
                    // Stage 1 fetches the full image, "n_love_red.png" for the same theme.
                    downloadPath = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7") + themePrefix + "_" + themeName + ".png";
                    savePath = appFolderPath + "/Themes/" + themePrefix + "_" + themeName + ".png";
                    break;
            }
            InputStream input = null;
            OutputStream output = null;
            try
            {
                // The save path is built from the theme name, so a name that leads outside the
                // Themes folder aborts the task before any connection is opened.
                if (!isInsideFolder(new File(appFolderPath + "/Themes"), new File(savePath)))
                    return false;

                URL url = new URL(downloadPath);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(savePath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    // publishing the progress....
                    if (lengthOfFile > 0) // -1 when the server sends no length
                        publishProgress((int) (total * 100 / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
            }
            catch (Exception e)
            {
                // A download cut short leaves no part file to be listed later as a local theme.
                if (output != null)
                    new File(savePath).delete();
                result = false;
            }
            finally
            {
                // Both streams are closed on every path, even when only one was opened.
                IoUtils.closeSilently(input);
                IoUtils.closeSilently(output);
            }

            return result;
        }

        /**
         * Runs on the UI thread with the values passed to publishProgress.
         */
        protected void onProgressUpdate(Integer... progress)
        {
            if (progressDialog!=null)
                progressDialog.setProgress(progress[0]);
        }

        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            if (result)
            {
                if (progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // After the thumbnail stage succeeds, a fresh task (with its own dialog) downloads
                // the full image; a task instance can run only once, so a new one is needed.
                if (downloadStage<1)
                {
                    downloadStage++;
                    new DownloadThemeTask(themeName, position, items).execute();
                }
                else
                {
                    downloadStage=0;
                    String downloadedPath = Uri.parse("file://" + appFolderPath + "/Themes" + "/" + themePrefix + "_" + "thumb" + "_" + themeName + ".png").toString();
                    items.get(position).needsDownload = false;
                    items.get(position).thumbnailPath = downloadedPath;
                    int NumCount = themes.size();
                    // Matches by display name so the same theme is also marked in the shared
                    // themes list, which a later adapter would be built from.
                    for (int i = 0; i < NumCount; i++)
                    {
                        if (items.get(position).name.equals(themes.get(i).name))
                        {
                            themes.get(i).needsDownload = false;
                            themes.get(i).thumbnailPath = downloadedPath;
                        }
                    }

                    if (themeAdapter!=null)
                    {
                        themeAdapter.updateItems(items);
                    }
                }
            }
            else
            {
                // On failure downloadStage is left as it is; downloadTheme sets it back to 0
                // before the next download.
                if (progressDialog!=null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Downloading Themes..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user; onPostExecute dismisses it on both
            // success and failure.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
    {
        private final Context context;
        ArrayList<ThemeItem> items = new ArrayList<>();
        ImageLoader imageLoader;
        String selectedName = "", placeholderPath;

        public ThemeAdapter(Context mContext, ArrayList<ThemeItem> items, ImageLoader imageLoader)
        {
            this.context = mContext;
            // Keeps its own list, so later changes to the themes list do not show until
            // updateItems or a new adapter.
            this.items.addAll(items);
            this.imageLoader = imageLoader;
            if (AppState.themeFilePath != null)
            {
                File file = new File(AppState.themeFilePath.replace("file://", ""));
                if (file.exists())
                {
                    // "n_thumb_love_red.png" becomes "love_red"; only the leading "n_" is removed.
                    // bindCard compares this value with the item name, ignoring case.
                    selectedName = file.getName().replaceFirst("^n_", "").replace(".png", "").replace("thumb_", "");
                }
            }
            // One shared background image drawn behind every card's thumbnail.
            placeholderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.context.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp/0.jpg";
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row is a theme card, so onCreateViewHolder always inflates the card layout.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ThemeViewHolder holder = null;
            View itemView = null;

            switch (viewType)
            {
                case 1:
                    itemView = LayoutInflater.from(context).inflate(R.layout.row_card_themelist, parent, false);
                    holder = new ThemeViewHolder(itemView);
                    holder.card = (CardView) itemView.findViewById(R.id.card_view);
                    // cardLayout and contentLayout are both the llCard view; bindCard shows it
                    // through contentLayout.
                    holder.cardLayout = (LinearLayout) itemView.findViewById(R.id.llCard);
                    holder.selectionIcon = (ImageView) itemView.findViewById(R.id.ivSelection);
                    holder.cardLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    holder.addLayout = (LinearLayout)itemView.findViewById(R.id.ll_addview);
                    holder.contentLayout = (LinearLayout) itemView.findViewById(R.id.llCard);
                    holder.thumbBackground = (ImageView) itemView.findViewById(R.id.ivBCard);
                    holder.thumbImage = (ImageView) itemView.findViewById(R.id.ivCard);
                    // The thumbnail, frame and name all send clicks to onClick, which acts only on
                    // the thumbnail's id.
                    holder.thumbImage.setOnClickListener(this);
                    holder.downloadLayout = (LinearLayout) itemView.findViewById(R.id.llBtnCard);
                    holder.downloadButton = (ImageButton) itemView.findViewById(R.id.ivBtnCard);
                    holder.frame = (FrameLayout) itemView.findViewById(R.id.flCard);
                    holder.frame.setOnClickListener(this);
                    holder.nameText = (CustomTextView) itemView.findViewById(R.id.tvCard);
                    holder.nameText.setOnClickListener(this);
                    return holder;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (getItemViewType(position) == 1)
            {
                ThemeViewHolder vh = (ThemeViewHolder) holder;
                bindCard(position, vh);
            }
            else if (getItemViewType(position) == 2)
            {
                ThemeViewHolder vh = (ThemeViewHolder) holder;
                bindOverlay(vh);
            }
        }

        @Override
        public int getItemCount()
        {
            return this.items.size();
        }

        public void updateItems(ArrayList<ThemeItem> newItems)
        {
            // Replaces the list with a copy and redraws every row.
            items = new ArrayList<>();
            items.addAll(newItems);
            this.notifyDataSetChanged();
        }

        private void bindOverlay(ThemeViewHolder holder)
        {
        }

        private void bindCard(final int position, ThemeViewHolder holder)
        {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(android.R.drawable.screen_background_light)
                    .cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();


            imageLoader.displayImage(items.get(position).thumbnailPath.toString(), holder.thumbImage, options);

            String temp = "file://" + placeholderPath;
            imageLoader.displayImage(temp, holder.thumbBackground, options);

            if (items.get(position).needsDownload)
            {
                holder.downloadLayout.setVisibility(View.VISIBLE);
                holder.downloadButton.setImageResource(R.drawable.ic_file_download);
            }
            else
                holder.downloadLayout.setVisibility(View.INVISIBLE);
            holder.nameText.setText(items.get(position).name);
            // "Love_red.png" becomes "Love_red", which matches a selectedName of "love_red"
            // because case is ignored.
            String themeName = items.get(position).name.replace(".png", "").replace("thumb_", "");
            if (selectedName.equalsIgnoreCase(themeName))
                holder.selectionIcon.setVisibility(View.VISIBLE);
            else
                holder.selectionIcon.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.addLayout.setVisibility(View.GONE);
            // onClick reads the holder back from the clicked view's tag to find the row.
            holder.thumbImage.setTag(holder);
            holder.downloadButton.setTag(holder);
            holder.thumbImage.setTag(holder);
            holder.selectionIcon.setTag(holder);
            holder.frame.setTag(holder);
        }

        @Override
        public void onClick(View view)
        {
            ThemeViewHolder holder = (ThemeViewHolder) view.getTag();
            switch (view.getId())
            {
                case R.id.ivCard:

                    // The name is lower-cased and " Theme" removed to form the file name:
                    // "Love_red" becomes "love_red".
                    if (items.get(holder.getAdapterPosition()).needsDownload)
                        downloadTheme(items.get(holder.getAdapterPosition()).name.replace(" Theme", "").toLowerCase(), holder.getAdapterPosition(), items);
                    else if (holder.selectionIcon.getVisibility() == View.VISIBLE)
                    {
                        // Tapping the selected card deselects it and clears the chosen theme in
                        // AppState.
                        AppState.pendingUrl = null;
                        holder.selectionIcon.setVisibility(View.GONE);
                        AppState.themeFilePath = null;
                        AppState.selectedPosition = -1;
                        ((VideoMakerActivity) context).refreshPager();
                    }
                    else
                    {
                        AppState.pendingUrl = (String) holder.nameText.getText();
                        selectTheme(items.get(holder.getAdapterPosition()).thumbnailPath.replace("_thumb", ""));
                        selectedName = items.get(holder.getAdapterPosition()).name.replace(".png", "").replace("thumb_", "");
                        // Redraws every card so the old selection's icon is hidden and the new one
                        // is shown.
                        notifyDataSetChanged();
                    }
                    break;
            }
        }

        public class ThemeViewHolder extends RecyclerView.ViewHolder
        {
            CardView card;
            LinearLayout cardLayout;
            ImageView selectionIcon;
            CustomTextView nameText;
            ImageView thumbBackground;
            ImageView thumbImage;
            LinearLayout contentLayout;
            LinearLayout downloadLayout;
            LinearLayout addLayout;
            ImageButton downloadButton;
            FrameLayout frame;

            public ThemeViewHolder(View itemView)
            {
                super(itemView);
            }
        }
    }
}
