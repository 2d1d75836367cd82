package org.cocos2dx.javascript.Advert.core;

import android.app.Activity;

/**
 * Base of the ads: the activity that shows them, whether a show is wanted once the ad loads, and
 * whether an ad is loaded.
 */
public abstract class AdBase {
    protected Activity mActivity;
    protected boolean mShow;
    protected boolean mLoaded;

    public abstract void loadAd(Activity activity, boolean show);

    public abstract void showAd(Activity activity);

    protected abstract void closeAd();
}
