/*
 * Stand-in for Google Play services' class com.google.android.gms.ads.AdView
 * (not the real library). A View usable in layouts that shows an empty banner
 * (nothing is drawn, it takes no room unless the layout gives it a fixed size);
 * loadAd reports onAdLoaded to the listener set with setAdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** "Loads" the empty banner and tells the listener it is loaded. */
    public void loadAd(AdRequest request) {
        // Reported at once, never a failure; the real AdView loads asynchronously and can fail.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // empty banner: wrap_content means no size, a fixed or match_parent size is kept
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
