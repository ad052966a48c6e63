/*
 * Feeds a list of benefit rows. getView inflates item_benefits when no row is recycled and sets
 * the title, description and price tag, each rendered from HTML in Roboto Regular. It paints the
 * row's image from a base64 string through Utils.decodeBase64. Tapping a row opens
 * BenefitsDetailsView with the item's fields as extras and the forward animation. The list is held
 * by reference, so getCount and getItem read its current contents on every call.
 */
package com.norvevia.laterceracom.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.norvevia.laterceracom.Activities.BenefitsDetailsView;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.BensItem;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.vstechlab.easyfonts.EasyFonts;

import java.util.List;

public class BensInitAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<BensItem> newsItems;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    public BensInitAdapter(Activity activity, List<BensItem> feedItems) {
        this.activity = activity;
        this.newsItems = feedItems;
    }
    @Override
    public int getCount() {
        return newsItems.size();
    }
    @Override
    public Object getItem(int location) {
        return newsItems.get(location);
    }
    @Override
    public long getItemId(int position) {
        // The row id is just its position, so an id does not follow its item when the list
        // changes.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Activity ctx = activity;
        // The inflater is fetched once, on the first getView, and reused after that.
        if (inflater == null){ inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); }
        // With a single layout, any recycled row can be rebound as it is; a row is inflated only
        // when the list has none to offer.
        if (convertView == null){ convertView = inflater.inflate(R.layout.item_benefits, null);}
        if (imageLoader == null) {imageLoader = AppController.getInstance().getImageLoader();}

        TextView name = (TextView) convertView.findViewById(R.id.title);
        name.setTypeface(EasyFonts.robotoRegular(ctx));
        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setTypeface(EasyFonts.robotoRegular(ctx));
        TextView pricetag = (TextView) convertView.findViewById(R.id.pricetag);
        pricetag.setTypeface(EasyFonts.robotoRegular(ctx));


        final ImageView profilePic = (ImageView) convertView.findViewById(R.id.image);
        final BensItem item = newsItems.get(position);

        name.setText(Html.fromHtml(item.getTitle()));

        description.setText(Html.fromHtml(item.getDescription()));
        pricetag.setText(Html.fromHtml(item.getPricetag()));

        // A new listener replaces the one a recycled row carried, so a tap opens the item this row
        // now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ctx, BenefitsDetailsView.class);
                // The id travels as a String built from getId.
                i.putExtra("id", String.valueOf(item.getId()));
                i.putExtra("image",item.getImage());
                i.putExtra("pricetag",item.getPricetag());
                i.putExtra("description",item.getDescription());
                i.putExtra("content",item.getContent());
                i.putExtra("summary",item.getSummary());
                i.putExtra("relatedStore",item.getRelatedStore());
                i.putExtra("title",item.getTitle());
                ctx.startActivity(i);
                ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
            }
        });

        // If decoding or building the drawable throws, the row shows no image.
        try {
            // The decoded bitmap is set as the background rather than the image source, so it is
            // stretched to the view's bounds.
            profilePic.setBackground(new BitmapDrawable(ctx.getResources(), Utils.decodeBase64(item.getImage())));
        }catch (Exception e) {
            profilePic.setBackground(null);
        }

        return convertView;
    }
}
