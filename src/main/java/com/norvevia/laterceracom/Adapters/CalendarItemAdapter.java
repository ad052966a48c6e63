/*
 * Feeds a list of contests or events. The first row uses the item_main_benefits layout and the
 * rest use item_benefits, and two view types keep them apart so recycling never mixes them. Each
 * row shows the item name in Roboto Black and a line built from the start and end dates, and
 * paints a base64 image through Utils.decodeBase64. Tapping a row opens ContestOrEventDetailsView
 * with the id, name, image, description, the same date line and the type.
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
import com.norvevia.laterceracom.Activities.ContestOrEventDetailsView;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.CalendarItem;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.vstechlab.easyfonts.EasyFonts;

import java.util.List;

public class CalendarItemAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<CalendarItem> newsItems;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    public CalendarItemAdapter(Activity activity, List<CalendarItem> feedItems) {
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
        return position;
    }

    /** Position 0 has a layout of its own, so a list recycles its row only at position 0. */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0 and every other position is type 1, so position 5 gives 1 and
        // getView only receives recycled rows of the matching layout.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Activity ctx = activity;
        if (inflater == null){ inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);}
        if (convertView == null){
            // The layout is chosen only when inflating; a recycled row already has the right one
            // because of the view types above.
            if (position==0) {
                convertView = inflater.inflate(R.layout.item_main_benefits, null);
            } else {
                convertView = inflater.inflate(R.layout.item_benefits, null);
            }
        }
        if (imageLoader == null) {imageLoader = AppController.getInstance().getImageLoader();}

        TextView name = (TextView) convertView.findViewById(R.id.title);
        name.setTypeface(EasyFonts.robotoBlack(ctx));
        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setTypeface(EasyFonts.robotoRegular(ctx));

        final ImageView profilePic = (ImageView) convertView.findViewById(R.id.image);
        final CalendarItem item = newsItems.get(position);

        name.setText(Html.fromHtml(item.getName()));
        // Final so the click listener can send the same text as the conditions extra.
        final String _conditions;
        // Each date keeps only the part before its first T, so a date-time value shows just its
        // date part. A value with no T is used whole, and a null date throws here.
        _conditions ="Participa desde el "+item.getDateInit().split("T")[0]+" hasta el "+item.getDateEnd().split("T")[0];
        description.setText(_conditions);



        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i;
                i = new Intent(ctx, ContestOrEventDetailsView.class);
                i.putExtra("id",item.getId());
                i.putExtra("title",item.getName());
                i.putExtra("img",item.getImg());
                i.putExtra("description",item.getDescription());
                i.putExtra("conditions",_conditions);
                i.putExtra("type",item.getType());
                ctx.startActivity(i);
                ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
            }
        });

        // If decoding or building the drawable throws, the row shows no image.
        try {
            // Set as the background, the decoded bitmap stretches to the view's bounds.
            profilePic.setBackground(new BitmapDrawable(ctx.getResources(), Utils.decodeBase64(item.getImg())));
        }catch (Exception e) {
            profilePic.setBackground(null);
        }

        return convertView;
    }
}
