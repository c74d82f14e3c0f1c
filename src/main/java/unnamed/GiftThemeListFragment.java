/*
 * Shows the gift themes named in GiftThemeListActivity.themeNames, using only names that start
 * with "n". Each theme becomes a ResultInfo whose code is 99 if its PNG exists in the Themes
 * folder and 1 otherwise. When the network is available, each theme whose index is in
 * AppState.selectedIndexes gets a second entry with success set to true. A "refreshadapter"
 * broadcast sets the code at a position to 99, sorts the list by code and pushes it to the
 * adapter.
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
import daily.tools.anniversaryvideo.maker.tovideo.activity.GiftThemeListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint("ValidFragment")
public class GiftThemeListFragment extends Fragment {

    RecyclerView recyclerView;
    GiftThemeAdapter adapter;
    Context context=null;
    ImageLoader imageLoader;
    /**
     * Rebuilt by loadThemes. The receiver changes an entry's code and reorders the list in place.
     */
    ArrayList<ResultInfo> themes;


    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra means position 0. A position at or past the end of the list is
            // ignored by the size check.
            int pos=intent.getIntExtra("pos",0);
            if(themes!=null && themes.size()>pos) {
                themes.get(pos).code = 99;
                // Sorts ascending by code, and Collections.sort is stable, so entries with code 99
                // move after those with code 1 and equal codes keep their order. Example: codes A1
                // B1 C99 D1 with pos 0 become A99 B1 C99 D1, then sort to B1 D1 A99 C99.
                Collections.sort(themes, new Comparator() {


                    public int compareByCode(ResultInfo a, ResultInfo b) {
                        return Integer.valueOf(a.code).compareTo(Integer.valueOf(b.code));
                    }

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByCode((ResultInfo) lhs, (ResultInfo) rhs);
                    }
                });
                if(adapter!=null){
                    adapter.setItems(themes);
                }
            }


        }
    };
    public GiftThemeListFragment(Context context, ImageLoader imageLoader){
        this.context=context;
        this.imageLoader = imageLoader;

    }
    private void loadThemes() {
        themes=new ArrayList<>();
        if(GiftThemeListActivity.themeNames!=null) {
            int size=GiftThemeListActivity.themeNames.size();
            // AppState.selectedIndexes is shared state, refilled here with multiples of 10. For 25
            // names the loop adds 0, 10 and 20, then adds 30, sees 30 > 25 and stops, giving [0,
            // 10, 20, 30].
            AppState.selectedIndexes.clear();
            int start=0;
            for (int i=0;i<size;i++){
                AppState.selectedIndexes.add(start);
                if(start>size){
                    break;
                }
                start=start+10;
            }
            String path = Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/Themes";
            for (int i=0;i<size;i++) {
                String theme = GiftThemeListActivity.themeNames.get(i);
                // The index i counts positions in themeNames, not in themes, so contains(i) tests
                // the name's index even after names without the "n" prefix are skipped.
                if (theme.startsWith("n")) {
                    File file = new File(path, theme + ".png");
                    ResultInfo item = new ResultInfo();
                    item.name = theme;
                    item.success=false;
                    if (file.exists()) {
                        item.code = 99;
                    } else {
                        item.code = 1;
                    }

                    themes.add(item);
                    if(AppState.isNetworkAvailable(getActivity()) && AppState.selectedIndexes.contains(i)) {
                        item = new ResultInfo();
                        item.name = theme;
                        if (file.exists()) {
                            item.code = 99;
                        } else {
                            item.code = 1;
                        }
                        item.success=true;
                        themes.add(item);
                    }
                }

            }
        }

        adapter = new GiftThemeAdapter(context,themes,imageLoader);
        recyclerView.setAdapter(adapter);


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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        setupRecycler(view);

        loadThemes();
        // Registered after loadThemes, so themes already exists when a broadcast arrives. It is
        // unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("refreshadapter"));

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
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
