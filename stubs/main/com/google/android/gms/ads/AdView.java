/* Stand-in for the Google Mobile Ads (AdMob) banner view (no registry serves it): a plain View that takes the ad size's height and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String mAdUnitId;
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void loadAd(AdRequest request) {
        setMinimumHeight(mAdSize.getHeightInPixels(getContext()));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
