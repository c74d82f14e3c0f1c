/*
 * Shows a list of music tracks that merges files already in the app folder's music subfolder with
 * names fetched from a SOAP service, and downloads a chosen track into that folder. onCreateView
 * sets the shared folder path and scans the disk through loadMusicFiles. initViews then binds the
 * adapter and, when the network is available, starts MusicListLoader. The loader adds server names
 * to a copy of musicNames and swaps that copy in on the UI thread. downloadMusic runs
 * MusicDownloader, and a successful download rescans the folder and refreshes the adapter.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;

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

import com.nostra13.universalimageloader.utils.IoUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("ValidFragment")
public class MusicFragment extends Fragment {

    /**
     * Comes only through the constructor, since there is no no-argument one, and is used for
     * dialogs, toasts and the adapter.
     */
    Context context;
    RecyclerView recyclerView;
    /**
     * Names the adapter shows, with local files first and server names appended; MusicListLoader
     * replaces the whole list rather than editing it.
     */
    ArrayList<String> musicNames;
    /**
     * Static and rebuilt from scratch on every scan, so it holds only names found on disk, unlike
     * musicNames, which also gets server names.
     */
    public static ArrayList<String> musicFiles;
    MusicAdapter musicAdapter;
    /**
     * Static, so it is shared by every instance; it stays empty until onCreateView or one of the
     * fallbacks below fills it.
     */
    private static String appFolder = "";

    public MusicFragment(Context context) {
        this.context = context;
    }

    /**
     * musicNames must already exist, because names are appended to it. A missing folder leaves
     * musicFiles empty and musicNames unchanged; a name already in musicNames is not added twice,
     * but musicFiles gets every name.
     */
    private void loadMusicFiles() {
        if(appFolder == null || appFolder.equals("")){
            appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) ;
        }
        String musicFolderPath = appFolder + "/music";
        File musicFolder = new File(musicFolderPath);
        musicFiles = new ArrayList<>();

        if(musicFolder.exists()){
            String[] files = musicFolder.list();
            if(files != null && files.length > 0){
                for(String f : files){
                    // list() returns bare names, so getName gives the same string back; only the
                    // .nomedia marker file is excluded.
                    File jFile = new File(f);
                    String fName = jFile.getName();
                    if(!fName.equals(".nomedia")){
                        musicFiles.add(fName);
                        if(!musicNames.contains(fName)) {
                            musicNames.add(fName);
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter is built around the local names before any server call, so local tracks show
     * while the server list loads.
     */
    private void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rvAlubmPhotos);
        LinearLayoutManager lm = new LinearLayoutManager(context){
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible area, so rows just off screen are
                // ready before scrolling reaches them.
                return 300;
            }
        };
        recyclerView.setLayoutManager(lm);
        musicAdapter = new MusicAdapter(context,musicNames,this);
        recyclerView.setAdapter(musicAdapter);

        // Offline, the list keeps only the local tracks and a toast explains why.
        if(AppState.isNetworkAvailable(context)){
            new MusicListLoader().execute();
        }else {
            Toast.makeText(context, "Please connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.view_album_photos, container, false);

        // Recomputed on every view creation, so the static path follows the current external
        // storage root.
        appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);

        // Must be created before loadMusicFiles, which appends to it.
        musicNames = new ArrayList<>();
        loadMusicFiles();
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Canonical paths resolve ".." and links, and the appended separator makes the folder itself
     * or a sibling such as "music2" fail. For example, with folder /x/music and name "../a.mp3",
     * the path becomes /x/a.mp3 and the check returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * The name is appended unchanged to both the download URL and the save path.
     */
    public void downloadMusic(String name){
        if(AppState.isNetworkAvailable(context)){
            new MusicDownloader(name).execute();
        }else {
            Toast.makeText(context, "Please Connect to Internet For Load More Music...", Toast.LENGTH_SHORT).show();
        }
    }

    class MusicListLoader extends AsyncTask{

        ProgressDialog progressDialog = null;
        // The server's names are added to this copy; the list the adapter reads changes only on
        // the UI thread, in onPostExecute.
        ArrayList<String> names = new ArrayList<>(musicNames);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            SoapObject request = null;
            Boolean isFound;

            String METHOD_NAME = "get_videoapps_song";
            String NAMESPACE = "ns_songlist";

            request = new SoapObject(NAMESPACE, METHOD_NAME);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            //appname
            PropertyInfo pi = new PropertyInfo();
            pi.setName("appname");
            pi.setValue("anniversary");
            pi.setType(String.class);

            request.addProperty(pi);

            envelope.setOutputSoapObject(request);

            // Tells ksoap2 to format the envelope the way .NET web services expect.
            envelope.dotNet = true;

            try {
                String SOAP_ACTION = "ns_songlist/get_videoapps_song";

                HttpTransportSE androidHttpTransport = new HttpTransportSE(Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B1FB10A3E9CFDAFE961BE1E86FA70DA4FEAE8A515268E0A2513E56DD8D255B36E"));

                androidHttpTransport.call(SOAP_ACTION, envelope);

            }catch (SocketTimeoutException ste){
                return false;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } catch (Exception bu){
                return false;
            }
            try{
                SoapObject soapObject = (SoapObject) envelope.getResponse();
                if (soapObject == null){
                    isFound = false;
                    return isFound;
                }
                // Appending ".mp3" lets server names match local file names. For example, "song1"
                // becomes "song1.mp3" and is skipped if a local file of that name was already
                // listed.
                for(int i = 0;i < soapObject.getPropertyCount();i++){
                    String t = soapObject.getProperty(i).toString();
                    t = t + ".mp3";
                    if (!names.contains(t)){
                        names.add(t);
                    }
                }

                isFound = true;
            } catch (SoapFault soapFault) {
                isFound = false;
            } catch (Exception e) {
                isFound = false;
            }

            return isFound;
        }

        /**
         * The list is swapped in even on failure, so the adapter then shows the local names copied
         * when the loader was built, plus any server names added before an error.
         */
        protected void onPostExecute(Object result) {
            boolean isFound = (Boolean) result;
            super.onPostExecute(result);
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            musicNames = names;
            musicAdapter.setItems(musicNames);
            if(!isFound){
                Toast.makeText(context, "Error in Downloading File...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class MusicDownloader extends AsyncTask{

        ProgressDialog progressDialog = null;
        String musicName = "";

        public MusicDownloader(String name){
            musicName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading Music..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String saveFilePath = "";

            // The track name is appended to a base URL that Decryptor returns at run time.
            String url =  Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B4DA15342F847BC198B87BA1077E17F072413BEA56F29B8D624F9831EA908B59C") + musicName;


            if(appFolder == null || appFolder.equals("")){
                appFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) ;
            }
            saveFilePath = appFolder + "/music/" + musicName;

            InputStream input = null;
            OutputStream output = null;
            try {
                // A name whose path would land outside the music folder is rejected before any
                // network access.
                if (!isInsideFolder(new File(appFolder + "/music"), new File(saveFilePath))) {
                    return false;
                }
                URL lurl = new URL(url);
                URLConnection connection = lurl.openConnection();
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
                    // publishing the progress....
                    if (fileLength > 0) // -1 when the server sends no length
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    output.write(data, 0, count);
                }

                output.flush();
            } catch (Exception e) {
                // A download cut short leaves no part file to be listed later as a local one.
                if (output != null) {
                    // A non-null output means the file was already created, so the partial file is
                    // removed.
                    new File(saveFilePath).delete();
                }
                return false;
            } finally {
                // Runs on every path, including the early return false, so neither stream stays
                // open.
                IoUtils.closeSilently(input);
                IoUtils.closeSilently(output);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // These are the Integer arrays passed to publishProgress in doInBackground.
            Integer progress[] = (Integer[]) values;
            if(progressDialog != null) {
                progressDialog.setProgress(progress[0]);
            }
        }

        protected void onPostExecute(Object result) {
            boolean isSuccess = (Boolean) result;
            super.onPostExecute(result);
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if(isSuccess){
                // Rescanning puts the new file into musicFiles and, if it is missing, into
                // musicNames, before the adapter redraws.
                loadMusicFiles();
                musicAdapter.refresh();
            }else{
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
