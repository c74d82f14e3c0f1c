/*
 * Supplies the pages of a ViewPager: the square album at position 0, the portrait album at 1, and
 * the themes page at 2 and above. Every page gets the same Context and ImageLoader, and the page
 * count is fixed by the caller.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumPagerAdapter extends FragmentStatePagerAdapter {
    Context context;
    FragmentManager fragmentManager;
    int count;
	ImageLoader imageLoader;
    public AlbumPagerAdapter(FragmentManager fm, int counts, Context mContext, ImageLoader loader) {
        super(fm);
        fragmentManager = fm;
        context = mContext;
        count = counts;
        imageLoader = loader;
    }

    /**
     * Each call builds a new fragment. Any position outside 0 and 1, including one past the
     * expected count, falls through to a ThemesFragment.
     */
    @Override
    public Fragment getItem(int pos) {
        switch (pos) {
            case 0:
                return new SquareAlbumFragment(context, imageLoader);
            case 1:
                return new PortraitAlbumFragment(context, imageLoader);
            case 2:
                return new ThemesFragment(context, imageLoader);
            default:
                return new ThemesFragment(context, imageLoader);
        }
    }

    @Override
    public int getCount() {
        return count;
    }
	/**
	 * POSITION_NONE for every page makes FragmentStatePagerAdapter drop and rebuild all pages on
	 * notifyDataSetChanged, so each album reloads its filtered list.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
