// Stand-in for the LevelPlay ad SDK: banner drawn as a plain grey box saying "Anuncio".
package com.unity3d.mediation.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayBannerAdView extends FrameLayout {
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LevelPlayBannerAdViewListener listener;
    private boolean destroyed;

    public LevelPlayBannerAdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
        int minHeight = (int) (50 * getResources().getDisplayMetrics().density);
        setBackgroundColor(0xFF444444);
        setMinimumHeight(minHeight);
        TextView label = new TextView(context);
        label.setText("Anuncio");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setMinHeight(minHeight);
        addView(label, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Loading here always succeeds, posting onAdLoaded on the main thread unless destroyed; the
     * real SDK fetches an ad over the network and can report onAdLoadFailed.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onAdLoaded(new LevelPlayAdInfo(adUnitId));
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
