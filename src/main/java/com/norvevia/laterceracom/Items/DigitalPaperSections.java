/*
 * Shows a newspaper edition as page images, building every image URL from the base, date and
 * prefix arguments that newInstance stores. Pages 1 to 3 get their own image views and pages 4 to
 * 61 fill a grid. onCreate must build the grid's URL array before onCreateView hands it to
 * PaperAdapter. Tapping any page opens FullscreenPaperPageView with that page at zoom 4.
 */
package com.norvevia.laterceracom.Items;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.bumptech.glide.Glide;
import com.norvevia.laterceracom.Activities.FullscreenPaperPageView;
import com.norvevia.laterceracom.Adapters.PaperAdapter;
import com.norvevia.laterceracom.ExpandableHeightGridView;
import com.norvevia.laterceracom.R;

import java.util.ArrayList;

public class DigitalPaperSections extends Fragment{

    ExpandableHeightGridView gridView;
    /**
     * Grid image URLs at zoom 7, where index p holds page p+4; built once in onCreate.
     */
    String[] pages;

    public static final DigitalPaperSections newInstance(String base,String date,String prefix){
        DigitalPaperSections fragment = new DigitalPaperSections();
        Bundle bundle = new Bundle(1);
        bundle.putString("base", base);
        bundle.putString("date", date);
        bundle.putString("prefix", prefix);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ArrayList<String> _pages = new ArrayList<String>();

        // Pages 4 through 61 give 58 grid URLs, because pages 1 to 3 have their own image views.
        for(int i=4;i<62;i++){
            _pages.add(GetPageUrl(i,7));
        }

        pages = new String[_pages.size()];
        pages = _pages.toArray(pages);
    }

    /**
     * Joins base, date, "/jpg/", the zoom padded to two digits, "/", the prefix and the page
     * padded to three digits plus ".jpg". For example, page 5 at zoom 7 gives
     * base+date+"/jpg/07/"+prefix+"005.jpg".
     */
    public String GetPageUrl(int _page,int _zoom){
        return this.getArguments().getString("base")+this.getArguments().getString("date")+"/jpg/"+String.format("%02d", _zoom)+"/"+this.getArguments().getString("prefix")+String.format("%03d", _page)+".jpg";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_paper_tab_init, container, false);

        ((ScrollView)view.findViewById(R.id.refresher)).fullScroll(ScrollView.FOCUS_UP);

        gridView = (ExpandableHeightGridView)view.findViewById(R.id.gridView);
        gridView.setFocusable(false);
        gridView.setExpanded(true);
        gridView.setAdapter(new PaperAdapter(getActivity(),pages));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {


                // Grid position p shows page p+4, so position 0 opens page 4, matching the loop in
                // onCreate.
                FullScreenPaper((position+4));
            }
        });


        ImageView cover = (ImageView)view.findViewById(R.id.paper_cover);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenPaper(1);
            }
        });
        // The cover loads at zoom 3 and pages 2 and 3 at zoom 7, while every tap opens zoom 4.
        Glide.with(getActivity()).load(GetPageUrl(1,3)).into(cover);

        ImageView second = (ImageView)view.findViewById(R.id.paper_second);
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenPaper(2);
            }
        });
        Glide.with(getActivity()).load(GetPageUrl(2,7)).into(second);

        ImageView third = (ImageView)view.findViewById(R.id.paper_third);
        third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenPaper(3);
            }
        });
        Glide.with(getActivity()).load(GetPageUrl(3,7)).into(third);


        return view;
    }

    /**
     * The only data the fullscreen activity receives is the "url" extra.
     */
    public void FullScreenPaper(int _page){
        Intent i = new Intent(getActivity(), FullscreenPaperPageView.class);
        i.putExtra("url",GetPageUrl(_page,4));
        startActivity(i);
    }
}
