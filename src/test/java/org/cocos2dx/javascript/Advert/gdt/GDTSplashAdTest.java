/*
 * Drives a GDTSplashAd on a started AppActivity, counting the window decor view's children to see
 * the splash container come and go. A click, a no-fill error and the end of the countdown each
 * remove the container, and once an ad has been shown, showAd attaches nothing until a new fetch
 * answers on the main looper.
 */
package org.cocos2dx.javascript.Advert.gdt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import java.time.Duration;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDTSplashAdTest {

    @Test
    public void clickNoFillAndDismissTakeTheContainerAwayAndEachShowFetchesAnew() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The start's own splash goes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Child count with no splash showing, the baseline for every check below.
        int bare = root.getChildCount();

        GDTSplashAd splash = new GDTSplashAd();
        splash.loadAd(activity, true);
        assertEquals(bare, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bare + 1, root.getChildCount());
        ((ViewGroup) root.getChildAt(bare)).getChildAt(0).performClick();
        assertEquals(bare, root.getChildCount());

        // The shown ad is used up: a new show waits for a new fetch.
        splash.showAd(activity);
        assertEquals(bare, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bare + 1, root.getChildCount());
        // onNoAD is called directly while the container is shown, and still removes it.
        splash.onNoAD(new AdError(5004, "no fill"));
        assertEquals(bare, root.getChildCount());

        splash.showAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bare + 1, root.getChildCount());
        // Left alone, the three-second countdown ends and removes the container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(bare, root.getChildCount());
    }
}
