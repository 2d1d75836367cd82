/*
 * Fetches a GDT splash ad and shows it in a FrameLayout added to the activity window's root view.
 * loadAd only fetches; onADLoaded calls showAd when display was requested, and showAd loads first
 * when nothing is loaded. Each fetched ad is shown at most once, since showAd clears mLoaded.
 * Dismissal, a click or a load failure removes the container, and dismissal or failure also drop
 * the SplashAD so the next load creates a new one.
 */
package org.cocos2dx.javascript.Advert.gdt;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import org.cocos2dx.javascript.Advert.core.AdBase;

public class GDTSplashAd  extends AdBase implements SplashADListener {

    private SplashAD mSplashAD;
    private FrameLayout mContainer;
    private FrameLayout mRootView;

    /**
     * Detaches the overlay container and forgets it so the next showAd builds a fresh one;
     * mRootView is kept.
     */
    private void safeRemoveContainer() {
        try {
            if (mRootView != null && mContainer != null) {
                mRootView.removeView(mContainer);
            }
        } catch (Throwable t) {
            Log.e("gdt GDTSplashAd", "remove container error", t);
        }
        mContainer = null;
    }

    @Override
    protected void closeAd() {
        safeRemoveContainer();
        // Dropping the SplashAD makes the next loadAd create a new one.
        mSplashAD = null;
        mLoaded = false;
    }

    @Override
    public void loadAd(Activity activity, boolean show) {
        mActivity = activity;
        this.mShow = show;

        if (mSplashAD == null) {
            mSplashAD = new SplashAD(mActivity, GDTConstants.SplashPosID, this);
        }
        mSplashAD.fetchAdOnly();
    }

    @Override
    public void onADLoaded(long expireTimestamp) {
        Log.d("gdt GDTSplashAd", "onADLoaded: ");
        mLoaded = true;
        if (mShow) {
            showAd(mActivity);
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        Log.d("gdt GDTSplashAd", adError.getErrorCode() + " onNoAD " + adError.getErrorMsg());
        safeRemoveContainer();
        mSplashAD = null;
        mLoaded = false;
    }

    @Override
    public void showAd(Activity activity) {
        // Not loaded yet: fetch with show set, and onADLoaded calls back here.
        if( !mLoaded ) {
            loadAd(activity, true);
            return;
        }
        // Clearing first means a second showAd triggers a new fetch instead of reshowing.
        mLoaded = false;
        if (mContainer == null) {
            mContainer = new FrameLayout(mActivity);
            // The container goes on the window's root view rather than the content frame, so it
            // sits above the game content.
            mRootView = (FrameLayout) mActivity.findViewById(android.R.id.content).getRootView();
            mRootView.addView(mContainer);
        }
        mSplashAD.showAd(mContainer);
    }

    @Override
    public void onADPresent() {

    }

    @Override
    public void onADClicked() {
        // A click removes the container but keeps mSplashAD and mLoaded as they are.
        safeRemoveContainer();
    }

    @Override
    public void onADTick(long millisUntilFinished) {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADDismissed() {
        safeRemoveContainer();
        mSplashAD = null;
        mLoaded = false;
    }
}
