/*
 * Checks where NativeMgr's banner calls place the banner in a started AppActivity's content view,
 * and when it leaves. Showing is asynchronous: the view is attached only once the main looper
 * runs, so every test idles the looper before looking. The tests cover both accepted parameter
 * shapes, the full-width fallback for null, unparsable or zero-sized input, and a close made
 * before the load has answered; tearDown closes the shared banner so the next test starts without
 * one.
 */
package org.cocos2dx.javascript.Advert.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerView;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.NativeMgr;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDTBannerAdTest {
    private ViewGroup content;

    @Before
    public void setUp() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() {
        NativeMgr.closeBannerAd();
        // Runs what the close queued on the main looper so nothing is left pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first UnifiedBannerView among the content view's direct children, or null if
     * none is attached.
     */
    private View banner() {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof UnifiedBannerView) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    private static void assertPlaced(View banner, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(x, params.leftMargin);
        assertEquals(y, params.topMargin);
        assertEquals(width, params.width);
        assertEquals(height, params.height);
    }

    @Test
    public void bannerSitsWhereTheScriptSaysMovesAndCloses() {
        // First shape: a params array of Name/Value pairs whose values are strings.
        NativeMgr.showBannerAd("{\"params\":[{\"Name\":\"x\",\"Value\":\"100\"},{\"Name\":\"y\",\"Value\":\"200\"},"
                + "{\"Name\":\"width\",\"Value\":\"300\"},{\"Name\":\"height\",\"Value\":\"50\"}]}");
        // Still absent: the view is added only when the load answers on the main looper.
        assertNull(banner());
        shadowOf(Looper.getMainLooper()).idle();
        View banner = banner();
        assertPlaced(banner, 100, 200, 300, 50);

        // Second shape: a flat object with numbers. The same view is moved, and the content view
        // still has just one child.
        NativeMgr.showBannerAd("{\"x\":10,\"y\":20,\"width\":320,\"height\":60}");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(banner, banner());
        assertEquals(1, content.getChildCount());
        assertPlaced(banner, 10, 20, 320, 60);

        NativeMgr.closeBannerAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner());
    }

    @Test
    public void missingOrBadParamsGiveFullWidthAtTheTop() {
        int width = content.getResources().getDisplayMetrics().widthPixels;
        // A zero width is treated like null or text that isn't JSON.
        for (String params : new String[]{null, "not json", "{\"x\":10,\"y\":20,\"width\":0,\"height\":60}"}) {
            NativeMgr.showBannerAd(params);
            shadowOf(Looper.getMainLooper()).idle();
            FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) banner().getLayoutParams();
            assertEquals(width, placed.width);
            // With a 1080-pixel-wide screen, for example, the expected height is round(168.75) =
            // 169.
            assertEquals(Math.round(width / 6.4f), placed.height);
            assertEquals(Gravity.TOP, placed.gravity);
            assertEquals(0, placed.leftMargin);
        }
    }

    @Test
    public void closeBeforeTheLoadAnswersLeavesNothingAttached() {
        NativeMgr.showBannerAd("{\"x\":10,\"y\":20,\"width\":320,\"height\":60}");
        // Closed before the looper runs, so the load's later answer must not attach the banner.
        NativeMgr.closeBannerAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner());

        // A later show still attaches, so the early close left the shared banner usable.
        NativeMgr.showBannerAd("{\"x\":10,\"y\":20,\"width\":320,\"height\":60}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banner() instanceof UnifiedBannerView);
    }
}
