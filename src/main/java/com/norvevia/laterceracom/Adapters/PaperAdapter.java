/*
 * Supplies a list or grid with one ImageView per page URL from the array given to the constructor.
 * getView reuses recycled views and has Glide load each page image into them.
 */
package com.norvevia.laterceracom.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * One image per page of a digital paper edition, loaded with Glide from the page URLs.
 */
public class PaperAdapter extends BaseAdapter {
    private Context mContext;
    private String[] pages;

    public PaperAdapter(Context context, String[] pageUrls) {
        this.mContext = context;
        // The array is kept as passed, and count and items read it directly.
        this.pages = pageUrls;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object getItem(int position) {
        return pages[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            // Converts 180 dp to pixels: density 2.0 gives 360 px, and 1.5 gives 270 after
            // Math.round.
            int height = Math.round(180 * mContext.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // A recycled view already has its size and scale type.
            imageView = (ImageView) convertView;
        }
        // Glide replaces a load still pending on a recycled view, so an earlier page does not land
        // in this position.
        Glide.with(mContext).load(pages[position]).into(imageView);
        return imageView;
    }
}
