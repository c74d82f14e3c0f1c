/*
 * Pager adapter whose page count is fixed when it is built. All of its pages are of one kind,
 * chosen once by mode.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ModePagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    int count;
    int mode=0;

    public ModePagerAdapter(FragmentManager fm, int tabCount, Context context1, int mode) {
        super(fm);
        context = context1;
        this.mode=mode;
        count = tabCount;
    }

    // POSITION_NONE lets the pager recreate every page when the data changes
    @Override
public int getItemPosition(Object object) {
    return POSITION_NONE;
}

    @Override
    public Fragment getItem(int position) {
        // Mode 0 gives a MusicFragment for every page. Any other value gives an
        // AudioSelectFragment, whatever the position.
        if(mode==0) return new MusicFragment(context);
        return new AudioSelectFragment(context);
    }

    @Override
    public int getCount() {
        return count;
    }
}
