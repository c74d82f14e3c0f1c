/*
 * Lists audio files from the MediaStore, merging the external and internal volumes into one
 * cursor, and filters them by text that arrives over a local broadcast. setupRecycler builds the
 * first cursor with no name filter and wraps it in an AudioListAdapter. The receiver, registered
 * in onCreateView for the "searchmusic" action, calls refresh, which builds a new cursor using the
 * broadcast message as the name and swaps it into the adapter. Every query goes through
 * AudioSelectActivity, so the context passed in must be that activity. onCreate only shows a toast
 * when storage is read-only, shared or not mounted; the queries still run.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.AudioSelectActivity;

import java.util.ArrayList;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint("ValidFragment")
public class AudioSelectFragment extends Fragment {

    RecyclerView recyclerView;
AudioListAdapter adapter;
    Context context=null;
    /**
     * The context is cast to AudioSelectActivity for every query and for cursor management, so any
     * other context fails with a ClassCastException.
     */
    public AudioSelectFragment(Context context){
        this.context=context;

   }
    /**
     * The last entry is the volume's content URI wrapped in double quotes, selected next to the
     * real columns. The internal projection mirrors it with the internal URI.
     */
    private static final String[] externalProjection = {
            android.provider.MediaStore.Audio.Media._ID,
            android.provider.MediaStore.Audio.Media.DATA,
            android.provider.MediaStore.Audio.Media.TITLE,
            android.provider.MediaStore.Audio.Media.ARTIST,
            android.provider.MediaStore.Audio.Media.ALBUM,
            android.provider.MediaStore.Audio.Media.IS_RINGTONE,
            android.provider.MediaStore.Audio.Media.IS_ALARM,
            android.provider.MediaStore.Audio.Media.IS_NOTIFICATION,
            android.provider.MediaStore.Audio.Media.IS_MUSIC,

            "\"" + android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };

    private static final String[] internalProjection = {
            android.provider.MediaStore.Audio.Media._ID,
            android.provider.MediaStore.Audio.Media.DATA,
            android.provider.MediaStore.Audio.Media.TITLE,
            android.provider.MediaStore.Audio.Media.ARTIST,
            android.provider.MediaStore.Audio.Media.ALBUM,
            android.provider.MediaStore.Audio.Media.IS_RINGTONE,
            android.provider.MediaStore.Audio.Media.IS_ALARM,
            android.provider.MediaStore.Audio.Media.IS_NOTIFICATION,
            android.provider.MediaStore.Audio.Media.IS_MUSIC,

            "\"" +android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };

    /**
     * It defaults to false, which makes buildCursor filter by file extension instead of matching
     * every path.
     */
    private boolean showAllFormats;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

           // The "message" extra is the search text. A null or empty value gives the unfiltered
           // list, because buildCursor adds a name clause only for non-empty text.
           refresh(intent.getStringExtra("message"));

        }
    };

    /**
     * managedQuery ties the returned cursor to the activity's lifecycle, so the activity, not this
     * fragment, deactivates and requeries it.
     */
    private Cursor queryInternal(String where, String[] selectionArgs) {
        return ((AudioSelectActivity) context)
                .managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        internalProjection, where, selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    private Cursor queryExternal(String where, String[] selectionArgs) {
        return ((AudioSelectActivity) context)
                .managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        externalProjection, where, selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }



    private void refresh(final String name) {
        // Before setupRecycler runs, adapter is null and the refresh is ignored. The adapter
        // receives the new cursor together with its row count.
        if(adapter!=null) {
            Cursor audioCursor = buildCursor(name);

            adapter.swapCursor(audioCursor,audioCursor.getCount());

        }
    }


    private void setupRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);


        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }

        };
        recyclerView.setLayoutManager(layoutManager);
        Cursor audioCursor = buildCursor("");
        adapter = new AudioListAdapter(context, audioCursor);
        recyclerView.setAdapter(adapter);
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.view_album_photos, container, false);
        setupRecycler(view);
        // Registered each time the view is created and unregistered in onDestroyView().
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("searchmusic"));
        return view ;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String status = Environment.getExternalStorageState();
        // The states are checked in order: read-only, then shared, then anything else that is not
        // mounted. A plain mounted state shows no toast.
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Toast.makeText(context, getResources().getText(R.string.sdcard_readonly),Toast.LENGTH_SHORT).show();
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            Toast.makeText(context,getResources().getText(R.string.sdcard_shared),Toast.LENGTH_SHORT).show();

        } else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context,getResources().getText(R.string.no_sdcard),Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * The selection holds only ? placeholders, and selectionArgs receives values in the same
     * order, so the two must stay in step when a clause is added.
     */
    Cursor buildCursor(String name) {
        String audioSelection;
        ArrayList<String> selectionArgs = new ArrayList<String>();
        if (showAllFormats) {
            // A lone "%" pattern matches every non-null path.
            audioSelection = "(_DATA LIKE ?)";
            selectionArgs.add("%");
        } else {
            audioSelection = "(";
            for (String ext : AudioExtensions.getExtensions()) {
                selectionArgs.add("%." + ext);
                // The length check puts " OR " between terms but not before the first. If
                // getExtensions returned mp3 and wav, the selection would become "(((_DATA LIKE ?)
                // OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?)" with the args "%.mp3", "%.wav" and
                // "%espeak-data/scratch%".
                if (audioSelection.length() > 1) {
                    audioSelection += " OR ";
                }
                audioSelection += "(_DATA LIKE ?)";
            }
            audioSelection += ")";
            audioSelection = "(" + audioSelection + ")"
                    + " AND (_DATA NOT LIKE ?)";
            selectionArgs.add("%espeak-data/scratch%");
        }
        if (name != null && name.length() > 0) {
            // One pattern fills all three placeholders, so a row matches if the text appears in
            // its title, artist or album. Any % or _ typed by the user acts as a LIKE wildcard.
            String namepat = "%" + name + "%";
            audioSelection = "(" + audioSelection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
            selectionArgs.add(namepat);
            selectionArgs.add(namepat);
            selectionArgs.add(namepat);
        }

        String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);

        // External rows come first, then internal rows. Each part is sorted on its own by the
        // default sort order, so the merged list is not sorted as a whole.
        Cursor c = new MergeCursor(new Cursor[]{
                queryExternal(audioSelection, args),
                queryInternal(audioSelection, args)});
        ((AudioSelectActivity) context).startManagingCursor(c);

        return c;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
