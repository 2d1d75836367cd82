package com.qq.e.ads.banner2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the GDT ad SDK's banner, which can't be had here: a plain orange block in place of
 * an ad. loadAD answers onADReceive later on the main thread; like a real request, it can't be
 * cancelled.
 */
public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener mListener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        mListener = listener;
        View placeholder = new View(activity);
        placeholder.setBackgroundColor(Color.rgb(255, 140, 0));
        addView(placeholder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onADReceive();
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
