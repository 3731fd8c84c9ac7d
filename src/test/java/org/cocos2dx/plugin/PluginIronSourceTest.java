/*
 * Robolectric tests that drive PluginIronSource through a real AppActivity and read what it
 * reports back as the lines AdsWrapper logs, each in the form "PluginIronSource code message".
 * IronSource, Adjust and UserMessagingPlatform static calls go to Mockito static mocks only inside
 * try-with-resources blocks, and reach the library classes outside them. The consent tests rely on
 * UMP answering from the debug geography, where the EEA requires consent and no form ever loads.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginIronSourceTest {
    /**
     * Built with setup(), so the activity is already resumed when a test begins; the lifecycle
     * test relies on this when it pauses first.
     */
    private ActivityController<AppActivity> controller;
    private PluginIronSource plugin;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        plugin = new PluginIronSource(controller.get());
        // Field.set with a null target works only on a static field, so this consent information
        // would outlive a test; clearing it puts the plugin back where it was before enableCMP.
        java.lang.reflect.Field consent = PluginIronSource.class.getDeclaredField("mConsentInformation");
        consent.setAccessible(true);
        consent.set(null, null);
    }

    /**
     * The asserts below index into this list, so they need it to hold only this test's lines, in
     * the order they were logged.
     */
    private static List<String> results() {
        return PluginHelpshiftTest.logs(AdsWrapper.TAG);
    }

    private static ImpressionData impression() throws Exception {
        return new ImpressionData(new JSONObject().put("adNetwork", "ironSource").put("adUnit", "rewarded_video")
                .put("placement", "Home").put("revenue", 0.02));
    }

    @Test
    public void initWithThePlaceholderKeyReportsThatNoAdIsAvailable() throws Exception {
        // With an empty Param2 the plugin reports code 6 with message 0, and the line may arrive
        // after init returns. The loop therefore polls up to 100 times every 50 ms, about five
        // seconds.
        plugin.init(new JSONObject().put("Param1", "u1").put("Param2", ""));
        for (int i = 0; i < 100 && !results().contains("PluginIronSource 6 0"); i++) {
            Thread.sleep(50);
        }
        assertTrue(results().contains("PluginIronSource 6 0"));
        assertFalse(plugin.isVideoAdsLoaded(""));

        // The expected prefix ends in a space because code 8 comes with an empty message when no
        // ad is loaded.
        plugin.showVideoAds("");
        assertTrue(results().contains("PluginIronSource 8 "));
    }

    @Test
    public void lifecycleReachesIronSourceOnceThePluginIsRegistered() throws Exception {
        Activity activity = controller.get();
        // Plugins of earlier tests stay registered with PluginWrapper in this sandbox.
        java.lang.reflect.Field listeners = PluginWrapper.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        try (MockedStatic<IronSource> ironSource = mockStatic(IronSource.class)) {
            // This pause comes before init registers the plugin for lifecycle events, so it must
            // not reach IronSource; after init, resume and pause are each forwarded once.
            controller.pause();
            ironSource.verify(() -> IronSource.onPause(activity), never());
            plugin.init(new JSONObject());
            controller.resume();
            controller.pause();
            ironSource.verify(() -> IronSource.onResume(activity));
            ironSource.verify(() -> IronSource.onPause(activity));
        }
    }

    @Test
    public void placementInfoAndSegmentFollowIronSource() {
        ArgumentCaptor<IronSourceSegment> segment = ArgumentCaptor.forClass(IronSourceSegment.class);
        try (MockedStatic<IronSource> ironSource = mockStatic(IronSource.class)) {
            ironSource.when(() -> IronSource.getRewardedVideoPlacementInfo("Home"))
                    .thenReturn(new Placement(1, "Home", false, "coins", 50, null));
            assertEquals("{\"rewardName\":\"coins\",\"rewardAmount\":50}", plugin.getPlacementInfo("Home"));
            // The unstubbed static mock returns null for Nowhere, and the plugin answers with an
            // empty object.
            assertEquals("{}", plugin.getPlacementInfo("Nowhere"));

            // times(1) shows that only the whales call reached IronSource; the empty name did not.
            plugin.setSegment("");
            plugin.setSegment("whales");
            ironSource.verify(() -> IronSource.setSegment(segment.capture()), times(1));
        }
        assertEquals("whales", segment.getValue().getSegmentName());
    }

    @Test
    public void adCallbacksReportTheirCodesWithTheAdInfo() throws Exception {
        AdInfo adInfo = new AdInfo(impression());
        Placement placement = new Placement(1, "Home", false, "coins", 50, null);
        plugin.levelPlayRewardedAdListener.onAdAvailable(adInfo);
        plugin.levelPlayRewardedAdListener.onAdShowFailed(new IronSourceError(509, "no fill"), adInfo);
        plugin.levelPlayRewardedAdListener.onAdClicked(placement, adInfo);
        plugin.levelPlayRewardedAdListener.onAdRewarded(placement, adInfo);
        plugin.levelPlayRewardedAdListener.onAdClosed(adInfo);
        plugin.initializationListener.onInitializationComplete();

        List<String> results = results();
        // These are the codes in the order of the calls above: available 0, show failed 5, clicked
        // 4, rewarded 7, closed 2.
        String[] codes = {"0", "5", "4", "7", "2"};
        for (int i = 0; i < codes.length; i++) {
            assertTrue(results.get(i), results.get(i).startsWith("PluginIronSource " + codes[i] + " {"));
            // substring(19) skips "PluginIronSource" (16 characters), a space, one digit and
            // another space, so it works only for single-digit codes. The AdInfo JSON spells the
            // key AdNetwork.
            assertEquals("ironSource", new JSONObject(results.get(i).substring(19)).getString("AdNetwork"));
        }
        assertEquals("PluginIronSource 11 1", results.get(5));
    }

    @Test
    public void impressionIsReportedAndItsRevenueTrackedWithAdjust() throws Exception {
        ArgumentCaptor<AdjustAdRevenue> revenue = ArgumentCaptor.forClass(AdjustAdRevenue.class);
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            // Adjust is mocked only around this call, so the AdjustAdRevenue is captured and not
            // sent.
            plugin.impressionDataListener.onImpressionSuccess(impression());
            adjust.verify(() -> Adjust.trackAdRevenue(revenue.capture()));
        }
        // The source and the USD currency are fixed by the plugin. Revenue, network and placement
        // come from the impression.
        assertEquals("ironsource_sdk", revenue.getValue().source);
        assertEquals(0.02, revenue.getValue().revenue, 0.0);
        assertEquals("USD", revenue.getValue().currency);
        assertEquals("ironSource", revenue.getValue().adRevenueNetwork);
        assertEquals("Home", revenue.getValue().adRevenuePlacement);
        String result = results().get(0);
        // Code 9 carries the impression's own JSON with its lowercase keys, and substring(19)
        // holds because 9 is one digit.
        assertTrue(result.startsWith("PluginIronSource 9 "));
        assertEquals("rewarded_video", new JSONObject(result.substring(19)).getString("adUnit"));
    }

    @Test
    public void consentCallsDoNothingBeforeEnableCMP_andAMissingKeyReports200() throws Exception {
        plugin.gatherConsent();
        plugin.loadAndShowConsentFormIfRequired();
        assertTrue(plugin.canRequestCMPAds());
        assertFalse(plugin.isPrivacyOptionsRequired());
        assertTrue(results().isEmpty());

        // With only Param1 given, the plugin reports 200 CMP_INIT_ERROR. The gatherConsent call
        // that follows adds no line, so the list stays at one.
        plugin.enableCMP(new JSONObject().put("Param1", true));
        assertEquals(List.of("PluginIronSource 200 CMP_INIT_ERROR"), results());
        plugin.gatherConsent();
        assertEquals(1, results().size());
    }

    @Test
    public void consentInTheEeaIsRequiredAndItsFormCannotBeShownHere() throws Exception {
        // Param2 true selects the EEA debug geography, so consent is required. The load-and-show
        // form and the privacy-options form then each fail with 204.
        plugin.enableCMP(new JSONObject().put("Param1", true).put("Param2", true).put("Param3", "hash"));
        plugin.gatherConsent();
        plugin.loadAndShowConsentFormIfRequired();
        plugin.showPrivacyOptionsForm();
        assertEquals(List.of("PluginIronSource 201 CMP_REQUEST_SUCCESS", "PluginIronSource 204 CMP_SHOW_FAILED",
                "PluginIronSource 204 CMP_SHOW_FAILED"), results());
        assertFalse(plugin.canRequestCMPAds());
        assertTrue(plugin.isPrivacyOptionsRequired());

        // resetCMP brings both answers back to the values they had before consent was requested.
        plugin.resetCMP();
        assertTrue(plugin.canRequestCMPAds());
        assertFalse(plugin.isPrivacyOptionsRequired());
    }

    @Test
    public void consentOutsideTheEeaIsNotRequired() throws Exception {
        // Param2 false leaves the debug geography off, so no consent is needed. The form listener
        // then gets no error, which gives 205.
        plugin.enableCMP(new JSONObject().put("Param1", true).put("Param2", false).put("Param3", ""));
        plugin.gatherConsent();
        plugin.loadAndShowConsentFormIfRequired();
        assertEquals(List.of("PluginIronSource 201 CMP_REQUEST_SUCCESS", "PluginIronSource 205 CMP_SHOW_SUCCESS"), results());
        assertTrue(plugin.canRequestCMPAds());
        assertFalse(plugin.isPrivacyOptionsRequired());
    }

    @Test
    public void consentRequestFailuresReport202And203() throws Exception {
        // A failed update is reported as 202 followed by the error code, 3, and not by its
        // message.
        plugin.mOnConsentInfoUpdateFailureListener.onConsentInfoUpdateFailure(new FormError(3, "offline"));
        // getConsentInformation returns this throwing mock only inside the block. gatherConsent
        // still reports 203 after the block, so the plugin keeps the instance it got in enableCMP.
        ConsentInformation broken = mock(ConsentInformation.class);
        doThrow(new IllegalStateException("broken")).when(broken).requestConsentInfoUpdate(any(), any(), any(), any());
        try (MockedStatic<UserMessagingPlatform> ump = mockStatic(UserMessagingPlatform.class)) {
            ump.when(() -> UserMessagingPlatform.getConsentInformation(any())).thenReturn(broken);
            plugin.enableCMP(new JSONObject().put("Param1", true).put("Param2", false).put("Param3", ""));
        }
        plugin.gatherConsent();
        assertEquals(List.of("PluginIronSource 202 3", "PluginIronSource 203 CMP_REQUEST_ERROR"), results());
    }
}
