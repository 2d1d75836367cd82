/*
 * Gives the game's script static entry points: camera, gallery and permission calls forward to the
 * CameraMgr singleton, and banner calls drive one shared GDTBannerAd on the current AppActivity.
 * Answers go back through OnCallBackToJs, which builds a call to the script's own
 * NativeMgr.OnCallBackToJs and evaluates it on the engine's GL thread. OnCallBackToJs and
 * showBannerAd both read AppActivity.getInstance(), so they need the activity to have been
 * created.
 */
package org.cocos2dx.javascript;

import org.cocos2dx.javascript.Advert.gdt.GDTBannerAd;
import org.cocos2dx.javascript.Camera.CameraMgr;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * The bridge to the game's script: the script calls these static methods, and gets its answers
 * through its own NativeMgr.OnCallBackToJs(key, data).
 */
public class NativeMgr {
    /**
     * One banner for the process, so a second showBannerAd moves the same view rather than adding
     * another.
     */
    private static final GDTBannerAd mBannerAd = new GDTBannerAd();

    /**
     * 回调JS层：在引擎的GL线程上调用 NativeMgr.OnCallBackToJs(key, data)
     */
    public static void OnCallBackToJs(String key, String data) {
        // JSONObject.quote makes each argument a quoted, escaped JS string literal, so quotes or
        // line breaks in the data can't end the string early.
        final String script = "NativeMgr.OnCallBackToJs(" + JSONObject.quote(key) + ", "
                + JSONObject.quote(data) + ")";
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    public static void openCamera() {
        CameraMgr.getInstance().openCamera();
    }

    public static void openGallery() {
        CameraMgr.getInstance().openGallery();
    }

    public static boolean hasCameraPermission() {
        return CameraMgr.getInstance().hasCameraPermission();
    }

    public static boolean hasGalleryPermission() {
        return CameraMgr.getInstance().hasGalleryPermission();
    }

    public static void requestCameraPermissionOnly() {
        CameraMgr.getInstance().requestCameraPermissionOnly();
    }

    public static void requestGalleryPermissionOnly() {
        CameraMgr.getInstance().requestGalleryPermissionOnly();
    }

    public static void requestCameraAndGalleryPermissionOnly() {
        CameraMgr.getInstance().requestCameraAndGalleryPermissionOnly();
    }

    public static void showBannerAd(String paramsJson) {
        mBannerAd.showAd(AppActivity.getInstance(), paramsJson);
    }

    public static void closeBannerAd() {
        mBannerAd.closeAd();
    }
}
