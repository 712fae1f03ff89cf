/*
 * RecyclerView adapter base that mixes native ad Views and data items in one list. setData places
 * the data in pendingItems, and loadAds moves it into items in batches of batchSize, each batch
 * led by an ad when the provider returns one at once; an ad that arrives later through
 * onLoadAdView is placed by insertAdView. When the last row is bound and the data was larger than
 * one batch, onBindViewHolder loads the next batch. When MyApp.shouldShowAd is false, data goes
 * straight into items with no paging. getItem returns null for ad rows.
 */
package com.lordavia.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.adcontrol.NativeAdProvider;
import com.lordavia.core.ads.AdEvents;
import com.lordavia.core.ads.model.AdKinds;
import com.lordavia.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter基类，完成广告的添加与刷新
 * @param <T>
 */
public class AdAdapter<T> extends RecyclerView.Adapter {
    /**
     * Passed to NativeAdProvider on every ad load; it stays null unless a subclass assigns it
     * before setData.
     */
    protected AdKinds adSlot;
    protected final LayoutInflater inflater;
    protected int batchSize = 12;
    private List<Object> items = new ArrayList<>(); // 已经添加到列表中的对象，可能是数据,也可能是添加的广告
    private List<Object> pendingItems = new ArrayList<>(); // 将添加到列表中的对象,原始数据
    /**
     * Size of the data given to the last setData call; paging runs only when this exceeds
     * batchSize.
     */
    private int totalCount = 0;
    private boolean adsEnabled = true;
    private Context context;

    protected AdAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Read once at construction, so a later change to the purchase flag takes effect only in a
        // new adapter.
        adsEnabled = MyApp.shouldShowAd();
    }

    public Context getContext() {
        return context;
    }

    public void setData(List<T> data) {
        // Old rows are dropped and announced first, so the view never shows stale rows next to new
        // ones.
        if (items.size() > 0) {
            items.clear();
            notifyDataSetChanged();
        }
        if (adsEnabled) {
            pendingItems.clear();
            if (data != null)
                pendingItems.addAll(data);
            totalCount = pendingItems.size();
            // loadView may return an ad at once, which becomes the leading row, or deliver one
            // later to onLoadAdView, which inserts it through insertAdView(0, ...).
            View firstAd = NativeAdProvider.getInstance().loadView(adSlot, new AdEvents.AdListener2() {
                @Override
                public void onAdFailed() {
                }

                @Override
                public boolean onLoadAdView(View ad) {
                    LogUtils.debug("onLoadAdView setData  adView:" + ad);
                    if (ad != null)
                        return insertAdView(0, ad);
                    return false;
                }
            });
            loadAds(0, firstAd);
        } else {
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored; pendingItems is left unchanged.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AdViewHolder(inflater.inflate(getLayoutResId(), parent, false));
    }

    protected int getLayoutResId() {
        return R.layout.express_ad_view_item;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports type 1 here, so the base binding path treats each row as an ad View.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            AdViewHolder vh = (AdViewHolder) holder;
            View ad = (View) items.get(position);
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so the ad is detached from its previous LinearLayout first.
            if (ad.getParent() != null && ad.getParent() instanceof LinearLayout) {
                ((LinearLayout) (ad.getParent())).removeAllViews();
            }
            vh.rootView.removeAllViews();
            LogUtils.debug("holder.rootView.getWidth():" + vh.rootView.getWidth() + " ad:" + ad);
            vh.rootView.addView(ad);
        }
        // Example: with 30 items, the first load yields an ad plus 12 rows, 13 in all. Binding
        // position 12 calls loadAdsAt(13), which adds an ad plus 12 more, 26 in all. Position 25
        // then adds an ad plus the last 6, and the next end-of-list bind stops because
        // pendingItems is empty.
        if (adsEnabled && totalCount > batchSize && position == items.size() - 1) { // 滑动到结尾了，需要继续加载
            loadAdsAt(position + 1);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        Object item = items.get(position);
        // Ad rows are stored as Views, so callers must handle null.
        if (item instanceof View) {
            return null;
        }
        return (T) item;
    }


    /**
     * 广告使用的ViewHolder
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootView;

        AdViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root);
        }
    }

    /**
     * Position 0 means near the top: a late ad goes second when rows exist, or first in an empty
     * list. Any other position is used only while it is inside the list, and false tells the
     * provider that the ad was not placed.
     */
    private boolean insertAdView(int position, View ad) {
        if (position == 0) {
            if (items.size() > 0) {
                position = 1;
                items.add(position, ad);
            } else {
                items.add(ad);
            }
            notifyItemInserted(position);
            return true;
        } else if (items.size() > position) {
            items.add(position, ad);
            notifyItemInserted(position);
            return true;
        }
        return false;
    }

    private void loadAdsAt(int position) {
        // 在某一位置添加广告
        loadAds(position, null);
    }


    private void loadAds(int position, View adView) {
        // Empty data leaves totalCount at 0, so the first call still runs and may show only an
        // ad.
        if (totalCount > 0 && pendingItems.size() == 0) return; // 没有更多的数据了
        // Only the first batch redraws the whole list; later batches announce just their own
        // range.
        boolean isInsert = position != 0;
        int currentCount = 0;
        if (position > 0) { // 广告
            // The callback captures position, so a late ad is inserted at that index if the list
            // has grown to reach it.
            View ad = NativeAdProvider.getInstance().loadView(adSlot, new AdEvents.AdListener2() {
                @Override
                public void onAdFailed() {

                }

                @Override
                public boolean onLoadAdView(View ad) {
                    LogUtils.debug("onLoadAdView position:" + position);
                    return insertAdView(position, ad);
                }
            });
            if (ad != null) {
                LogUtils.debug("getAdView ad:" + ad + " position=" + position);
                // Appended at the end, which equals position when called from onBindViewHolder,
                // since position is the list size there.
                items.add(ad);
                currentCount++;
            }
        } else { // 第一个位置
            LogUtils.debug("getAdView adView:" + adView);
            if (adView != null) {
                items.add(adView);
                currentCount++;
            }

        } // 判断是否需要添加下面的内容

        // Takes at most batchSize rows from the front; with 30 pending, 12 move over and 18
        // remain.
        if (pendingItems.size() > batchSize) {
            for (int i = 0; i < batchSize; i++) {
                items.add(pendingItems.remove(0));
                currentCount++;
            }
        } else {
            currentCount += pendingItems.size();
            items.addAll(pendingItems);
            pendingItems.clear();
        }//取小值加入

        final int count = currentCount;
        // Posted instead of called directly, because RecyclerView rejects change notifications
        // made while it is computing a layout, as happens during onBindViewHolder. new Handler()
        // needs a Looper on the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isInsert) {
                    // count covers the leading ad, if one was added, plus every data row moved in
                    // this call, starting at position.
                    notifyItemRangeInserted(position, count);
                } else {
                    notifyDataSetChanged();
                }
            }
        }, 3);
    }
}
