/*
 * Lists the draft folders kept under the app folder on external storage and, when one is picked,
 * prepares it for editing on a background task. onCreateView sets up the list and calls
 * loadFolders. loadFolders keeps each subfolder that holds frame_00001.jpg, deletes the others
 * except music, Themes, tmp and QyzxcTmp, and hands this fragment to a DraftFolderAdapter.
 * startPrepare runs CopyFramesTask. The task shows a progress dialog and calls prepareFolder off
 * the main thread, which resets AppState.selectedPhotos and the image tables and copies the
 * folder's first frame into tmp. On success it deletes the source folder and opens
 * SelectImageActivity with the folder name.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.SelectImageActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("ValidFragment")
public class AlbumFolderFragment extends Fragment {

    RecyclerView recyclerView;
    /**
     * Static, so every instance sees one list. loadFolders replaces it with a new list on each
     * call, so it holds the names from the most recent load.
     */
    public static ArrayList<String> folderNames;
    /**
     * Created in onPreExecute and dismissed in onPostExecute. It stays null until the first task
     * runs.
     */
    ProgressDialog progressDialog=null;
    DraftFolderAdapter adapter;
    Context context=null;
    ImageLoader imageLoader;
    public AlbumFolderFragment(){

    }
    /**
     * The context given here is used for the adapter, the progress dialog, the image database and
     * the launch intent.
     */
    public AlbumFolderFragment(Context context, ImageLoader imageLoader){
        this.context=context;
        this.imageLoader = imageLoader;

    }
    /**
     * Removes only files directly inside tmp whose names end in .jpg or .png. The suffix check is
     * case-sensitive, so a name ending in .JPG stays. Subfolders, other files and tmp itself are
     * kept. A null listing is skipped.
     */
    private void deleteTempFiles(){
        String tmppath= Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name)+"/tmp";
        File f1=new File(tmppath);
        if(f1.exists()){
            File files[]=f1.listFiles();
            if (files!=null){
                for(File fi:files){
                    if(fi.getName().endsWith(".jpg") || fi.getName().endsWith(".png")){
                        fi.delete();
                    }
                }
            }

        }
    }
    /**
     * Rebuilds folderNames from disk on every call and installs a new adapter. It must run after
     * setupRecycler, because it sets the adapter on recyclerView.
     */
    private void loadFolders() {

        folderNames=new ArrayList<String>();
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);


        File file = new File(path);
        if (file.exists()) {
            String[] folder = file.list();
            for (String f : folder) {
                File file1 = new File(file.getAbsolutePath() + "/" + f);
                if (file1.isDirectory()) {
                        // The four reserved names are compared exactly and case-sensitively. These
                        // folders are neither listed nor deleted.
                        if(!file1.getName().equals("music") && !file1.getName().equals("Themes") && !file1.getName().equals("tmp") && !file1.getName().equals("QyzxcTmp")) {
                            // A folder counts as a draft only if frame_00001.jpg exists. Otherwise
                            // the whole folder is deleted through deleteFolder, so a folder
                            // holding only frame_00000.jpg is removed here.
                            File firstFrame=new File(file1,"frame_00001.jpg");
                            if(firstFrame.exists()) {
                                folderNames.add(f);
                            }else{
                                deleteFolder(f);
                            }
                        }

                }
            }

        }

        // The adapter receives this fragment as well as the context and loader.
        adapter = new DraftFolderAdapter(context, imageLoader, this);

        recyclerView.setAdapter(adapter);


    }


    private void setupRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);


        // getExtraLayoutSpace returns pixels to lay out beyond the visible area, so rows about 300
        // px ahead are bound before they scroll into view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }

        };
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system rebuilt with no arguments takes its activity and the shared loader.
        if (context == null) {
            context = getActivity();
            imageLoader = ImageLoader.getInstance();
        }
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.view_album_photos, container, false);
        setupRecycler(view);


        // Called after setupRecycler so that recyclerView is already assigned when loadFolders
        // sets its adapter.
        loadFolders();
        return view ;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Each call creates a fresh task, because an AsyncTask instance can be executed only once.
     */
    public void startPrepare(String foldername){
        new AlbumFolderFragment.CopyFramesTask(foldername).execute();
    }
    /**
     * Resolves the name under the app folder and deletes it with deleteRecursive. The boolean
     * result is discarded.
     */
    public  void deleteFolder(String folder){
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name)+"/"+folder;

        File file = new File(path);
        AlbumFolderFragment.deleteRecursive(file);
    }
    /**
     * Deletes depth-first: each child goes before its parent, because a non-empty directory cannot
     * be removed. A plain file goes straight to delete(). The first failure returns false and
     * leaves the remaining entries in place. Example: directory d with files x and y deletes x,
     * then y, then d, and returns true.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String children[] = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }
    /**
     * Clears selectedPhotos and the image tables first, so afterwards only this folder's frame is
     * registered. Only frame_00000.jpg is copied. Every other frame_ file in the source is
     * deleted, and files without that prefix are left alone.
     */
    private  void prepareFolder(String name) throws IOException {
        if(AppState.selectedPhotos.size()>0){
            AppState.selectedPhotos.clear();
        }
        // Declared outside the try so the finally block can close db, and so the catch block can
        // reuse both variables.
        ImageDbHelper db=null;
        FileChannel src = null;
        try {
             db = new ImageDbHelper(context);
            db.clearTables();

            String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            File file1 = new File(path);
            // An existing tmp has only its images purged. A missing tmp is created together with a
            // .nomedia marker, which tells the Android media scanner to skip the images there. A
            // failure to create the marker is only logged.
            if (file1.exists()) {
                deleteTempFiles();
            } else {
                file1.mkdirs();
                File n = new File(file1, ".nomedia");
                try {
                    n.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/"+name);
            if (file.exists()) {
                File[] imagefiles= file.listFiles();
                if(imagefiles!=null){
                    for(File f: imagefiles){
                       if(f.getName().startsWith("frame_")){
                           if(f.getName().equals("frame_00000.jpg")){
                               PhotoInfo item=new PhotoInfo();
                               item.imageId=-1;
                               File f1=new File(file1,f.getName());

                               try {
                                   // If opening the source fails, the exception is only logged and
                                   // src keeps its earlier value.
                                   src=new FileInputStream(f).getChannel();
                               } catch (FileNotFoundException e) {
                                   e.printStackTrace();
                               }
                               // The try-with-resources closes the destination channel, and the
                               // finally closes src. transferFrom starting at position 0 for
                               // src.size() bytes copies the whole file.
                               try (FileChannel dst = new FileOutputStream(f1).getChannel()) {
                                   dst.transferFrom(src, 0, src.size());
                               } finally {
                                   src.close();
                               }
                               // The path points at the tmp copy rather than the source. It
                               // therefore stays valid after onPostExecute deletes the source
                               // folder.
                               item.path=path+ "/"+f.getName();
                               item.cropIndex=-1;
                               item.fromWeb=false;
                               item.isFile=true;
                               // Takes the current counter and stores it plus one. A counter of 7
                               // gives position 7 and saves 8.
                               item.position=PreferenceManager.getCounter();
                               PreferenceManager.setCounter(item.position+1);
                               // Each prepared item is recorded both in memory and in the database
                               // tables.
                               AppState.selectedPhotos.add(item);
                               db.insertImage(item);

                           }
                           else {
                               f.delete();
                           }
                       }

                    }


                }

            }
        }
        catch (IOException e){
            // An IOException from the first pass lands here, and the same pass over the folder
            // runs once more. selectedPhotos and the tables are not cleared again, and frames
            // deleted by the first pass are already gone. An IOException thrown by this second
            // pass leaves the method and reaches doInBackground.
            e.printStackTrace();

            String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/tmp";
            File file1 = new File(path);
            if (file1.exists()) {
                deleteTempFiles();
            } else {
                file1.mkdirs();
                File n = new File(file1, ".nomedia");
                try {
                    n.createNewFile();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }


            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/"+name);
            if (file.exists()) {
                File[] imagefiles= file.listFiles();
                if(imagefiles!=null){
                    for(File f: imagefiles){
                        if(f.getName().startsWith("frame_")){
                            if(f.getName().equals("frame_00000.jpg")){
                                PhotoInfo item=new PhotoInfo();
                                item.imageId=-1;
                                File f1=new File(file1,f.getName());

                                try {
                                    src=new FileInputStream(f).getChannel();
                                } catch (FileNotFoundException e2) {
                                    e2.printStackTrace();
                                }
                                try (FileChannel dst = new FileOutputStream(f1).getChannel()) {
                                    dst.transferFrom(src, 0, src.size());
                                } finally {
                                    src.close();
                                }
                                item.path=path+ "/"+f.getName();
                                item.cropIndex=-1;
                                item.fromWeb=false;
                                item.isFile=true;
                                item.position=PreferenceManager.getCounter();
                                PreferenceManager.setCounter(item.position+1);
                                AppState.selectedPhotos.add(item);
                                db.insertImage(item);

                            }
                            else {
                                f.delete();
                            }
                        }

                    }


                }

            }
        }
        finally {
            // The helper is closed whether or not an exception escapes. The null check covers a
            // failure in the ImageDbHelper constructor.
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * An inner, non-static class, so it can use the fragment's context, progressDialog,
     * prepareFolder, deleteFolder and startActivity.
     */
    class CopyFramesTask  extends AsyncTask<Void, Void, Boolean>{
        String folderName="";
        public CopyFramesTask(String foldername){
            this.folderName=foldername;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                prepareFolder(folderName);

                return true;
            }catch (Exception e){
                // preparation failed; reported as false
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The source folder is deleted only once its frame is copied to tmp, so only the tmp
            // copy remains. A failed preparation keeps it.
            if (result) {
                deleteFolder(folderName);
            }

            // The dialog is dismissed on both outcomes, and before any new activity starts.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(result) {
                    Intent intent=new Intent(context,SelectImageActivity.class);
                intent.putExtra("foldername",folderName);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing SelectImageActivity in the task has
                // the activities above it closed, and it receives the intent instead of a new copy
                // being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground. The dialog cannot be
            // cancelled, which blocks the user while the folder is prepared.
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("Preparing data...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }
}
