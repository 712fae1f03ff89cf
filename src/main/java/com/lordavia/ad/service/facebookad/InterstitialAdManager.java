/*
 * Wraps one Facebook InterstitialAd for a placement and shows it as soon as it is ready.
 * requestShow either shows at once when an ad is already loaded, or sets showRequested and, only
 * while AdSwitch.enabled is false, starts a load. The SDK's onAdLoaded callback sets loaded and
 * calls notifyListeners, which reports availability to every registered listener and then performs
 * the deferred show. Every showAd call clears loaded and notifies listeners again, whether or not
 * anything was shown.
 */
package com.lordavia.ad.service.facebookad;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.lordavia.core.ads.AdService;
import com.lordavia.core.ads.InterstitialAdService;
import com.lordavia.core.ads.util.ShowCallback;

import java.util.Vector;

public class InterstitialAdManager implements InterstitialAdService {
    private InterstitialAd interstitialAd;
    private boolean loading;                //是否正在加载广告
    private boolean loaded;                 //广告是否已经加载完成
    /**
     * Set by requestShow and cleared by notifyListeners once the deferred show has run.
     */
    private boolean showRequested; //请求显示广告时广告还没加载好，则先记住，等加载完成后马上显示
    private int state;                      //广告状态
    private Vector<AdService.AvailabilityListener> listeners = new Vector<>();

    public InterstitialAdManager(Context context, String placementId) {
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // Only the loading flag is cleared here, so showRequested survives an error and a
                // later successful load still shows the ad.
                loading = false;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loading = false;
                loaded = true;
                notifyListeners();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
    }

    private void notifyListeners() {
        for (AdService.AvailabilityListener listener : listeners) {
            listener.onAvailabilityChanged(loaded);
        }
        // The nested showAd clears loaded before it calls back into this method, and showRequested
        // is already false, so the second pass only notifies listeners and stops.
        if (showRequested && loaded) {
            showRequested = false;
            showAd(null);
        }
    }

    @Override
    public void show() {
        showAd(null);
    }

    /**
     * 强制显示插屏广告
     */
    public void showAd(ShowCallback listener) {
        boolean hasError = true;
        if (interstitialAd != null) {
            if (interstitialAd.isAdLoaded()) {
                hasError = false;
                interstitialAd.show();
            }
        }
        if (listener != null) {
            listener.onShowResult(!hasError);
        }
        // Cleared after every attempt, shown or not, so listeners hear false and the next
        // requestShow goes through the load path.
        loaded = false;
        notifyListeners();
    }

    /**
     * 显示插屏广告
     */
    @Override
    public void requestShow() {
        //如果已经加载成功，就不再请求加载了
        if (loaded) {
            showAd(null);
            return;
        }
        //否则就请求加载
        showRequested = true;
        //广告开关未开启时直接开始加载
        if (!AdSwitch.enabled) {
            startLoad();
        }
    }

    /**
     * 开始加载插屏广告
     */
    private void startLoad() {
        // Repeated requests during a load are dropped here; the pending show is kept only in
        // showRequested.
        if (loading)
            return;
        loading = true;
        state = 1;
        loadAd();
    }

    /**
     * 加载插屏广告
     */
    private void loadAd() {
        //如果广告已经缓存起来，就不用重新加载了
        if (interstitialAd.isAdLoaded()) {
            // When the SDK already holds a loaded ad, no request goes out and the loaded path is
            // taken directly, including any pending show.
            loading = false;
            loaded = true;
            notifyListeners();
            return;
        }
        //否则就请求加载
        interstitialAd.loadAd();
    }

    //达到是否有可用广告的监听器
    @Override
    public void addListener(AdService.AvailabilityListener listener) {
        // Listeners are kept in a Vector, and each one is called with the loaded flag on every
        // load and every show attempt.
        listeners.add(listener);
    }

    @Override
    public void removeListener(AdService.AvailabilityListener listener) {
        listeners.remove(listener);
    }

}
