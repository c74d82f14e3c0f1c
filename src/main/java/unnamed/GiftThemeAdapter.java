/*
 * Shows gift themes from a list of ResultInfo items as square cards in a RecyclerView, each with a
 * thumbnail fetched through the shared ImageLoader and a download button. The thumbnail URI is a
 * decrypted prefix plus the item's name plus ".png". A code of 99 marks a theme as installed and
 * disables its button. A tap on an enabled button sends the item's name and position to the
 * hosting GiftThemeListActivity, which must be the adapter's context.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.GiftThemeListActivity;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.util.ArrayList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/******************************************************************************************
 * GIFT THEME ADAPTER
 **/
public class GiftThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The adapter keeps its own list: the constructor and setItems copy entries into it, so later
     * changes to the caller's list show only after another setItems call.
     */
    ArrayList<ResultInfo> items = new ArrayList<>();
    String currentName = "";
    int selectedPosition = 0;
    ImageLoader imageLoader;
    private final Context context;

    public GiftThemeAdapter(Context context, ArrayList<ResultInfo> items,ImageLoader imageLoader){
        this.context = context;
        this.items.addAll(items);
        this.imageLoader = imageLoader;
    }

    private void bindItem(int position, GiftViewHolder holder) {
        // The decrypted prefix, the item's name and ".png" together form the thumbnail URI
        // loaded for this row.
        String urlPrefix = Decryptor.decrypt("B70912ACFC73EF255FEB6A2F31807360B21BC2E989782EE6C3D6CB545A76007B7D4433943CEDE052FF5BBB972EEBBBB70A93D218BA89395CDB5D43D539C15DA7");
        String img = items.get(position).name;
        imageLoader.displayImage(urlPrefix + img + ".png", holder.thumbnail, new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());

        // Both branches set every button property, because a recycled holder may still carry the
        // state of an earlier row.
        if( items.get(position).code == 99){
            holder.downloadButton.setText("INSTALLED");
            holder.downloadButton.setEnabled(false);
            holder.downloadButton.setClickable(false);
        } else {
            holder.downloadButton.setText("DOWNLOAD");
            holder.downloadButton.setEnabled(true);
            holder.downloadButton.setClickable(true);
        }

        holder.cardLayout.setVisibility(View.VISIBLE);
        holder.addContainer.setVisibility(View.GONE);

        String tmp = img.replace("_thumb_", "");
        tmp = tmp.replace("_", " ");

        if (!AppState.isNetworkAvailable(context) || !items.get(position).success) {
        } else {
            holder.cardLayout.setVisibility(View.GONE);
            holder.addContainer.setVisibility(View.GONE);
        }

        // onClick reads this tag back to find which item the button belongs to.
        holder.downloadButton.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, and onCreateViewHolder builds a holder only for type 1, so the
        // two must stay in step.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if(viewType == 1){
            view = LayoutInflater.from(context).inflate(R.layout.row_card_themegift, parent, false);
            holder = new GiftViewHolder(view);

            // The add container is the screen width less 4 dp, and the thumbnail (below) is the
            // screen width less 16 dp. For example, a 1080 px screen at density 3 gives 1068 px
            // and 1032 px squares.
            int w = AppState.getScreenWidth() - AppState.dpToPx(4);
            FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(w, w);

            mParams.gravity = Gravity.CENTER;
            ((GiftViewHolder)holder).thumbnail = (ImageView) view.findViewById(R.id.ivCard);
            ((GiftViewHolder)holder).addContainer = (LinearLayout)view.findViewById(R.id.ll_addview);
            ((GiftViewHolder)holder).addContainer.setLayoutParams(mParams);
            ((GiftViewHolder)holder).cardLayout = (LinearLayout) view.findViewById(R.id.ll_card);

            int w2 = AppState.getScreenWidth() - AppState.dpToPx(4 * 4);
            LinearLayout.LayoutParams mParams2 = new LinearLayout.LayoutParams(w2, w2);

            ((GiftViewHolder)holder).thumbnail.setLayoutParams(mParams2);
            ((GiftViewHolder) holder).thumbnail.setOnClickListener(this);

            ((GiftViewHolder) holder).titleView = (CustomTextView)view.findViewById(R.id.tvCardTitle);
            ((GiftViewHolder) holder).downloadButton = (CustomTextView)view.findViewById(R.id.tvCardDownload);
            ((GiftViewHolder) holder).downloadButton.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates GiftViewHolder instances.
        GiftViewHolder viewHolder = (GiftViewHolder)holder;
        int viewType = getItemViewType(position);
        if(viewType == 1){
            bindItem(position, viewHolder);
        }
    }

    /**
     * Replaces the list with a fresh copy and redraws every row.
     */
    public void setItems(ArrayList<ResultInfo> result){
        this.items = new ArrayList<>();
        this.items.addAll(result);
        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.tvCardDownload){
            // The tag holds the Integer set in bindItem, read back through its string form. The
            // context cast fails with a ClassCastException if the adapter is hosted anywhere other
            // than GiftThemeListActivity.
            int position = Integer.parseInt(String.valueOf(v.getTag()));
            ((GiftThemeListActivity)context).downloadTheme(items.get(position).name, position);
        }
    }

    /**
     * Fields are filled in onCreateViewHolder, not in the constructor.
     */
    public static class GiftViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CustomTextView titleView;
        LinearLayout addContainer;
        CustomTextView downloadButton;
        LinearLayout cardLayout;
        public GiftViewHolder(View itemView) {
            super(itemView);
        }
    }
}
