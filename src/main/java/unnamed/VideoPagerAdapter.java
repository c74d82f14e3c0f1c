package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VideoPagerAdapter   extends FragmentStatePagerAdapter {

    Context context=null;
    ImageLoader imageLoader;
    int count=0;
    /**
     * The page count is fixed here. getItem ignores pos and always builds a new VideoListFragment
     * with the shared context and image loader. fm is passed only to the superclass.
     */
    public VideoPagerAdapter(FragmentManager fm,int count,Context context, ImageLoader imageLoader){
        super(fm);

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

        return new VideoListFragment(context,imageLoader);
    }


    @Override
    public void destroyItem(View container, int position, Object object) {
        super.destroyItem(container, position, object);

    }





    @Override
    public int getCount() {
        return this.count;
    }
}
