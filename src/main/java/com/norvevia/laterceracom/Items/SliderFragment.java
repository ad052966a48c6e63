/*
 * Builds welcome-slider pages that inflate a given layout. newInstance stores the layout id in the
 * fragment arguments, and onCreateView reads it back.
 */
package com.norvevia.laterceracom.Items;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the welcome slider: it shows the layout given to newInstance.
 */
public class SliderFragment extends Fragment {

    public static SliderFragment newInstance(int layoutId) {
        SliderFragment fragment = new SliderFragment();
        Bundle bundle = new Bundle(1);
        // Kept in the arguments rather than a field because the system rebuilds fragments through
        // the no-argument constructor and restores only their arguments.
        bundle.putInt("layout", layoutId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getArguments().getInt("layout"), container, false);
    }
}
