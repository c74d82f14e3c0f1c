package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.DisplayAlbumActivity;

/**
 * The photos of one bucket, AppState.albums.get(bucketId), in a grid. A tap numbers a photo
 * in selection order or takes its number back. The numbers of all buckets stay 1..n, n being
 * AppState.currentIndex, so DisplayAlbumActivity's Next collects the photos in the order picked.
 */
@SuppressLint("ValidFragment")
public class ThemeFragment extends Fragment {

    Context context;
    ImageLoader imageLoader;
    int bucketId;
    AlbumInfo album;
    RecyclerView recyclerView;
    PhotoAdapter adapter;

    public ThemeFragment(Context context, ImageLoader loader, int bucketId) {
        this.context = context;
        this.imageLoader = loader;
        this.bucketId = bucketId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held here, so the grid keeps its photos when Next has cleared AppState.albums.
        album = AppState.albums.get(bucketId);
        View view = inflater.inflate(R.layout.view_album_photos, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new PhotoAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    void toggle(int position) {
        GalleryPhoto item = album.photos.get(position);
        if (item.selectionNumber >= 0) {
            // Every later number in every bucket moves down by one to close the gap.
            int number = item.selectionNumber;
            item.selectionNumber = -1;
            for (AlbumInfo bucket : AppState.albums) {
                for (GalleryPhoto photo : bucket.photos) {
                    if (photo.selectionNumber > number) {
                        photo.selectionNumber--;
                    }
                }
            }
            AppState.currentIndex--;
            adapter.notifyDataSetChanged();
        } else {
            AppState.currentIndex++;
            item.selectionNumber = AppState.currentIndex;
            adapter.notifyItemChanged(position);
        }
        DisplayAlbumActivity.updateTitle();
    }

    class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> implements View.OnClickListener {

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_pick_photo, parent, false);
            // Square cells, a third of the screen wide.
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3));
            view.setOnClickListener(this);
            PhotoHolder holder = new PhotoHolder(view);
            holder.photo = (ImageView) view.findViewById(R.id.ivPickPhoto);
            holder.number = (TextView) view.findViewById(R.id.tvPickNumber);
            return holder;
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            GalleryPhoto item = album.photos.get(position);
            imageLoader.displayImage(item.uri.toString(), holder.photo);
            holder.itemView.setTag(holder);
            if (item.selectionNumber >= 0) {
                holder.number.setText("" + item.selectionNumber);
                holder.number.setVisibility(View.VISIBLE);
            } else {
                holder.number.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return album.photos.size();
        }

        @Override
        public void onClick(View v) {
            // The layout position: the photos never move, and it stays valid between
            // notifyDataSetChanged and the next layout.
            toggle(((PhotoHolder) v.getTag()).getLayoutPosition());
        }
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView number;

        PhotoHolder(View itemView) {
            super(itemView);
        }
    }
}
