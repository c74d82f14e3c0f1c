package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds count tabs, and every tab shows a ThemeFragment built from the same context, loader and
 * bucket.
 */
public class ThemeListPagerAdapter extends FragmentStatePagerAdapter {
    FragmentManager fragmentManager;
    Context context;
    int count, bucketId;
    ImageLoader imageLoader;

    public ThemeListPagerAdapter(FragmentManager fm, int tabCount, Context context1, ImageLoader loader, int bucketId) {
        super(fm);
        fragmentManager = fm;
        context = context1;
        count = tabCount;
        imageLoader = loader;
        this.bucketId = bucketId;
    }

    // POSITION_NONE lets the pager recreate every page when the data changes
    @Override
public int getItemPosition(Object object) {
    return POSITION_NONE;
}

    @Override
    public Fragment getItem(int position) {
        // Position is not used, so every page gets a new, identical ThemeFragment.
        return new ThemeFragment(context,imageLoader,bucketId);
    }

    /**
     * Only hands off to the super class. There is no extra cleanup per page.
     */
    @Override
    public void destroyItem(View collection, int position, Object o) {
        super.destroyItem(collection,position,o);
    }

    @Override
    public int getCount() {
        return count;
    }
}
