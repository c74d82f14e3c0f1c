/*
 * Shows sticker images, given as path strings, in square cells one third of the screen wide, with
 * a tappable check-mark icon over each. Selection is held in the static selectedPosition, mirrored
 * into StickerActivity.selectedIndex on each tap. The selectedView field remembers the icon
 * currently showing the mark, so the next tap can clear it before marking the new one. setItems
 * resets the selection, and getSelectedPath returns the chosen path or "" when nothing is
 * selected.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.StickerActivity;

import java.util.ArrayList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ArrayList<String> paths = new ArrayList<>();
    ImageLoader imageLoader;
    private Context context;
    /**
     * Overwritten by every onCreateViewHolder call, so it refers only to the most recently created
     * holder.
     */
    StickerViewHolder holder = null;
    public static int defaultIndex = 0;
    /**
     * Static, so it is shared by every StickerAdapter instance; -1 means no selection.
     */
    public static int selectedPosition = -1;

    public StickerAdapter(Context context, ImageLoader imageLoader){
        this.context = context;
        this.imageLoader = imageLoader;
    }
    /**
     * The icon that last received the check mark, whether from a tap or from bindItem.
     */
    ImageView selectedView = null;
    private void bindItem(int position, StickerViewHolder holder) {
        imageLoader.displayImage(paths.get(position), holder.stickerImage, new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build());

        // Every bind clears the row's check mark and shows it again on the selected row, so a row
        // scrolled back into view keeps its selection.
        holder.selectIcon.setImageBitmap(null);
        if (position == selectedPosition) {
            holder.selectIcon.setImageResource(R.drawable.select);
            selectedView = holder.selectIcon;
        }

        // The select icon's listener reads this position back to record the selection.
        holder.stickerImage.setTag(position);
        holder.selectIcon.setTag(position);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        holder = null;
        View view;
        view = LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false);

        holder = new StickerViewHolder(view);
        holder.stickerImage = (ImageView) view.findViewById(R.id.iv_sticker);
        holder.stickerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        holder.selectIcon = (ImageView) view.findViewById(R.id.iv_select);
        holder.selectIcon.setImageBitmap(null);
        holder.frame = (FrameLayout)view.findViewById(R.id.fl_layout);

        holder.selectIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // For example, a 1080 px screen gives 360 px square cells.
        int width = AppState.getScreenWidth() / 3;
        holder.frame.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, width));
        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous mark, marks the tapped icon, then stores its position in
                // both the adapter's and the activity's static fields.
                if ( null != selectedView )
                {
                    selectedView.setImageBitmap(null);
                }
                ImageView v = (ImageView)view;

                v.setImageResource(R.drawable.select);
                StickerAdapter.selectedPosition = Integer.parseInt(String.valueOf(view.getTag()));
                StickerActivity.selectedIndex = Integer.parseInt(String.valueOf(view.getTag()));
                selectedView = v;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickerViewHolder viewHolder = (StickerViewHolder)holder;
        bindItem(position, viewHolder);
    }

    /**
     * Clears and refills this adapter's own list rather than keeping the caller's list. The
     * selection is cleared with it.
     */
    public void setItems(ArrayList<String> result){
        selectedPosition = -1;
        this.paths.clear();
        this.paths.addAll(result);
        this.notifyDataSetChanged();
    }

    public String getSelectedPath(){
        // Guards the -1 "nothing selected" case, which returns "" instead of indexing the list.
        if(this.selectedPosition != -1) {
            return this.paths.get(this.selectedPosition);
        }
        return "";
    }

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView stickerImage;
        ImageView selectIcon;
        FrameLayout frame;
        public StickerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
