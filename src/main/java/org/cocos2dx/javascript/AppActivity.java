/*
 * Creates the game's activity, keeps it in a static field that static callers such as NativeMgr
 * reach through getInstance, and loads the splash ad with show requested during onCreate.
 * Permission and activity results go to the superclass first and are then passed to the CameraMgr
 * singleton, which is how CameraMgr learns the outcome of the requests it starts through this
 * activity.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import org.cocos2dx.javascript.Advert.gdt.GDTSplashAd;
import org.cocos2dx.javascript.Camera.CameraMgr;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: shows the splash ad at start, and hands permission and activity results on
 * to CameraMgr.
 */
public class AppActivity extends Cocos2dxActivity {
    private static AppActivity mInstance;

    private final GDTSplashAd mSplashAd = new GDTSplashAd();

    public static AppActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the splash load; getInstance returns null until the first onCreate and the
        // most recently created activity afterwards.
        mInstance = this;
        mSplashAd.loadAd(this, true);
    }

    /**
     * 申请危险权限，结果回到 onRequestPermissionsResult
     */
    public void requestDangerousPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraMgr.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CameraMgr.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
