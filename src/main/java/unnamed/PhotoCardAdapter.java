/*
 * Shows theme items as cards in a RecyclerView. The card size depends on the layout type passed
 * in: "square", "portrait", or any other value. Thumbnails load through Universal Image Loader,
 * from a remote path for items that still need downloading and from a local file for the rest. A
 * card is marked when it matches the theme named by AppState.themeFilePath, and a selection icon
 * follows ThemeListActivity.selectedThemeIndex. Taps are sent back to the hosting
 * ThemeListActivity, so the Context must be that activity.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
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

public class PhotoCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The adapter keeps its own list object; the ThemeItem objects in it are shared with the
     * caller.
     */
    ArrayList<ThemeItem> items = new ArrayList();
    ImageLoader imageLoader;
    /**
     * Stays empty unless themeFilePath names a file that exists. For example, "thumb_abc.png"
     * gives "abc".
     */
    String selectedName = "";
    String layoutType;
    private final Context context;

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        LinearLayout cardContainer;
        ImageView thumbnail;
        LinearLayout buttonContainer;
        ImageButton actionButton;
        CustomTextView titleText;
        ImageView selectionIcon;

        public CardViewHolder(View itemView) {
            super(itemView);
        }
    }

    public PhotoCardAdapter(Context context, ArrayList<ThemeItem> items, ImageLoader imageLoader, String type) {
        this.context = context;
        this.items.addAll(items);
        this.imageLoader = imageLoader;
        this.layoutType = type;
        // With no theme path, the constructor stops here and selectedName stays empty.
        if (AppState.themeFilePath == null) return;
        File file = new File(AppState.themeFilePath);
        if (file.exists()) {
            this.selectedName = file.getName().replace("thumb_", "").replace(".png", "");
        }
    }

    /**
     * Fills one card from the item at the given position. The download button, the "applied"
     * button and the selection icon are each shown or hidden, so a recycled card keeps nothing
     * from its last item.
     */
    private void bindCard(int position, CardViewHolder viewHolder) {
        // The placeholder shows while loading. Thumbnails are cached in memory and on disk, and
        // RGB_565 uses two bytes per pixel instead of four.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        if (this.items.get(position).needsDownload) {
            imageLoader.displayImage(this.items.get(position).thumbnailPath.toString(), viewHolder.thumbnail, options);
            viewHolder.buttonContainer.setVisibility(View.VISIBLE);
            viewHolder.actionButton.setImageResource(R.drawable.ic_file_download);
        } else {
            viewHolder.buttonContainer.setVisibility(View.INVISIBLE);
            imageLoader.displayImage("file://" + this.items.get(position).thumbnailPath.toString(), viewHolder.thumbnail, options);
        }
        String name = items.get(position).name.replace(".png", "");
        // The applied-theme check runs after the download check and wins: a matching card shows
        // the select icon even when it still needs downloading. The else branch hides the button
        // only for downloaded items, so download buttons stay visible.
        if (selectedName.equalsIgnoreCase(name.replace("thumb_", ""))) {
            viewHolder.buttonContainer.setVisibility(View.VISIBLE);
            viewHolder.actionButton.setImageResource(R.drawable.ic_select_photo);
        } else if (!this.items.get(position).needsDownload) {
            viewHolder.buttonContainer.setVisibility(View.INVISIBLE);
        }
        if (ThemeListActivity.selectedThemeIndex == position) {
            viewHolder.selectionIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectionIcon.setVisibility(View.GONE);
        }
        // After removing "thumb_" and ".png", the title skips the first two characters,
        // capitalises the third, and turns underscores into spaces. For example,
        // "thumb_n_happy_day.png" becomes "Happy day". The stripped name must have at least three
        // characters.
        viewHolder.titleText.setText(
                Character
                        .toUpperCase(name.replace("thumb_", "").substring(2).charAt(0)) + name
                        .replace("thumb_", "").substring(3)
                        .replace("_", " "));
        // The position is stored in both tags so onClick can find the item from the tapped view.
        viewHolder.thumbnail.setTag(position);
        viewHolder.actionButton.setTag(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns 1 for every position, so onCreateViewHolder always inflates the card layout and
     * onBindViewHolder always calls bindCard.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        CardViewHolder cardViewHolder = null;
        View v;
        if (i == 1) {
            v = LayoutInflater.from(this.context).inflate(R.layout.row_card_themelist, viewGroup, false);
            cardViewHolder = new CardViewHolder(v);
            cardViewHolder.cardView = (CardView) v.findViewById(R.id.card_view);
            cardViewHolder.cardContainer = (LinearLayout) v.findViewById(R.id.llCard);
            // Example at a screen width of 1080 px and density 3: a square card is 1032 px on each
            // side with 24 px margins. A portrait card is 840 px wide and 1140 px tall, centred by
            // 120 px side margins. Any other type gives a card 1032 px wide and 780 px tall.
            if (this.layoutType.equals("square")) {
                int wd = AppState.getScreenWidth() - AppState.dpToPx(16);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(wd, wd);
                cp.gravity = Gravity.CENTER_VERTICAL;
                cp.setMargins(AppState.dpToPx(8), AppState.dpToPx(8), AppState.dpToPx(8), AppState.dpToPx(8));
                cardViewHolder.cardView.setLayoutParams(cp);
                // The inner container fills the resized card.
                cardViewHolder.cardContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else if (this.layoutType.equals("portrait")) {
                int wd = AppState.getScreenWidth() - AppState.dpToPx(80);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(wd, AppState.getScreenWidth() + AppState.dpToPx(20));
                cp.gravity = Gravity.CENTER_VERTICAL;
                int x = (AppState.getScreenWidth() - wd) / 2;
                cp.setMargins(x, AppState.dpToPx(8), x, 0);
                cardViewHolder.cardView.setLayoutParams(cp);
                cardViewHolder.cardContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            } else {
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(AppState.getScreenWidth() - AppState.dpToPx(16), AppState.getScreenWidth() - AppState.dpToPx(100));
                cp.gravity = Gravity.CENTER_VERTICAL;
                cp.setMargins(AppState.dpToPx(8), AppState.dpToPx(8), AppState.dpToPx(8), AppState.dpToPx(8));
                cardViewHolder.cardView.setLayoutParams(cp);
                cardViewHolder.cardContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            cardViewHolder.thumbnail = (ImageView) v.findViewById(R.id.ivCard);
            cardViewHolder.selectionIcon = (ImageView) v.findViewById(R.id.ivSelection);
            cardViewHolder.thumbnail.setOnClickListener(this);
            cardViewHolder.buttonContainer = (LinearLayout) v.findViewById(R.id.llBtnCard);
            cardViewHolder.actionButton = (ImageButton) v.findViewById(R.id.ivBtnCard);
            cardViewHolder.actionButton.setOnClickListener(this);
            cardViewHolder.titleText = (CustomTextView) v.findViewById(R.id.tvCard);
        }
        return cardViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CardViewHolder cardHolder = (CardViewHolder) viewHolder;
        if (getItemViewType(position) == 1) {
            bindCard(position, cardHolder);
        } else if (getItemViewType(position) == 2) {
            bindHeader(cardHolder);
        }
    }

    private void bindHeader(CardViewHolder viewHolder) {
    }

    /**
     * Builds a new list instead of clearing the current one, so passing the adapter's own list
     * still works. It then rebinds every row.
     */
    public void replaceItems(ArrayList<ThemeItem> newItems) {
        this.items = new ArrayList();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Tapping a thumbnail selects it only if the item is already downloaded: it stores the index,
     * updates the activity title and rebinds all rows to move the selection icon. Tapping the
     * button on an item that still needs downloading asks the activity to download it, passing the
     * lowercased name without " Theme" and the position.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivCard) {
            int pos = Integer.parseInt(String.valueOf(v.getTag()));
            if (!this.items.get(pos).needsDownload) {
                ThemeListActivity.selectedThemeIndex = pos;
                ((ThemeListActivity) this.context).setSelectedTitle(this.items.get(pos).name);
                notifyDataSetChanged();
            }
        } else if (v.getId() == R.id.ivBtnCard) {
            int pos = Integer.parseInt(String.valueOf(v.getTag()));
            if (this.items.get(pos).needsDownload) {
                ((ThemeListActivity) this.context)
                        .downloadTheme(items.get(pos).name.replace(" Theme", "").toLowerCase(), pos);
            }
        }
    }
}
