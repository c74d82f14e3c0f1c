package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ThemePagerAdapter extends FragmentStatePagerAdapter{

    FragmentManager pagerManager;

    Context context=null;
    int count=0;
    ImageLoader imageLoader;
    /**
     * The page count is fixed here. getItem ignores pos, so every page is a new
     * GiftThemeListFragment sharing one context and image loader.
     */
    public ThemePagerAdapter(FragmentManager fm,int count,Context context, ImageLoader imageLoader){
        super(fm);
        this.pagerManager=fm;
        this.context=context;
        this.count=count;
        this.imageLoader = imageLoader;

    }
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int pos) {


        return new GiftThemeListFragment(context,imageLoader);



    }





    @Override
    public int getCount() {
        return this.count;
    }
}
