package unnamed;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.veltefen.maker.VideoMakerActivity;

import daily.tools.anniversaryvideo.maker.R;

/**
 * The video maker's preview: one page per AppState.selectedPhotos entry, showing its prepared
 * QyzxcTmp/<i>.jpg under the chosen frame theme (AppState.themeFilePath), both with the chosen
 * filter, as the playback and the exported frames show them. The page's Edit button opens the
 * photo editor; the rest of the page takes no touches, so a tap there stays the pager's play/stop
 * click.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    VideoMakerActivity activity;
    ImageLoader imageLoader;
    LayoutInflater inflater;
    String framesDir;
    DisplayImageOptions options;

    public PreviewPagerAdapter(VideoMakerActivity activity, ImageLoader loader) {
        this.activity = activity;
        imageLoader = loader;
        inflater = LayoutInflater.from(activity);
        framesDir = Environment.getExternalStorageDirectory().getPath() + "/"
                + activity.getString(R.string.app_folder_name) + "/QyzxcTmp";
        // The editor rewrites the files under the same names, so nothing is cached. The filter
        // runs after decoding and leaves the decoded bitmap as it is.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        if (AppState.selectedPosition == -1)
                            return bitmap;
                        return new ImageFilter(PreviewPagerAdapter.this.activity, bitmap)
                                .apply(AppState.selectedPosition, false);
                    }
                }).build();
    }

    @Override
    public int getCount() {
        return AppState.selectedPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = inflater.inflate(R.layout.view_preview_page, container, false);
        ImageView image = (ImageView) page.findViewById(R.id.ivPreviewPage);
        String uri = "file://" + framesDir + "/" + position + ".jpg";
        // The activity's own loads may have cached an older version of this file.
        MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
        imageLoader.displayImage(uri, image, options);
        ImageView theme = (ImageView) page.findViewById(R.id.ivPreviewPageTheme);
        if (AppState.themeFilePath != null)
            imageLoader.displayImage(AppState.themeFilePath, theme, options);

        page.findViewById(R.id.tvEditPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openPhotoEditor(position);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
