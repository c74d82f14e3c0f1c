/*
 * Shows albums in a RecyclerView, each row with a rounded cover image, a name and a count badge,
 * on alternating white and light grey backgrounds. The constructor copies the given albums and
 * refills the shared AppState.selectedIndexes. Binding takes the badge for rows 0 and 1 from this
 * adapter's own list, and for every other row from AppState.albums, matched by albumId. A tap
 * sends the row's position, stored as the cell's tag during binding, to openAlbum on the context,
 * so the context must be an AlbumListActivity.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.AlbumListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.util.ArrayList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    ImageLoader imageLoader;
    /**
     * The adapter's own list. addAll copies the references, so later changes to the caller's list
     * are not seen, but the AlbumInfo objects are shared, and setAlbumCount changes them in place.
     */
    ArrayList<AlbumInfo> albums = new ArrayList<AlbumInfo>();
    private Context context;

    public AlbumListAdapter(Context context, ImageLoader mImageLoader, ArrayList<AlbumInfo> array) {
        this.context = context;
        this.imageLoader = mImageLoader;
        albums.addAll(array);
        // Clearing first makes a new adapter replace the shared set instead of adding to it.
        AppState.selectedIndexes.clear();

        // k starts at 1 and grows by 10 on each pass, and the loop runs size - 1 times at most.
        // With 25 albums it adds 1, 11 and 21; on the fourth pass it adds 31, sees 31 > 25 and
        // breaks. The check comes after the add, so one value past the size can be stored. With 0
        // or 1 album nothing is added.
        int k = 1;
        for (int i = 1; i < albums.size(); i++) {

            AppState.selectedIndexes.add(k);

            if (k > albums.size()) {
                break;
            }

            k = k + 10;
        }
    }

    /**
     * Fills one row from albums[position] and stores the position as the cell's tag, which onClick
     * reads back.
     */
    private void bindAlbumItem(final int position, AlbumViewHolder holder) {

        // A radius of 1000 rounds the corners as far as the image size allows. The image is cached
        // in memory and on disk, and RGB_565 uses two bytes per pixel with no alpha channel.
        imageLoader.displayImage(albums.get(position).uri.toString(),
                holder.photo, new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(1000))
                        .showImageOnLoading(android.R.drawable.screen_background_light)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)

                        .bitmapConfig(Bitmap.Config.RGB_565).build());

        holder.nameView.setText(albums.get(position).name);

        holder.addView.setVisibility(View.GONE);

        // The tag is the position at bind time, so onClick opens the album this row now shows.
        holder.cellLayout.setTag(position);
        // Position 0 is white, 1 grey, 2 white, and so on.
        if (position % 2 == 0) {
            holder.parentCell.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.parentCell.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }

        AppState.getScreenWidth();

        // The first two rows take their badge from the album's photoCount field, which setAlbumCount
        // sets. A value of 0 hides the badge.
        if (position == 0 || position == 1) {
            if (albums.get(position).photoCount == 0) {
                holder.countView.setText("");
                holder.countFrame.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.countView.setText(albums.get(position).photoCount + "");
                holder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
            }

        } else {
            // Other rows clear the badge first, so a recycled holder never keeps an old count.
            // They then show the selectedCount of an albums entry with the same albumId. If
            // several entries match, the last one wins.
            int size = AppState.albums.size();

            holder.countView.setText("");
            holder.countFrame.setBackgroundColor(Color.TRANSPARENT);

            if (size > 0) {
                for (int j = 0; j < size; j++) {
                    // equals is called on the AppState entry's albumId, so every entry in
                    // AppState.albums needs a non-null albumId.
                    if (AppState.albums.get(j).albumId.equals(albums.get(position).albumId)) {
                        if (AppState.albums.get(j).photoCount == 0) {
                            holder.countView.setText("");
                            holder.countFrame.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            holder.countView.setText("" + AppState.albums.get(j).photoCount);
                            holder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
                        }
                    }
                }
            }

        }

    }

    @Override
    public int getItemViewType(int position) {

        // Every position reports type 1, so onCreateViewHolder always takes case 1 and
        // onBindViewHolder always calls bindAlbumItem.
        return 1;
    }

    private void bindHeader(AlbumViewHolder holder) {

    }

    @Override
    public int getItemCount() {

        return albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 1.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 1:
                // attachToRoot is false because the RecyclerView attaches the row itself.
                View view = LayoutInflater.from(context).inflate(R.layout.row_album_list, parent, false);
                holder = new AlbumViewHolder(view);
                ((AlbumViewHolder) holder).parentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
                ((AlbumViewHolder) holder).cellLayout = (LinearLayout) view.findViewById(R.id.llGridCell);
                ((AlbumViewHolder) holder).cellLayout.setOnClickListener(this);
                ((AlbumViewHolder) holder).photo = (ImageView) view.findViewById(R.id.ivAlbumPhoto);
                ((AlbumViewHolder) holder).nameView = (CustomTextView) view.findViewById(R.id.tvAlbumName);
                ((AlbumViewHolder) holder).countFrame = (FrameLayout) view.findViewById(R.id.flCount);
                ((AlbumViewHolder) holder).countView = (CustomTextView) view.findViewById(R.id.tvCount);
                ((AlbumViewHolder) holder).addView = (LinearLayout) view.findViewById(R.id.lladdview);
                break;
        }

        return holder;
    }

    /**
     * Stores the count in the album's photoCount field and redraws the whole list. Only positions 0 and
     * 1 display this value.
     */
    public void setAlbumCount(int position, int count) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size - 1.
        albums.get(position).photoCount = count;
        // Rebinds every row, not only the changed one.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AlbumViewHolder instances.
        AlbumViewHolder itemHolder = (AlbumViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindAlbumItem(position, itemHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(itemHolder);
        }
    }

    /**
     * Its fields are filled by onCreateViewHolder, not by its constructor.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView photo;
        CustomTextView nameView;
        LinearLayout cellLayout, addView;
        LinearLayout parentCell;
        FrameLayout countFrame;
        CustomTextView countView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in bindAlbumItem; it is turned into a string and parsed back.
        // The cast needs the context to be an AlbumListActivity, or it throws ClassCastException.
        if (v.getId() == R.id.llGridCell) {
            ((AlbumListActivity) context).openAlbum(Integer.parseInt(String.valueOf(v.getTag())));
        }
    }

}
