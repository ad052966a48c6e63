// Stand-in for Google Play services ads' PublisherAdView: a plain ad slot that shows its ad unit id
// once an ad is requested; no ad network is reached.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {

    private String adUnitId;
    private AdSize adSize;

    public PublisherAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes.length > 0 ? adSizes[0] : null;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void loadAd(PublisherAdRequest request) {
        setText(adUnitId);
    }
}
