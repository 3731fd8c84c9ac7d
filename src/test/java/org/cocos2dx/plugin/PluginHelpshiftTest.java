/*
 * Tests PluginHelpshift, whose Helpshift calls and results to the script are seen as log lines.
 * Helpshift calls appear under "Helpshift", and results to the script appear under AdsWrapper.TAG
 * as "PluginHelpshift <code> <json>". The logs helper idles the main looper first, because the
 * plugin posts its work there. One test mocks Helpshift statically to capture the events listener
 * and feed it events directly.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftEventsListener;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PluginHelpshiftTest {
    private PluginHelpshift plugin;

    @Before
    public void setUp() {
        // The activity's setup also runs the app's own Helpshift install, which the first test
        // reads from the log.
        plugin = new PluginHelpshift(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    static List<String> logs(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void theAppInstallsHelpshiftWithItsNotificationIcon() {
        // The install log shows the key and domain as given, then a config map that starts with
        // notificationIcon.
        assertTrue(logs("Helpshift").stream().anyMatch(msg -> msg.startsWith("install YOUR_HELPSHIFT_API_KEY support.example {notificationIcon=")));
    }

    @Test
    public void unreadCountFromPushesArrivesAsEventThree() throws Exception {
        plugin.initHelpshift(new JSONObject());
        plugin.showConversation(new JSONObject("{\"tags\":\"vip\",\"CIF\":\"{}\"}"));
        // A push whose origin is "helpshift" adds one to the unread count.
        PluginHelpshift.handleNotificationPush(Collections.singletonMap("origin", "helpshift"));
        plugin.getNotificationCountAsync(new JSONObject());
        plugin.showConversation(new JSONObject("{\"tags\":\"vip\",\"CIF\":\"{}\"}"));
        plugin.getNotificationCountAsync(new JSONObject());

        List<String> results = logs(AdsWrapper.TAG);
        // Event 3 reports the count: 1 after the push, then 0 once the conversation has been shown
        // again.
        assertEquals("PluginHelpshift 3 {\"count\":1,\"fromCache\":true}", results.get(0));
        assertEquals("PluginHelpshift 3 {\"count\":0,\"fromCache\":true}", results.get(1));
    }

    @Test
    public void eachHelpshiftEventReachesTheScriptWithItsCode() {
        ArgumentCaptor<HelpshiftEventsListener> captor = ArgumentCaptor.forClass(HelpshiftEventsListener.class);
        // The static mock is scoped to this block; the captured listener is used after it ends.
        try (MockedStatic<Helpshift> helpshift = mockStatic(Helpshift.class)) {
            plugin.initHelpshift(null);
            helpshift.verify(() -> Helpshift.setHelpshiftEventsListener(captor.capture()));
        }
        HelpshiftEventsListener listener = captor.getValue();
        listener.onEventOccurred("conversationStart", Collections.singletonMap("message", "hi"));
        listener.onEventOccurred("conversationEnd", Collections.emptyMap());
        Map<String, Object> status = new HashMap<>();
        status.put("latestIssueId", "i1");
        status.put("latestIssuePublishId", "p1");
        status.put("open", true);
        listener.onEventOccurred("conversationStatus", status);
        Map<String, Object> message = new HashMap<>();
        message.put("type", "text");
        message.put("body", "thanks");
        listener.onEventOccurred("messageAdd", message);
        message.put("type", "attachment");
        listener.onEventOccurred("messageAdd", message);
        Map<String, Object> csat = new HashMap<>();
        csat.put("rating", 5);
        csat.put("additionalFeedback", "great");
        listener.onEventOccurred("csatSubmit", csat);
        listener.onEventOccurred("helpshiftSessionStarted", Collections.emptyMap());
        listener.onEventOccurred("helpshiftSessionEnded", Collections.emptyMap());
        listener.onEventOccurred("somethingElse", Collections.emptyMap());

        // Nine events give seven results: an attachment messageAdd and an unknown event send
        // nothing. conversationStatus keys are renamed to issueId, publishId and issueOpen.
        assertEquals(List.of(
                "PluginHelpshift 5 {\"msg\":\"hi\"}",
                "PluginHelpshift 2 {}",
                "PluginHelpshift 11 {\"issueId\":\"i1\",\"publishId\":\"p1\",\"issueOpen\":true}",
                "PluginHelpshift 9 {\"reply\":\"thanks\"}",
                "PluginHelpshift 8 {\"rate\":5,\"feedback\":\"great\"}",
                "PluginHelpshift 6 {}",
                "PluginHelpshift 7 {}"), logs(AdsWrapper.TAG));
    }

    @Test
    public void screensGetTheParsedConfig() throws Exception {
        String config = "{\"tags\":\"vip#new\",\"CIF\":\"{}\",\"enableContactUs\":\"1\"}";
        plugin.showConversation(new JSONObject(config));
        plugin.showFAQs(new JSONObject(config));
        // The section and single-FAQ calls take the id in Param1 and the config JSON as a string
        // in Param2.
        plugin.showFAQSection(new JSONObject().put("Param1", "s1").put("Param2", config));
        plugin.showSingleFAQ(new JSONObject().put("Param1", "f1").put("Param2", "{\"tags\":\"\",\"CIF\":\"{}\",\"enableContactUs\":\"0\"}"));

        List<String> shown = logs("Helpshift").stream().filter(msg -> msg.startsWith("show ")).collect(Collectors.toList());
        assertEquals(4, shown.size());
        // Tags in "vip#new" are split on '#' into a list.
        assertTrue(shown.get(0).startsWith("show conversation {") && shown.get(0).contains("tags=[vip, new]"));
        assertFalse(shown.get(0).contains("enableContactUs=NEVER"));
        // The FAQ screens get an enableContactUs setting that the conversation screen does not.
        assertTrue(shown.get(1).startsWith("show faqs {") && shown.get(1).contains("enableContactUs=NEVER"));
        assertTrue(shown.get(2).startsWith("show faq section s1 {") && shown.get(2).contains("enableContactUs=NEVER"));
        assertTrue(shown.get(3).startsWith("show single faq f1 {") && shown.get(3).contains("enableContactUs=ALWAYS"));
    }

    @Test
    public void parseConfigSplitsTagsAndIssueFieldsAndKeepsTheRestAsMetadata() throws Exception {
        JSONObject param = new JSONObject("{\"tags\":\"a#b\",\"level\":12,\"enableContactUs\":\"1\","
                + "\"CIF\":\"{\\\"vip\\\":\\\"boolean#true\\\",\\\"coins\\\":\\\"number#5#x\\\",\\\"note\\\":\\\"text#\\\"}\"}");
        // Values outside CIF go into customMetadata as strings, tags included, so tags appear both
        // split and raw.
        HashMap config = plugin.parseConfigDictionary(param, false);

        assertArrayEquals(new String[]{"a", "b"}, (String[]) config.get("tags"));
        Map metadata = (Map) config.get("customMetadata");
        assertEquals("12", metadata.get("level"));
        assertEquals("a#b", metadata.get("tags"));
        assertFalse(metadata.containsKey("CIF"));
        Map fields = (Map) config.get("customIssueFields");
        // Each CIF value is "type#value", and anything after the second part is dropped:
        // "number#5#x" gives 5, and "text#" gives an empty value.
        assertEquals(Map.of("type", "boolean", "value", "true"), fields.get("vip"));
        assertEquals(Map.of("type", "number", "value", "5"), fields.get("coins"));
        assertEquals(Map.of("type", "text", "value", ""), fields.get("note"));
        // With false, the parsed config has no enableContactUs entry.
        assertFalse(config.containsKey("enableContactUs"));

        // Without CIF the config stops after the metadata.
        config = plugin.parseConfigDictionary(new JSONObject("{\"tags\":\"a\"}"), true);
        assertTrue(config.containsKey("customMetadata"));
        assertFalse(config.containsKey("customIssueFields"));
    }

    @Test
    public void userContextAndPushTokenReachHelpshift() throws Exception {
        // Param1, Param2 and Param3 become userId, userName and userEmail.
        plugin.login(new JSONObject().put("Param1", "u1").put("Param2", "Ann").put("Param3", "ann@example.com"));
        plugin.leaveBreadCrumb("lobby");
        plugin.leaveBreadCrumb("spin");
        // Breadcrumbs accumulate, so the log shows "[lobby, spin]", and clearing logs an empty
        // list.
        plugin.clearBreadCrumbs();
        plugin.setSDKLanguage("de");
        plugin.logout();
        plugin.registerDeviceToken("device-1");
        // Checked before logs() idles the looper, so registering the token is posted to the main
        // thread, not done at once.
        assertFalse(ShadowLog.getLogsForTag("Helpshift").stream().anyMatch(item -> item.msg.equals("push token device-1")));

        List<String> logged = logs("Helpshift");
        String login = logged.stream().filter(msg -> msg.startsWith("login ")).findFirst().get();
        assertTrue(login.contains("userId=u1") && login.contains("userName=Ann") && login.contains("userEmail=ann@example.com"));
        assertTrue(logged.containsAll(List.of("breadcrumbs [lobby, spin]", "breadcrumbs []", "language de", "logout", "push token device-1")));
    }
}
