/*
 * Tests that a browsable VIEW link resolves to DeepLinkActivity, which forwards the link to
 * AppActivity and finishes itself. Later intents on the same activity replace the static
 * urlParameter, including replacing it with null.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    @Test
    public void linkOpensTheGameWithItsDataAndLaterIntentsReplaceIt() {
        Application app = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("pcgslots://gift?id=7");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's intent filter must match the scheme and the BROWSABLE category for this
        // to resolve.
        assertEquals(DeepLinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ActivityController<DeepLinkActivity> controller =
                Robolectric.buildActivity(DeepLinkActivity.class, view).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(link, started.getData());
        // Launch place "2" marks a start from a link.
        assertEquals("2", started.getStringExtra("cfLaunchPlace"));
        // DeepLinkActivity only forwards, so it is already finishing after setup.
        assertTrue(controller.get().isFinishing());

        Uri other = Uri.parse("pcgslots://bonus");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, other));
        // A new intent overwrites the static value and starts AppActivity again with that data.
        assertEquals(other, DeepLinkActivity.urlParameter);
        assertEquals(other, shadowOf(app).getNextStartedActivity().getData());

        controller.newIntent(new Intent());
        // An intent without data clears urlParameter to null and forwards no data.
        assertNull(DeepLinkActivity.urlParameter);
        assertNull(shadowOf(app).getNextStartedActivity().getData());
    }
}
