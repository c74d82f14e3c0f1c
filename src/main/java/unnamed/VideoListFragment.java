/*
 * Lists the videos recorded in the MediaStore whose path contains the app folder, newest first,
 * and switches between the list and an empty view. onCreateView queries the external video table,
 * copies each row into a NavItem in videos, passes the list to a VideoAdapter and shows the empty
 * view when nothing matched. Clicking the empty view calls openAlbumList on the host activity.
 * deleteVideo removes one entry from videos and refreshes the adapter and the empty view. It also
 * refills the shared AppState.selectedIndexes with multiples of 10 sized by the row count.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.firstActivity;

import java.util.ArrayList;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("ValidFragment")
public class VideoListFragment extends Fragment{

    RecyclerView recyclerView;
    RelativeLayout emptyView;
    VideoAdapter adapter;

    /**
     * Owned by the fragment and handed to the adapter through setVideos. It is cleared and
     * refilled on every view creation and shrunk by deleteVideo.
     */
    ArrayList<NavItem> videos=new ArrayList<NavItem>();

    Context context=null;
    ImageLoader imageLoader;
    /**
     * The system rebuilds the fragment with this constructor; onCreateView then takes the
     * activity as the context and the shared image loader.
     */
    public VideoListFragment(){

    }
    /**
     * Stores the context used for queries, dialogs and the empty-view click, and the loader passed
     * to the adapter.
     */
    public VideoListFragment(Context context, ImageLoader imageLoader){
        this.context=context;
        this.imageLoader = imageLoader;
    }
    /**
     * Returns the row's _ID as a string, so it can be appended to the content URI.
     */
    private String getIdString(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        return String.valueOf(id);
    }
    private String getStringColumn(Cursor cursor, String name) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a column outside the
        // projection. Every name used here is in the projection.
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    private void setupRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);


        // A vertical list that is not reversed, with about 300 px laid out beyond the screen so
        // rows are ready before they scroll in.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }

        };
        recyclerView.setLayoutManager(layoutManager);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(context==null){
            context=getActivity();
            imageLoader=ImageLoader.getInstance();
        }
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.activity_video_list, container, false);
        emptyView=(RelativeLayout)view.findViewById(R.id.noVideo);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click handler casts the context to firstActivity, so the host must be that
                // activity.
                if(context!=null){
                    ((firstActivity)context).openAlbumList();
                }
            }
        });
        setupRecycler(view);


        // context is null only if getActivity returned null. The list and empty view are then left
        // unset.
        if(context!=null){


            final String[] projection = new String[] {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_ADDED,

            };

// content: style URI for the "primary" external storage volume
            Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

// Make the query.
            Cursor cur = context.getContentResolver().query(videoUri,
                    projection, // Which columns to return
                    MediaStore.Video.Media.DATA +" like ? " ,       // Only videos inside the app folder
                    new String[]{"%/"+getResources().getString(R.string.app_folder_name)+"/%"},
                    // Newest first
                    MediaStore.Video.Media.DATE_TAKEN+" DESC"

            );


            // Same fill as in the theme list. For 12 rows it adds 0 and 10, then adds 20, sees 20
            // > 12 and stops, giving [0, 10, 20].
            AppState.selectedIndexes.clear();
            // A view built again on this same fragment lists the videos afresh.
            videos.clear();
            int start=0;
            for (int i=0;i<cur.getCount();i++){
                AppState.selectedIndexes.add(start);
                if(start>cur.getCount()){
                    break;
                }
                start=start+10;
            }


            // getCount is checked before moveToFirst. Both branches build the adapter and set the
            // visibility, so an empty result still gets an adapter with an empty list.
            if (cur.getCount() > 0 && cur.moveToFirst()) {
                do {
                    Uri uri = Uri.withAppendedPath(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, getIdString(cur));
                  String path=  getStringColumn(cur,MediaStore.Video.Media.DATA);
                    String title=  getStringColumn(cur,MediaStore.Video.Media.DISPLAY_NAME);
                    // Each entry keeps the display name, the file path and a content URI built
                    // from the row id.
                    videos.add(new NavItem(title,path,uri));


                } while (cur.moveToNext());

                adapter=new VideoAdapter(context,imageLoader, this);

                recyclerView.setAdapter(adapter);
                adapter.setVideos(videos);
                if(cur.getCount()>0){
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                // The cursor is closed after its rows are copied into videos, since the adapter
                // reads the list rather than the cursor.
                cur.close();
            }
            else{
                adapter=new VideoAdapter(context,imageLoader, this);
                recyclerView.setAdapter(adapter);
                adapter.setVideos(videos);
                if(cur.getCount()>0){
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                cur.close();
            }
        }



        return view;
    }
    /**
     * pos must lie in 0..videos.size()-1; otherwise ArrayList.remove throws
     * IndexOutOfBoundsException. The dialog is shown and dismissed within this same call on the
     * calling thread.
     */
    public void deleteVideo(int pos){
        ProgressDialog progressDialog=new ProgressDialog(context);
        progressDialog.setMessage("Deleting Video....");
        progressDialog.setCancelable(false);
        progressDialog.show();

        videos.remove(pos);
        // The shrunken list is handed to the adapter again, and notifyDataSetChanged redraws every
        // row.
        adapter.setVideos(videos);
        adapter.notifyDataSetChanged();

        // Once the last video is removed, the empty view replaces the list.
        if(videos.size()<=0){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }



        if(context!=null){
            Toast.makeText(context,"Video Deleted Successfully",Toast.LENGTH_SHORT).show();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
