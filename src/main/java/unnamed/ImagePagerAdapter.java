/*
 * Pager adapter whose page count is fixed when it is built. Every page, whatever its position, is
 * a new ThemeListFragment made from the same context and image loader.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    int count;
    ImageLoader imageLoader;

    public ImagePagerAdapter(FragmentManager fm, int tabCount, Context context1, ImageLoader loader) {
        super(fm);
        context = context1;
        count = tabCount;
        imageLoader = loader;
    }

    // POSITION_NONE lets the pager recreate every page when the data changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored, so all pages look alike, and a fresh fragment is made each time
        // the pager asks for one.
        return new ThemeListFragment(context,imageLoader);
    }

    @Override
    public int getCount() {
        return count;
    }
}
