/*
 * Supplies ViewPager pages for a list of track photos, one ImageView per page holding the full
 * image from the images directory. Each page's view doubles as its key, and views are added to and
 * removed from the pager here. Because getItemPosition always returns POSITION_NONE, a data change
 * rebuilds every live page.
 */
package com.telrivik.skitracks.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telrivik.skitracks.CoreApplication;
import com.telrivik.skitracks.dataobjects.CCTrackPhoto;
import com.telrivik.skitracks.utils.BitmapUtils;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Public and shared by reference with the caller's list.
     */
    public ArrayList<CCTrackPhoto> photos;

    public PhotoPagerAdapter(Context context, ArrayList<CCTrackPhoto> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(View collection, int position) {

        ImageView img = new ImageView(this.context);

        Bitmap bmp = BitmapUtils.loadBitmap(new File(CoreApplication.IMAGES_DIR + File.separator + photos.get(position).getImage()));
        if (bmp != null) {
            img.setImageBitmap(bmp);
        } else {
            img.setBackgroundColor(Color.RED);
        }
        ((ViewPager) collection).addView(img);
        return img;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ImageView img = (ImageView) view;
        try {
            final BitmapDrawable drawable = (BitmapDrawable) img.getDrawable();
            final Bitmap bitmap = drawable.getBitmap();

            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            Timber.e(e, null);
        }

        ((ViewPager) collection).removeView(img);
    }

    /**
     * Replaces the list without notifying the pager; under PagerAdapter's contract,
     * notifyDataSetChanged is needed for the pager to pick up the change.
     */
    public void setPhotos(ArrayList<CCTrackPhoto> photos) {
        this.photos = photos;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged destroys and recreates all live
        // pages.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public void startUpdate(View container) {

    }

    @Override
    public Parcelable saveState() {
        // No state is saved, so restoreState has nothing to restore.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
