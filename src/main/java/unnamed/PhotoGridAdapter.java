/*
 * Binds each entry of the shared photo list in AppState to a grid cell and loads its image through
 * the given ImageLoader. Selected entries get a dark overlay and an icon. A tap on the overlay
 * flips the entry's selectionNumber between -1 and the next number from PreferenceManager. It then
 * keeps the static selectedCount, AppState.currentIndex and the activity's count label in step.
 * While the grid first fills, each cell scales in from zero; after the last entry has been bound
 * once, binding stops animating.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.instagram.InstaMainActivity;
import daily.tools.anniversaryvideo.maker.tovideo.utils.PreferenceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Grid over AppState.instagramPhotos. Tapping a cell's overlay toggles that photo's selection and
 * moves the shared counters by one.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Static, so every instance of this adapter shares the count and it outlives any single one.
     * onClick moves it by one on each tap.
     */
    public static int selectedCount=0;
    ImageLoader imageLoader;
    int itemCount=0;
    /**
     * Highest position bound so far. It only grows, so scrolling back up never lowers it.
     */
    private int lastPosition = 0;
    private Context context;
    /**
     * Starts false, so cells animate in until animateIn sees the last position and sets it true.
     */
    private boolean animationEnabled = false;

    public PhotoGridAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        // Read once here. Photos added to AppState.instagramPhotos later do not move the point where
        // the intro animation stops.
        itemCount=getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PhotoViewHolder vh = null;
        switch (viewType) {
            case 1:
                View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
                vh = new PhotoViewHolder(itemLayoutView);
                vh.cellFrame = (FrameLayout) itemLayoutView.findViewById(R.id.flGridCell);
                vh.photo = (ImageView) itemLayoutView.findViewById(R.id.ivPhoto);
                // The height is a third of AppState.getScreenWidth(). The overlay gets the same
                // params, so it covers the photo exactly.
                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3);
                vh.photo.setLayoutParams(params1);
                vh.selectionOverlay = (ImageView) itemLayoutView.findViewById(R.id.ivSelection);
                // One listener, this adapter, serves the overlay of every cell.
                vh.selectionOverlay.setOnClickListener(this);
                vh.selectionOverlay.setLayoutParams(params1);
                vh.selectionIcon = (ImageView) itemLayoutView.findViewById(R.id.ivSelectionIcon);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindPhoto(position, viewHolder);
        } else if (getItemViewType(position) == 2) {
            bindPlaceholder(viewHolder);
        }
    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so the grid size follows that list whenever the adapter
        // is notified.
        return AppState.instagramPhotos.size();
    }

    private void bindPlaceholder(PhotoViewHolder holder) {
    }

    private void bindPhoto(int position, PhotoViewHolder holder) {
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory. The light
        // screen background shows while loading, and results are cached in memory and on disk.
        imageLoader.displayImage(AppState.instagramPhotos.get(position).imageUrl,
                holder.photo,
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(android.R.drawable.screen_background_light)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());

        // onClick reads the holder back from this tag to find the photo's position.
        holder.selectionOverlay.setTag(holder);
        if (lastPosition < position) {
            lastPosition = position;
        }
        animateIn(holder);

        // Views are recycled, so both branches set the icon and overlay. Otherwise a cell could
        // show an earlier photo's selection state.
        if (AppState.instagramPhotos.get(position).selectionNumber>=0) {
            holder.selectionIcon.setImageResource(R.drawable.ic_select_photo);
            holder.selectionOverlay.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            holder.selectionIcon.setImageBitmap(null);
            holder.selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    // scales the cell in until the last item has been shown once
    private void animateIn(PhotoViewHolder holder) {
        // Example: with 9 photos at construction, position 8 is the first bind where lastPosition
        // equals itemCount - 1. That cell still animates, and only later binds skip the scale-in.
        // If the list was empty at construction, itemCount - 1 is -1, lastPosition never matches
        // and every bind animates.
        if (!animationEnabled) {
            if (lastPosition == itemCount - 1) {
                setAnimationEnabled(true);
            }
            // The cell starts at zero size, then after a 500 ms delay grows to full size over 200
            // ms.
            holder.cellFrame.setScaleY(0.0f);
            holder.cellFrame.setScaleX(0.0f);
            holder.cellFrame.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    @Override
    public void onClick(View v) {
        // The entry is picked by the holder's adapter position read at tap time, not by the
        // position it had when bound.
        if (v.getId() == R.id.ivSelection) {
            PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
            if (AppState.instagramPhotos.get(holder.getAdapterPosition()).selectionNumber >= 0) {
                // Deselecting sets -1 and reverses a selection: selectedCount and
                // AppState.currentIndex each drop by one. The stored next number is not lowered,
                // so later picks keep getting higher numbers.
                AppState.instagramPhotos.get(holder.getAdapterPosition()).selectionNumber = -1;
                selectedCount--;
                holder.selectionIcon.setImageBitmap(null);
                holder.selectionOverlay.setBackgroundColor(Color.TRANSPARENT);
                AppState.currentIndex--;
                InstaMainActivity.updateSelectionCount();
            } else {
                // Example: if the stored next number is 4, this photo gets 4 and the store becomes
                // 5, so numbers follow the order in which photos were picked.
                int val = PreferenceManager.getNextSelectionNumber();
                AppState.instagramPhotos.get(holder.getAdapterPosition()).selectionNumber = val;
                PreferenceManager.setNextSelectionNumber(val + 1);
                selectedCount++;
                holder.selectionIcon.setImageResource(R.drawable.ic_select_photo);
                holder.selectionOverlay.setBackgroundColor(Color.parseColor("#66000000"));
                AppState.currentIndex++;
                InstaMainActivity.updateSelectionCount();
            }
        }
    }

    /**
     * Holds the four views of one cell, looked up once in onCreateViewHolder so binding does no
     * view lookups.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout cellFrame;
        ImageView photo;
        ImageView selectionOverlay;
        ImageView selectionIcon;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }
}
