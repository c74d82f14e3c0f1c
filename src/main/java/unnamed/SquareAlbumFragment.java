/*
 * Shows the themes from ThemeListActivity.themeList whose names start with "n", as square cards in
 * a vertical list. Building the view clears the activity's selection and title, loads the filtered
 * list, and registers for "nrefreshadapter" local broadcasts that update an entry once its
 * download finishes. The receiver is removed in onDestroyView. Portrait pages use a separate
 * action name, so each broadcast reaches only the page whose list its position refers to.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
public class SquareAlbumFragment extends Fragment {
    Context context;
    RecyclerView recyclerView;
    ArrayList<ThemeItem> items;
    PhotoCardAdapter adapter;
    ImageLoader imageLoader;

    public SquareAlbumFragment() {
    }

    public SquareAlbumFragment(Context mContext, ImageLoader loader) {
        this.context = mContext;
        this.imageLoader = loader;
    }

    // Keeps themeList order, so the positions in the adapter and in refresh broadcasts index this
    // filtered list. A null themeList gives an empty adapter.
    private void loadSquareItems() {
        items = new ArrayList();
        if (ThemeListActivity.themeList != null) {
            int size = ThemeListActivity.themeList.size();
            for (int i = 0; i < size; i++) {
                if (ThemeListActivity.themeList.get(i).name.startsWith("n"))
                    items.add(ThemeListActivity.themeList.get(i));
            }
        }
        adapter = new PhotoCardAdapter(context, items, imageLoader, "square");
        recyclerView.setAdapter(adapter);
    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        // The extra 300 px of layout space prepares cards just outside the visible area before
        // they scroll in.
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 300;
            }
        });
    }

    // Marks the downloaded item at "pos" (default 0) in the filtered list, sets its thumbnailPath
    // from "themeurl" and rebinds all rows.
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

    // A fragment the system recreates through the empty constructor has no context until it takes
    // its activity here.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // A fragment the system rebuilt with no arguments takes its activity and the shared loader.
        if (context == null) {
            context = getActivity();
            imageLoader = ImageLoader.getInstance();
        }
        View rootView = inflater.inflate(R.layout.view_album_photos, viewGroup, false);
        setupRecyclerView(rootView);
        // The shared selection index refers to a page's own filtered list, so it is cleared each
        // time this page's view is built.
        ThemeListActivity.selectedThemeIndex = -1;
        ((ThemeListActivity) context).setSelectedTitle(null);
        loadSquareItems();
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("nrefreshadapter"));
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
