// Stand-in for the LevelPlay ad SDK: interstitial that always loads and shows at once.
package com.unity3d.mediation.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayInterstitialAd {
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LevelPlayInterstitialAdListener listener;
    private boolean ready;

    public LevelPlayInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) {
                    listener.onAdLoaded(new LevelPlayAdInfo(adUnitId));
                }
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd(Activity activity) {
        final LevelPlayAdInfo info = new LevelPlayAdInfo(adUnitId);
        if (!ready) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdDisplayFailed(new LevelPlayAdError(adUnitId, 509, "No ad ready"), info);
                    }
                }
            });
            return;
        }
        ready = false;
        // No ad screen appears here: onAdDisplayed and onAdClosed fire back to back, while the
        // real SDK shows a full-screen ad until the user closes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed(info);
                    listener.onAdClosed(info);
                }
            }
        });
    }
}
