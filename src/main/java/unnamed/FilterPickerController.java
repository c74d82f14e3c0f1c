/*
 * Builds the filter menu in createView: it decodes one small thumbnail, adds a "None" entry and
 * then one entry per name in vm_filter_names. Each entry's tag is its filter index, where -1 means
 * no filter. A click writes that index to AppState.selectedPosition, re-runs highlight over every
 * entry and calls refreshPager. listLayout is only assigned in createView, so highlight and
 * addEntry rely on createView having run.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

import daily.tools.anniversaryvideo.maker.R;

/**
 * The video maker's filter menu: "None" and each of ImageFilter's filters, shown on a small copy of
 * the first prepared photo. A pick stores the filter in AppState.selectedPosition (-1 for none)
 * and rebuilds the preview pager.
 */
public class FilterPickerController {

    VideoMakerActivity activity;
    LayoutInflater inflater;
    LinearLayout listLayout;

    public FilterPickerController(VideoMakerActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @SuppressLint("InflateParams")
    public View createView() {
        View v = inflater.inflate(R.layout.view_filter_picker, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        listLayout = (LinearLayout) v.findViewById(R.id.llFilterList);

        // One decoded thumbnail serves every entry. Each filtered entry gets the result of
        // ImageFilter.apply on it, and "None" shows the thumbnail itself.
        Bitmap thumb = loadThumb();
        addEntry(-1, activity.getString(R.string.vm_filter_none), thumb);
        String[] names = activity.getResources().getStringArray(R.array.vm_filter_names);
        // Filter index i is the position of its name in vm_filter_names, so the array order must
        // match ImageFilter's numbering.
        for (int i = 0; i < names.length; i++)
            addEntry(i, names[i], new ImageFilter(activity, thumb).apply(i, false));
        highlight();
        return v;
    }

    /** QyzxcTmp/0.jpg decoded at about the entry size. */
    private Bitmap loadThumb() {
        String path = Environment.getExternalStorageDirectory().getPath() + "/"
                + activity.getString(R.string.app_folder_name) + "/QyzxcTmp/0.jpg";
        int size = AppState.dpToPx(64);
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        // The first decode reads only the image's dimensions, so a sample size can be chosen
        // before any pixels are loaded. The target is 64dp, for example 192 px at a density of 3.
        BitmapFactory.decodeFile(path, op);
        op.inSampleSize = VideoMakerActivity.calculateInSampleSize(op, size, size);
        op.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, op);
    }

    private void addEntry(final int filter, String name, Bitmap preview) {
        View entry = inflater.inflate(R.layout.row_filter, listLayout, false);
        ((ImageView) entry.findViewById(R.id.ivFilterThumb)).setImageBitmap(preview);
        ((TextView) entry.findViewById(R.id.tvFilterName)).setText(name);
        entry.setTag(filter);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.selectedPosition = filter;
                highlight();
                activity.refreshPager();
            }
        });
        listLayout.addView(entry);
    }

    /** Marks the entry of the current filter. */
    private void highlight() {
        for (int i = 0; i < listLayout.getChildCount(); i++) {
            View entry = listLayout.getChildAt(i);
            // The tag is unboxed and compared by value with the stored index, so exactly one entry
            // matches whenever the index is -1 or a valid filter.
            boolean selected = (Integer) entry.getTag() == AppState.selectedPosition;
            entry.setBackgroundResource(selected ? R.color.vm_filter_selected : R.color.trans);
            ((TextView) entry.findViewById(R.id.tvFilterName)).setTextColor(ContextCompat.getColor(
                    activity, selected ? R.color.text_dark : R.color.text_light));
        }
    }
}
