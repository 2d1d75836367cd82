/*
 * Checks that creating AppActivity makes it the instance getInstance returns, shows the start
 * splash in a container added to the window decor view, and removes that container when the
 * three-second countdown ends.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startShowsTheSplashUntilItsCountdownEnds() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.getInstance());

        // The splash was fetched and shown while the activity started: its container is the
        // root view's last child, holding the ad.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int shown = root.getChildCount();
        ViewGroup container = (ViewGroup) root.getChildAt(shown - 1);
        // The container isn't the parent of the game's content view, so it sits beside the game's
        // layout, not around it.
        assertNotSame(activity.findViewById(android.R.id.content).getParent(), container);
        assertEquals(1, container.getChildCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown - 1, root.getChildCount());
        // The removed container is detached from the decor view, not just hidden.
        assertNull(container.getParent());
    }
}
