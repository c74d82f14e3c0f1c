/*
 * Lists the themes from ThemeListActivity.themeList whose names start with l, in a vertical list
 * through a PhotoCardAdapter in landscape mode. While its view exists it listens for
 * lrefreshadapter broadcasts. Each broadcast marks the theme at the sent position as downloaded
 * and gives it the local path. Building the view also clears the activity's theme choice, which
 * hides its next button.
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

@SuppressLint("ValidFragment")
public class ThemesFragment extends Fragment {
    RecyclerView recyclerView;
    ArrayList<ThemeItem> themes;
    PhotoCardAdapter adapter;
    Context context;
    ImageLoader imageLoader;

        /**
         * Empty constructor for the system to rebuild the fragment; onCreateView then fills in the
         * context and loader.
         */
        public ThemesFragment()
        {
        }

        public ThemesFragment(Context context1, ImageLoader loader)
        {
            context=context1;
            imageLoader=loader;
        }

    // updates a theme once its file has been downloaded
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pos indexes this fragment's filtered list, not themeList. A missing extra reads as
            // 0, and an index past the end is ignored. The ThemeItem objects are the same ones
            // themeList holds, so the change shows there too.
            int pos=intent.getIntExtra("pos", 0);
            if(themes==null || themes.size()<=pos ) return;
            themes.get(pos).needsDownload=false;
            themes.get(pos).thumbnailPath=intent.getStringExtra("themeurl");
            if(themes!=null) adapter.replaceItems(themes);
        }
    };

    private void loadLandscapeThemes()
    {
        // Rebuilt on each call in themeList's order. A null themeList, as when offline with no
        // earlier fetch, gives an empty list.
        themes =new ArrayList<>();
        if(ThemeListActivity.themeList!=null ) {
            int sz = ThemeListActivity.themeList.size();
            for (int i = 0; i < sz; i++) {
            if (ThemeListActivity.themeList.get(i).name.startsWith("l"))
                    themes.add(ThemeListActivity.themeList.get(i));
            }

        }

        adapter = new PhotoCardAdapter(context, themes,imageLoader,"landscape");
        recyclerView.setAdapter(adapter);
    }

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible area so rows are ready before they
                // scroll in.
                return 300;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment the system rebuilt with no arguments takes its activity and the shared loader.
        if (context == null) {
            context = getActivity();
            imageLoader = ImageLoader.getInstance();
        }
        View rootView = inflater.inflate(R.layout.view_album_photos, container, false);
        initRecyclerView(rootView);
        loadLandscapeThemes();
        ThemeListActivity.selectedThemeIndex=-1;
        ((ThemeListActivity) context).setSelectedTitle(null);
        // Registered here and removed in onDestroyView, so broadcasts are handled only while the
        // list view exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("lrefreshadapter"));
        return rootView;
    }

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
