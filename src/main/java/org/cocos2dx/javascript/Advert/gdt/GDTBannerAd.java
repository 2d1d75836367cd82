/*
 * Shows a GDT unified banner inside the activity's content frame. It loads the banner on demand
 * and places it using optional JSON layout parameters. showAd either attaches an already loaded
 * view or starts a load, and onADReceive then attaches it if display is still wanted. A session
 * counter, bumped by every showAd and closeAd, tags each load and each queued UI-thread attach, so
 * callbacks and runnables from an earlier session are dropped instead of reviving a closed or
 * replaced banner. closeAd forgets the view at once and destroys it on the UI thread.
 */
package org.cocos2dx.javascript.Advert.gdt;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import org.cocos2dx.javascript.Advert.core.AdBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDTBannerAd extends AdBase implements UnifiedBannerADListener {
    private final static String TAG = "gdt GDTBannerAd";

    private UnifiedBannerView mUnifiedBannerView;
    private FrameLayout mContainer;

    // 记录当前显示意图
    private String mPendingParamsJson;

    // session id：用于取消上一次请求（你无法真正取消 SDK 请求，但可以忽略其回调）
    private int mSessionId = 0;
    /**
     * Session value captured when a load starts; onADReceive compares it with mSessionId to decide
     * whether the result still belongs to the current request.
     */
    private int mLoadingSessionId = 0;


    @Override
    public void loadAd(Activity activity, boolean show) {
        this.mActivity = activity;
        this.mShow = show;
        this.mLoaded = false;

        if (mActivity == null) return;

        // Tag this load with the current session before loadAD, so a later showAd or closeAd makes
        // its onADReceive stale.
        mLoadingSessionId = mSessionId;
        // The view is reused across loads; closeAd nulls it, so a new one is built only on first
        // use or after a close.
        if (mUnifiedBannerView == null) {
            mUnifiedBannerView = new UnifiedBannerView(mActivity, GDTConstants.BannerPosID, this);
        }

        mUnifiedBannerView.loadAD();
    }

    @Override
    public void closeAd() {
        // 让上一轮请求/延迟显示失效
        mSessionId++;

        this.mShow = false;
        this.mLoaded = false;
        this.mPendingParamsJson = null;

        // Copy to locals and null the fields right away so later calls start from a fresh view,
        // while the queued runnable still tears down the old one.
        final Activity activity = mActivity;
        final UnifiedBannerView bannerView = mUnifiedBannerView;

        mUnifiedBannerView = null;
        mContainer = null;

        if (activity == null || bannerView == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bannerView.setVisibility(View.GONE);

                    ViewParent parent = bannerView.getParent();
                    // Detach before destroy so the content frame does not keep a destroyed view.
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(bannerView);
                    }

                    bannerView.destroy();
                } catch (Throwable t) {
                    Log.e(TAG, "closeAd uiThread error", t);
                }
            }
        });
    }

    @Override
    public void showAd(Activity activity) {
        showAd(activity, null);
    }

    /**
     * showAd 时传入 params 参数
     *
     * @param activity   Activity
     * @param paramsJson 符合 Cocos ParamEntry 结构的 JSON 字符串（key: params/argList）
     */
    public void showAd(Activity activity, String paramsJson) {
        mActivity = activity;
        mPendingParamsJson = paramsJson;
        // Each show starts a new session, so an attach or load callback still pending from an
        // earlier show or close is ignored.
        mSessionId++;

        mShow = true;

        // A loaded view is attached directly; otherwise loadAd(..., true) loads and onADReceive
        // attaches using mPendingParamsJson.
        if (mLoaded && mUnifiedBannerView != null) {
            attachBannerOnUiThread(mActivity, paramsJson, mSessionId);
        } else {
            loadAd(activity, true);
        }
    }

    private void attachBannerOnUiThread(Activity activity, String paramsJson, int sessionId) {
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs later on the UI thread, so the session may have moved on; e.g. showAd
                // queues session 3, closeAd bumps it to 4 before the runnable runs, and the attach
                // is skipped.
                if (sessionId != mSessionId) {
                    Log.d(TAG, "attach ignored (stale). call=" + sessionId + " cur=" + mSessionId);
                    return;
                }

                try {
                    // With no view, start a new load under the current session instead of
                    // attaching; onADReceive will queue the attach.
                    if (mUnifiedBannerView == null) {
                        mUnifiedBannerView = new UnifiedBannerView(activity, GDTConstants.BannerPosID, GDTBannerAd.this);
                        mLoaded = false;
                        mLoadingSessionId = mSessionId;
                        mUnifiedBannerView.loadAD();
                        return;
                    }

                    mContainer = activity.findViewById(android.R.id.content);
                    if (mContainer == null) return;

                    FrameLayout.LayoutParams params = getUnifiedBannerLayoutParams(paramsJson);

                    // addView throws if the view already has a parent, so detaching first lets
                    // repeated showAd calls move the banner rather than fail.
                    ViewParent parent = mUnifiedBannerView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mUnifiedBannerView);
                    }

                    mUnifiedBannerView.setVisibility(View.VISIBLE);
                    mContainer.addView(mUnifiedBannerView, params);
                } catch (Throwable t) {
                    Log.e(TAG, "attachBannerOnUiThread error", t);
                }
            }
        });
    }

    /**
     * 根据 JSON 参数生成 LayoutParams
     * JSON 格式参考：{"params":[{ "Name":"x","Value":"100"}, {"Name":"y","Value":"200"}, {"Name":"width","Value":"300"}, {"Name":"height","Value":"50"}]}（或 key 为 argList）
     * 或者标准的 JSONObject {"x":100, "y":200, "width":300, "height":50}
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams(String paramsJson) {
        // y defaults to 300, but width and height of 0 force the full-width fallback unless both
        // end up positive.
        int x = 0, y = 300, width = 0, height = 0;
        boolean hasParams = false;

        if (paramsJson != null && !paramsJson.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(paramsJson);

                if (jsonObj.has("params") || jsonObj.has("argList")) {
                    // 如果是标准的 ParamEntry 结构
                    JSONArray arr = jsonObj.optJSONArray("params");
                    // params wins over argList when both exist; an item that is not an object
                    // throws JSONException, ending the loop, and values read before it are kept.
                    if (arr == null) arr = jsonObj.optJSONArray("argList");
                    if (arr != null) {
                        hasParams = true;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            String name = item.optString("Name", "");
                            String value = item.optString("Value", "");

                            // ParamEntry values are strings, so they go through parseInt; an
                            // unparsable value gives 0, even for y.
                            if ("x".equals(name)) x = parseInt(value, 0);
                            else if ("y".equals(name)) y = parseInt(value, 0);
                            else if ("width".equals(name)) width = parseInt(value, 0);
                            else if ("height".equals(name)) height = parseInt(value, 0);
                        }
                    }
                } else {
                    // 如果是简单的 JSONObject {"x":10, "y":10, ...}
                    hasParams = true;
                    x = jsonObj.optInt("x", 0);
                    // Missing keys fall back to 0, or 300 for y; optInt also accepts numeric
                    // strings.
                    y = jsonObj.optInt("y", 300);
                    width = jsonObj.optInt("width", 0);
                    height = jsonObj.optInt("height", 0);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse params: " + e.getMessage());
            }
        }

        // Example: x 100, y 200, width 300, height 50 gives a 300x50 box with left and top margins
        // of 100 and 200.
        if (hasParams && width > 0 && height > 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = x;
            params.topMargin = y;
            return params;
        } else {
            // 参数不合法或无法解析宽高时，使用默认布局
            Point size = new Point();
            // Without an activity the Point stays 0x0, giving a zero-size banner; on a
            // 1080-pixel-wide display the result is 1080 by 169 (1080 / 6.4 = 168.75, rounded).
            if (mActivity != null) {
                mActivity.getWindowManager().getDefaultDisplay().getSize(size);
            }
            // 全屏宽，宽高比 6.4:1，顶部对齐
            return new FrameLayout.LayoutParams(
                    size.x, Math.round(size.x / 6.4f), Gravity.TOP);
        }
    }

    private int parseInt(String str, int defaultValue) {
        try {
            if (str != null && str.length() > 0) {
                // The cast truncates toward zero, so "12.7" gives 12 and "-3.9" gives -3; values
                // beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
                return (int) Double.parseDouble(str); // 优先转 double，防报错
            }
        } catch (NumberFormatException ignore) {
            Log.e(TAG, "Failed to parse int: " + str);
        }
        return defaultValue;
    }

    // ================= GDT Listener =================

    @Override
    public void onNoAD(AdError error) {
        Log.d(TAG, error.getErrorCode() + " onNoAD: " + error.getErrorMsg());
        // mShow is left as is; since mLoaded is false, the next showAd loads again.
        mLoaded = false;
    }

    @Override
    public void onADReceive() {
        Log.d(TAG, "onADReceive");
        // mLoaded is set even for a stale result, so a later showAd can attach the loaded view
        // without another load.
        mLoaded = true;

        final int cb = mLoadingSessionId;
        // 只有 session 匹配，才允许自动显示
        if (cb != mSessionId) {
            Log.d(TAG, "onADReceive ignored (stale). cb=" + cb + " cur=" + mSessionId);
            return;
        }

        // 只有仍然需要显示时才显示
        if (mShow) {
            // Attach with the same session tag; a showAd or closeAd that runs before the UI
            // runnable makes it skip.
            attachBannerOnUiThread(mActivity, mPendingParamsJson, cb);
        }
    }

    @Override
    public void onADExposure() {}

    @Override
    public void onADClosed() {
        Log.d(TAG, "onADClosed");
        // Clears the intent and loaded flag but keeps the view and its parent; the next showAd
        // reloads through loadAd, reusing that view.
        mLoaded = false;
        mShow = false;
        mPendingParamsJson = null;
    }

    @Override
    public void onADClicked() {}

    @Override
    public void onADLeftApplication() {}
}
