/*
 * Supplies ViewPager pages, one ImageView per URL added through addItem, each filled by the shared
 * ImageLoader instance, stretched with FIT_XY and given one common click listener. Because
 * getItemPosition always answers POSITION_NONE, every page is rebuilt whenever the pager is told
 * its data changed.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<String> imageUrls = null;
    private View.OnClickListener clickListener;

    public ImagePagerAdapter() {
        imageUrls = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewGroup) pager).removeView((View) view);
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        Context context = pager.getContext();
        ImageView imageview = new ImageView(context);

        ImageLoader.getInstance().displayImage(this.imageUrls.get(position), imageview);

        imageview.setScaleType(ImageView.ScaleType.FIT_XY);

        // The listener is read when each page is built, so setOnItemClickListener only affects
        // pages created after it is called.
        imageview.setOnClickListener(clickListener);

        pager.addView(imageview);

        return imageview;
    }
    public void setOnItemClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public void addItem(String url) {
        // Appending does not notify the pager, although getCount reports the larger size at once.
        this.imageUrls.add(url);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
