/*
 * Lists ThemeItem entries as square cards. Each card shows the item's thumbnail over a background
 * image read from one fixed file in the app folder on external storage. A card also shows a
 * download badge when needsDownload is set, and a selection mark when its name matches the theme
 * named by AppState.themeFilePath at construction. Each clickable view carries its holder as a
 * tag, so onClick can find the row through getAdapterPosition. A thumbnail tap then asks the
 * ThemeListFragment to download the theme, clears the selection kept in AppState, or stores the
 * title and asks the fragment to select the theme.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/******************************************************************************************
 * THEME LIST ADAPTER
 **/
public class ThemeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * A private copy filled by the constructor and setItems, not the caller's list.
     */
    ArrayList<ThemeItem> items = new ArrayList<>();
    ImageLoader imageLoader;
    /**
     * Receives the downloadTheme and selectTheme calls made from onClick.
     */
    ThemeListFragment listener;
    /**
     * Set only in the constructor and not recomputed by setItems.
     */
    String selectedTheme = "";
    private final Context context;
    String appFolderPath;

    public ThemeListAdapter(ThemeListFragment listener, Context context, ArrayList<ThemeItem> items,ImageLoader imageLoader){
        this.context = context;
        this.items.addAll(items);
        this.imageLoader = imageLoader;
        this.listener = listener;

        if (null != AppState.themeFilePath){
            File themeFile = new File(AppState.themeFilePath.replace("file://",""));
            if (themeFile.exists()){
                selectedTheme = themeFile.getName().replaceFirst("^n_","").replace(".png","").replace("thumb_","");
            }
        }

        // Every row uses this same file as its background image (see bindItem).
        appFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/"+this.context.getResources().getString(R.string.app_folder_name)+"/QyzxcTmp/0.jpg";
    }

    private void bindItem(int position, ThemeViewHolder holder) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader.displayImage(items.get(position).thumbnailPath.toString(), holder.thumbnail, options);
        imageLoader.displayImage("file://"+appFolderPath, holder.backgroundImage, options);

        // Both branches set the badge's visibility, so a recycled row never keeps the badge of its
        // previous item.
        if (items.get(position).needsDownload){
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.ic_file_download);
        } else {
            holder.downloadLayout.setVisibility(View.INVISIBLE);
        }

        // Uses the same stripping as the constructor, minus the "n_" prefix, and ignores case. For
        // example, an item named "thumb_Rose.png" becomes "Rose" and matches "rose".
        if (selectedTheme.equalsIgnoreCase(items.get(position).name.replace(".png","").replace("thumb_",""))){
            holder.selectionMark.setVisibility(View.VISIBLE);
        } else {
            holder.selectionMark.setVisibility(View.GONE);
        }

        holder.titleView.setText(items.get(position).name);
        holder.cardLayout.setVisibility(View.VISIBLE);
        holder.addView.setVisibility(View.GONE);

        // onClick casts the clicked view's tag to ThemeViewHolder. The title view gets a listener
        // but no tag here, so its clicks reach onClick with a null holder and fail the thumbnail
        // id check.
        holder.thumbnail.setTag(holder);
        holder.downloadButton.setTag(holder);
        holder.thumbnail.setTag(holder);
        holder.selectionMark.setTag(holder);
        holder.addContainer.setTag(holder);
    }

    private void bindPlaceholder(ThemeViewHolder holder) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Always 1, so onBindViewHolder always takes the bindItem branch.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if(viewType == 1){
            view = LayoutInflater.from(context).inflate(R.layout.row_card_themelist, parent, false);
            holder = new ThemeViewHolder(view);

            ((ThemeViewHolder) holder).cardView = (CardView) view.findViewById(R.id.card_view);
            ((ThemeViewHolder) holder).cardContainer = (LinearLayout) view.findViewById(R.id.llCard);
            ((ThemeViewHolder) holder).selectionMark = (ImageView) view.findViewById(R.id.ivSelection);

            // Card side is the screen width less 16 dp, plus 8 dp margins each side. On a 1080 px
            // screen at density 3 that is a 1032 px card with 24 px on either side, filling the
            // width exactly.
            int w = AppState.getScreenWidth() - AppState.dpToPx(16);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(w,w);
            cardParams.gravity = Gravity.CENTER_VERTICAL;
            cardParams.setMargins(AppState.dpToPx(8), AppState.dpToPx(8), AppState.dpToPx(8), AppState.dpToPx(8));
            ((ThemeViewHolder) holder).cardView.setLayoutParams(cardParams);

            ((ThemeViewHolder) holder).cardContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // The add view is 4 dp narrower than the screen and centred in its frame.
            int w2 = AppState.getScreenWidth() - AppState.dpToPx(4);
            FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(w2, w2);
            mParams.gravity = Gravity.CENTER;
            ((ThemeViewHolder)holder).addView = (LinearLayout)view.findViewById(R.id.ll_addview);
            ((ThemeViewHolder)holder).addView.setLayoutParams(mParams);
            ((ThemeViewHolder)holder).cardLayout = (LinearLayout)view.findViewById(R.id.llCard);
            ((ThemeViewHolder)holder).backgroundImage = (ImageView)view.findViewById(R.id.ivBCard);
            ((ThemeViewHolder)holder).thumbnail = (ImageView)view.findViewById(R.id.ivCard);
            ((ThemeViewHolder)holder).thumbnail.setOnClickListener(this);

            ((ThemeViewHolder)holder).downloadLayout = (LinearLayout)view.findViewById(R.id.llBtnCard);
            ((ThemeViewHolder)holder).downloadButton = (ImageButton)view.findViewById(R.id.ivBtnCard);

            ((ThemeViewHolder)holder).addContainer = (FrameLayout) view.findViewById(R.id.flCard);
            ((ThemeViewHolder) holder).addContainer.setOnClickListener(this);

            ((ThemeViewHolder)holder).titleView = (CustomTextView)view.findViewById(R.id.tvCard);
            ((ThemeViewHolder)holder).titleView.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThemeViewHolder viewHolder = (ThemeViewHolder)holder;
        int viewType = getItemViewType(position);
        if(viewType == 1){
            bindItem(position, viewHolder);
        } else if(viewType == 2){
            bindPlaceholder(viewHolder);
        }
    }

    /**
     * Swaps in a fresh copy of the given list and redraws all rows; selectedTheme is kept as it
     * was.
     */
    public void setItems(ArrayList<ThemeItem> result){
        this.items = new ArrayList<>();
        this.items.addAll(result);
        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        // The holder comes from the tag set in bindItem. getAdapterPosition gives the row's
        // current index in items.
        ThemeViewHolder holder = (ThemeViewHolder)v.getTag();
        if (v.getId() == R.id.ivCard) {
            if (items.get(holder.getAdapterPosition()).needsDownload){
                // The download name drops " Theme" and is lowercased, so "Rose Theme" becomes
                // "rose". The whole list is passed along with the position.
                listener.downloadTheme(items.get(holder.getAdapterPosition()).name.replace(" Theme", "").toLowerCase(), holder.getAdapterPosition(), items);
            } else if (holder.selectionMark.getVisibility()==View.VISIBLE) {
                // A visible mark means this tap deselects: the pending URL, theme file path and
                // AppState.selectedPosition are all cleared, and only this row's mark is hidden.
                AppState.pendingUrl = null;
                holder.selectionMark.setVisibility(View.GONE);
                AppState.themeFilePath = null;
                AppState.selectedPosition = -1;
            } else {
                // The title text is stored as the pending URL. The thumbnail path loses "_thumb"
                // before it goes to selectTheme, so ".../rose_thumb.png" becomes ".../rose.png".
                AppState.pendingUrl = (String)holder.titleView.getText();
                listener.selectTheme(items.get(holder.getAdapterPosition()).thumbnailPath.replace("_thumb", ""));
            }
        }
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;
        ImageView thumbnail;
        CustomTextView titleView;
        ImageButton downloadButton;
        ImageView selectionMark;
        FrameLayout addContainer;
        LinearLayout addView;
        LinearLayout downloadLayout;
        LinearLayout cardLayout;
        LinearLayout cardContainer;
        CardView cardView;
        public ThemeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
