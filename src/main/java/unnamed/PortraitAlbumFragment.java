/*
 * Shows the themes from ThemeListActivity.themeList whose names start with "p", as portrait cards
 * in a vertical list. Each time the view is built, it clears the activity's current selection and
 * title, loads the filtered list, and registers for "prefreshadapter" local broadcasts. When a
 * download finishes, that broadcast marks the matching entry as local and rebinds the list. The
 * receiver is unregistered in onDestroyView, so registration follows the view's lifecycle.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import daily.tools.anniversaryvideo.maker.R;

import java.util.ArrayList;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint({"ValidFragment"})
public class PortraitAlbumFragment extends Fragment {
    Context context;
    RecyclerView recyclerView;
    ImageLoader imageLoader;
    ArrayList<ThemeItem> items;
    PhotoCardAdapter adapter;

    public PortraitAlbumFragment() {
    }

    // Stores the context and loader that the adapter needs; a fragment built with the empty
    // constructor gets them in onCreateView instead.
    public PortraitAlbumFragment(Context mContext, ImageLoader loader) {
        this.context = mContext;
        this.imageLoader = loader;
    }

    // Keeps themeList order, so the positions given to the adapter and used in broadcasts index
    // this filtered list, not themeList. A null themeList gives an empty adapter.
    private void loadPortraitItems() {
        items = new ArrayList<>();
        if (ThemeListActivity.themeList != null) {
            int size = ThemeListActivity.themeList.size();
            String str = "/Themes";
            StringBuilder sb = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()));
            sb.append("/");
            sb.append(this.context.getResources().getString(R.string.app_folder_name));
            sb.append(str);
            sb.toString();
            for (int i = 0; i < size; i++) {
                if (ThemeListActivity.themeList.get(i).name.startsWith("p")) {
                    items.add(ThemeListActivity.themeList.get(i));
                }
            }
        }
        adapter = new PhotoCardAdapter(context, items, imageLoader, "portrait");
        recyclerView.setAdapter(adapter);
    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        // Lays out 300 px beyond the visible area, so cards just off screen are prepared before
        // they scroll into view.
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        });
    }

    // Reads the position from "pos" (default 0) and ignores it when it falls outside the list. It
    // then marks that item as downloaded, takes its new thumbnailPath from "themeurl", and passes
    // the list to the adapter to rebind.
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = intent.getIntExtra("pos", 0);
            if (items == null || items.size() <= position) return;
            items.get(position).needsDownload = false;
            items.get(position).thumbnailPath = intent.getStringExtra("themeurl");
            if (adapter != null) adapter.replaceItems(items);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // A fragment the system rebuilt with no arguments takes its activity and the shared loader.
        if (context == null) {
            context = getActivity();
            imageLoader = ImageLoader.getInstance();
        }
        View rootView = inflater.inflate(R.layout.view_album_photos, viewGroup, false);
        setupRecyclerView(rootView);
        // The stored index refers to a page's filtered list, so it is reset whenever this page is
        // rebuilt.
        ThemeListActivity.selectedThemeIndex = -1;
        ((ThemeListActivity) context).setSelectedTitle(null);
        loadPortraitItems();
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("prefreshadapter"));
        return rootView;
    }

    // Unregisters using the same context's LocalBroadcastManager that onCreateView registered
    // with.
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
