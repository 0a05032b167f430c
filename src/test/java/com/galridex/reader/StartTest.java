/*
 * Checks the app's launch path under Robolectric: the splash screen must pass its GO_TO_TAB extra
 * on to the home screen and finish. The home screen must then pick its first fragment from that
 * extra, and show the courses list when no extra is given.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeScreenOnMyCourses() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent().putExtra("GO_TO_TAB", "Discussions")).setup().get();
        // Returns the intent the splash passed to startActivity, so the home screen below is built
        // from exactly what the splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Discussions", next.getStringExtra("GO_TO_TAB"));
        assertTrue(splash.isFinishing());

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DiscussionFragment);

        // Built with no intent extras, so this checks the default tab.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCoursesFragment);
    }
}
