package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the GDT ad SDK's splash ad, which can't be had here: fetchAdOnly answers
 * onADLoaded later on the main thread; showAd puts a plain dark blue block into the container,
 * counts down a few seconds and answers onADDismissed; a click on the block answers onADClicked.
 */
public class SplashAD {
    private static final long COUNTDOWN_MS = 3000;
    private static final long TICK_MS = 1000;
    private static final long VALID_MS = 30 * 60 * 1000;

    private final Activity mActivity;
    private final SplashADListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SplashAD(Activity activity, String posId, SplashADListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void fetchAdOnly() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onADLoaded(System.currentTimeMillis() + VALID_MS);
            }
        });
    }

    public void showAd(ViewGroup container) {
        View placeholder = new View(mActivity);
        placeholder.setBackgroundColor(Color.rgb(20, 40, 110));
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacksAndMessages(null);
                mListener.onADClicked();
            }
        });
        container.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mListener.onADPresent();
        mListener.onADExposure();
        tick(COUNTDOWN_MS);
    }

    private void tick(final long millisUntilFinished) {
        if (millisUntilFinished <= 0) {
            mListener.onADDismissed();
            return;
        }
        mListener.onADTick(millisUntilFinished);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick(millisUntilFinished - TICK_MS);
            }
        }, TICK_MS);
    }
}
