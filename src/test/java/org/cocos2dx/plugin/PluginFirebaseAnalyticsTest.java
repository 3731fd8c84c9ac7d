/*
 * Tests PluginFirebaseAnalytics against a mock FirebaseAnalytics, swapped by reflection into
 * FirebaseWrapper's static field and put back after each test. Several plugin calls post their
 * work to the main thread, so tests idle the main looper before verifying. Remote Config defaults
 * are checked directly, since initAnalytics fills them.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PluginFirebaseAnalyticsTest {
    private Activity activity;
    private PluginFirebaseAnalytics plugin;
    private FirebaseAnalytics analytics;
    private Field analyticsField;
    private Object realAnalytics;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        plugin = new PluginFirebaseAnalytics(activity);
        // Firebase Analytics collects nothing here: look at what the plugin hands it instead.
        analyticsField = FirebaseWrapper.class.getDeclaredField("_FirebaseAnalytics");
        analyticsField.setAccessible(true);
        realAnalytics = analyticsField.get(null);
        analytics = mock(FirebaseAnalytics.class);
        // The swap happens after AppActivity's onCreate ran FirebaseWrapper.onCreate, so that
        // setup already filled the real value.
        analyticsField.set(null, analytics);
    }

    @After
    public void restore() throws Exception {
        // Puts the real instance back so the next test's setup reads a real one, not this mock.
        analyticsField.set(null, realAnalytics);
    }

    private static void idle() {
        // Runs everything posted to the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupHappensOnceAndLaterCallsOnlyReplaceTheActivity() throws Exception {
        // The first activity's onCreate filled the analytics field.
        assertNotNull(realAnalytics);
        Activity second = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(second, FirebaseWrapper.getActivity());
        // A second onCreate replaced the activity but left the mock in place, so analytics setup
        // did not run again.
        assertSame(analytics, FirebaseWrapper.getAnalytics());
    }

    @Test
    public void logEventSendsNumbersAsDoublesAndTheRestAsStrings() {
        plugin.logEvent("{\"key\":\"spin\",\"v\":{\"bet\":5,\"mode\":\"fast\"}}");
        plugin.logEvent("{\"key\":\"spin\"}");
        plugin.logEvent("{\"v\":{\"bet\":5}}");
        // Verifying once for "spin" means the call with a key but no v logs nothing; the call
        // without a key is not checked here.
        idle();

        ArgumentCaptor<Bundle> params = ArgumentCaptor.forClass(Bundle.class);
        verify(analytics).logEvent(eq("spin"), params.capture());
        // The integer 5 arrives as the double 5.0, while the string stays a string.
        assertEquals(5.0, params.getValue().getDouble("bet"), 0.0);
        assertEquals("fast", params.getValue().getString("mode"));
    }

    @Test
    public void logErrorSetsAUserPropertyOnTheMainThread() {
        plugin.logError("e1", "boom");
        // Nothing happens until the looper runs, so the property is set on the main thread.
        verifyNoInteractions(analytics);
        idle();
        verify(analytics).setUserProperty("e1", "boom");
    }

    @Test
    public void initAnalyticsSetsTheDefaultsAndTheFetchInterval() {
        plugin.initAnalytics("{\"bad_json\":1");
        // Malformed JSON sets no defaults, so the key reads as Remote Config's 0.
        assertEquals(0L, FirebaseRemoteConfig.getInstance().getLong("bad_json"));

        plugin.initAnalytics("{\"flag\":1,\"count\":\"7\"}");
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The minimum fetch interval is set to 10 seconds.
        assertEquals(10L, config.getSettings().getMinimumFetchIntervalInSeconds());
        assertEquals(1L, config.getLong("flag"));
        // The string "7" is read as the long 7.
        assertEquals(7L, config.getLong("count"));
    }

    @Test
    public void predictLogsTheEventOnlyWhenItsFlagIsOne() {
        plugin.predict("{\"predict_param\":\"p_on\",\"event\":\"early\",\"event_params\":{}}");
        idle();
        // Before initAnalytics the flag has no default and reads as 0, so nothing is logged.
        verifyNoInteractions(analytics);

        plugin.initAnalytics("{\"p_on\":1,\"p_off\":0}");
        plugin.predict("{\"predict_param\":\"p_off\",\"event\":\"skip\",\"event_params\":{}}");
        plugin.predict("{\"predict_param\":\"p_on\",\"event\":\"buy\",\"event_params\":{\"n\":3}}");
        idle();

        ArgumentCaptor<Bundle> params = ArgumentCaptor.forClass(Bundle.class);
        verify(analytics).logEvent(eq("buy"), params.capture());
        // Unlike logEvent, predict sends the number 3 as the string "3".
        assertEquals("3", params.getValue().getString("n"));
        verify(analytics, never()).logEvent(eq("skip"), any());
        verify(analytics, never()).logEvent(eq("early"), any());
    }
}
