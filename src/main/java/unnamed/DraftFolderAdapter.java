/*
 * Binds the static list AlbumFolderFragment.folderNames to rows showing each draft's first frame
 * and name. The adapter keeps no copy: the item count and each bind read that list directly, so
 * the fragment must notify the adapter after changing it. The adapter itself is the click listener
 * for every row, and it finds the folder through the row's tag.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import daily.tools.anniversaryvideo.maker.R;

/**
 * The draft folders of AlbumFolderFragment.folderNames, each with its frame_00001.jpg. A tap
 * hands the folder name to the fragment's startPrepare.
 */
public class DraftFolderAdapter extends RecyclerView.Adapter<DraftFolderAdapter.FolderHolder> implements View.OnClickListener {

    Context context;
    ImageLoader imageLoader;
    AlbumFolderFragment fragment;
    String appFolder;

    public DraftFolderAdapter(Context context, ImageLoader loader, AlbumFolderFragment fragment) {
        this.context = context;
        this.imageLoader = loader;
        this.fragment = fragment;
        // Drafts live under the external storage root in a folder named by the app_folder_name
        // string resource.
        appFolder = Environment.getExternalStorageDirectory().getPath() + "/"
                + context.getResources().getString(R.string.app_folder_name);
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_draft_folder, parent, false);
        view.setOnClickListener(this);
        FolderHolder holder = new FolderHolder(view);
        holder.thumb = (ImageView) view.findViewById(R.id.ivDraftThumb);
        holder.name = (TextView) view.findViewById(R.id.tvDraftName);
        return holder;
    }

    @Override
    public void onBindViewHolder(FolderHolder holder, int position) {
        String name = AlbumFolderFragment.folderNames.get(position);
        imageLoader.displayImage("file://" + appFolder + "/" + name + "/frame_00001.jpg", holder.thumb);
        holder.name.setText(name);
        // The tag is reset on each bind, so a recycled row reports its current folder when tapped.
        holder.itemView.setTag(name);
    }

    @Override
    public int getItemCount() {
        return AlbumFolderFragment.folderNames.size();
    }

    @Override
    public void onClick(View v) {
        fragment.startPrepare((String) v.getTag());
    }

    static class FolderHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView name;

        FolderHolder(View itemView) {
            super(itemView);
        }
    }
}
