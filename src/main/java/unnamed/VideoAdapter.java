/*
 * Shows saved videos (NavItem entries) as fixed-width cards with titles and thumbnails. Each
 * thumbnail is decoded without being tied to a view and applied only if the holder still shows the
 * same row. Rows pop in with a scale animation until the last position has been bound, after which
 * animation stops. Each clickable view's tag holds its row's position. A thumbnail tap opens
 * VideoViewActivity with the file path; delete asks for confirmation, then removes the file and
 * its content entry and tells the VideoListFragment; share passes the path to the hosting
 * firstActivity.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import daily.tools.anniversaryvideo.maker.R;
import daily.tools.anniversaryvideo.maker.tovideo.activity.VideoViewActivity;
import daily.tools.anniversaryvideo.maker.tovideo.activity.firstActivity;
import daily.tools.anniversaryvideo.maker.tovideo.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/******************************************************************************************
 * VIDEO ITEMS ADAPTER
 **/
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * One interpolator shared by all instances, since it holds no per-animation state.
     */
    private final static Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * setVideos stores the caller's list itself rather than a copy.
     */
    ArrayList<NavItem> videos = new ArrayList<>();
    ImageLoader imageLoader;
    private Context context;
    /**
     * Cached by setVideos; animateItemIn compares lastBoundPosition with itemCount - 1 to decide
     * when to stop animating.
     */
    int itemCount = 0;
    VideoListFragment listener;

    public VideoAdapter(Context context, ImageLoader imageLoader, VideoListFragment listener){
        this.context = context;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    private void bindItem(int position, VideoViewHolder holder) {
        // In a NavItem, uri serves for the thumbnail and the content-resolver delete, subtitle
        // holds the file path, and title is the display name.
        Uri currentUri = videos.get(position).uri;

        // An empty URI shows the transparent colour. Decoding subsamples by powers of two, and
        // each load waits 100 ms before starting.
        DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.color.trans).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).delayBeforeLoading(100).displayer(new SimpleBitmapDisplayer()).build();
        // NonViewAware makes the loader decode to a 320 × 280 dp crop without touching any view,
        // so the listener below must set the bitmap itself.
        imageLoader.displayImage(currentUri.toString(), new NonViewAware(new ImageSize(AppState.dpToPx(320),AppState.dpToPx(280)), ViewScaleType.CROP), mDisplayImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {}

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

            @Override
            public void onLoadingCancelled(String imageUri, View view) {}

            @Override
            public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                // A holder recycled for another row before this load ended keeps that row's image.
                if (holder.getLayoutPosition() == position) {
                    holder.thumbnail.setImageBitmap(loadedImage);
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        });

        String title = videos.get(position).title;
        holder.contentView.setVisibility(View.VISIBLE);
        // A title of "trip.mp4" is shown as "trip".
        holder.titleView.setText(title.replace(".mp4",""));
        holder.thumbnail.setTag(position);
        holder.deleteButton.setTag(position);
        holder.shareButton.setTag(position);

        // The animation check runs before lastBoundPosition is raised to this position, so it sees
        // the highest position bound before this one.
        animateItemIn(holder);

        // lastBoundPosition only ever grows, tracking the highest position bound so far.
        if (lastBoundPosition < position){
            lastBoundPosition = position;
        }
    }

    /**
     * Example with 5 videos: binding positions 0 to 4 animates each row and leaves
     * lastBoundPosition at 4. The next bind sees 4 == itemCount - 1, pauses animations, and still
     * animates that one row; later binds skip. With one video, the first bind already pauses.
     */
    private void animateItemIn(VideoViewHolder holder) {
        if(!animationsPaused){
            if(lastBoundPosition == itemCount-1){
                setAnimationsPaused(true);
            }
            // The thumbnail starts collapsed, then grows to full size over 200 ms after a 500 ms
            // delay, decelerating.
            holder.thumbnail.setScaleY(0);
            holder.thumbnail.setScaleX(0);

            holder.thumbnail.animate().scaleY(1).scaleX(1).setDuration(200).setInterpolator(decelerateInterpolator).setStartDelay(500).start();
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Neither field is reset by setVideos; animations resume only through
     * setAnimationsPaused(false).
     */
    private int lastBoundPosition = 0;
    private boolean animationsPaused = false;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_cardvideo_list, parent, false);

        VideoViewHolder holder = new VideoViewHolder(view);

        holder.cardView = (CardView) view.findViewById(R.id.card_view);
        // The card is always 320 dp wide and centred by equal side margins. For example, on a 1080
        // px screen at density 3 the card is 960 px with 60 px margins on each side.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(AppState.dpToPx(320), FrameLayout.LayoutParams.WRAP_CONTENT);
        int w = (AppState.getScreenWidth() - AppState.dpToPx(320)) / 2;
        cardParams.gravity = Gravity.CENTER_VERTICAL;
        cardParams.setMargins(w, AppState.dpToPx(8), w, AppState.dpToPx(8));
        holder.cardView.setLayoutParams(cardParams);

        holder.thumbnail = (ImageView) view.findViewById(R.id.ivVideoThumb);
        holder.thumbnail.setOnClickListener(this);
        holder.titleView = (CustomTextView) view.findViewById(R.id.tvVideoTitle);
        holder.contentView = (LinearLayout) view.findViewById(R.id.ll_contentView);

        holder.deleteButton = (ImageButton)view.findViewById(R.id.ivBtnDelete);
        holder.deleteButton.setOnClickListener(this);

        holder.shareButton = (ImageButton)view.findViewById(R.id.ivBtnShare);
        holder.shareButton.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerHolder, int position) {
        VideoViewHolder holder = (VideoViewHolder) recyclerHolder;
        bindItem(position, holder);
    }

    /**
     * Also refreshes the cached itemCount used by animateItemIn before redrawing.
     */
    public void setVideos(ArrayList<NavItem> result){
        this.videos = result;
        this.itemCount = getItemCount();
        this.notifyDataSetChanged();
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CustomTextView titleView;
        ImageButton deleteButton;
        ImageButton shareButton;
        LinearLayout contentView;
        CardView cardView;
        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setAnimationsPaused(boolean val){
        this.animationsPaused = val;
    }

    @Override
    public void onClick(View view) {
        // The thumbnail, delete and share buttons all carry the Integer position set in bindItem.
        int position = Integer.parseInt(String.valueOf(view.getTag()));

        switch (view.getId()){
            case R.id.ivVideoThumb:
                // The file path is passed as "videourl", together with "fromactivity" set to
                // "main".
                String path = videos.get(position).subtitle;
                Intent intent = new Intent(context, VideoViewActivity.class);
                intent.putExtra("videourl", path);
                intent.putExtra("fromactivity", "main");
                context.startActivity(intent);
                break;
            case R.id.ivBtnDelete:
                if (null != context){
                    final AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
                    dBuilder.setMessage("Are you sure to delete this video?");
                    dBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position was captured when the dialog opened. The
                            // content-resolver delete runs only if the file existed, and its
                            // exceptions are printed and ignored.
                            String filepath = videos.get(position).subtitle;
                            Uri uri         = videos.get(position).uri;

                            File file = new File(filepath);
                            if ( file.exists() ) {
                                file.delete();

                                try
                                {
                                    context.getContentResolver().delete(uri, null, null);
                                }
                                catch(Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            // The fragment is told to remove the row even when the file was
                            // already missing.
                            listener.deleteVideo(position);
                            dialog.dismiss();
                        }
                    });
                    dBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    Dialog mDialog = dBuilder.create();
                    mDialog.show();
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(mDialog.getWindow().getAttributes());
                    // On screens at least 720 px wide the dialog is 320 dp wide. Narrower screens
                    // use the full width, less an 8 dp margin (given as a fraction of the width).
                    if ( AppState.getScreenWidth() >= 720 )
                        params.width = AppState.dpToPx(320);
                    else {
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.horizontalMargin = (float) AppState.dpToPx(8) / AppState.getScreenWidth();
                    }
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    // The width and margin rule takes effect here, applied to the dialog's window
                    // after show().
                    mDialog.getWindow().setAttributes(params);
                }
                break;
            case R.id.ivBtnShare:
                ((firstActivity)context).shareVideo(videos.get(position).subtitle);
                break;
            default:
                break;
        }
    }
}
