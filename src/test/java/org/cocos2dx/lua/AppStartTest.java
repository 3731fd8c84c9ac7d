/*
 * Boots the app from the manifest's launcher intent and checks that the application class and the
 * started activity are the ones wired for the game, then follows the visibility flag through pause
 * and resume.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.cocos2dx.bole.BoleApplication;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would: the manifest's application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentBootsTheGameAndTracksItsVisibility() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest declares BoleApplication, so Robolectric builds that as the application.
        assertTrue(app instanceof BoleApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

        assertTrue(controller.get() instanceof AppActivity);
        // Engine setup stores the running activity in Cocos2dxHelper.
        assertSame(controller.get(), Cocos2dxHelper.getActivity());
        assertTrue(BoleApplication.isActivityVisible());
        // Pausing through the controller runs AppActivity.onPause, which clears the flag; resume
        // sets it again.
        controller.pause();
        assertFalse(BoleApplication.isActivityVisible());
        controller.resume();
        assertTrue(BoleApplication.isActivityVisible());
    }
}
