/*
 * Binds music file names to rows and, on each bind, checks the static MusicFragment.musicFiles to
 * decide whether the file is already local. Tapping a local row returns its path and title as the
 * result of the hosting AudioSelectActivity and closes it. Tapping any other row asks the fragment
 * to download the file. setItems swaps in a new list, while refresh keeps the list and only
 * rebinds the rows. The context must be an AudioSelectActivity, since the click handler casts it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.AudioSelectActivity;

import java.util.ArrayList;

/**
 * The online music list: file names, local ones and the server's. A name already in
 * MusicFragment.musicFiles is returned to AudioSelectActivity; another is downloaded by the
 * fragment first, after which refresh() shows it as local.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

    Context context;
    ArrayList<String> names;
    MusicFragment fragment;

    public MusicAdapter(Context context, ArrayList<String> names, MusicFragment fragment) {
        this.context = context;
        this.names = names;
        this.fragment = fragment;
    }

    public void setItems(ArrayList<String> items) {
        names = items;
        notifyDataSetChanged();
    }

    /** Redraws the rows after a download changed MusicFragment.musicFiles. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_music, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position) {
        final String name = names.get(position);
        holder.nameView.setText(title(name));
        // The local check runs at bind time and is captured by the click listener, so a row keeps
        // its old state until refresh() or setItems rebinds it.
        final boolean local = MusicFragment.musicFiles.contains(name);
        holder.downloadView.setVisibility(local ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (local) {
                    Intent intent = new Intent();
                    // The path is the app folder's music subfolder plus the full file name, such
                    // as ".../music/love1.mp3", while audioname gets the title without its
                    // extension.
                    intent.putExtra("audiopath", Environment.getExternalStorageDirectory().getPath()
                            + "/" + context.getString(R.string.app_folder_name) + "/music/" + name);
                    intent.putExtra("audioname", title(name));
                    ((AudioSelectActivity) context).setResult(Activity.RESULT_OK, intent);
                    ((AudioSelectActivity) context).finish();
                } else {
                    fragment.downloadMusic(name);
                }
            }
        });
    }

    /** The name without its extension: "love1.mp3" shows as "love1". */
    static String title(String name) {
        // Only the last extension is removed, so "a.b.mp3" gives "a.b". dot > 0 keeps a name like
        // ".mp3" whole, and a name with no dot is returned unchanged.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    public static class MusicViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView downloadView;

        public MusicViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tvMusicName);
            downloadView = (TextView) itemView.findViewById(R.id.tvMusicDownload);
        }
    }
}
