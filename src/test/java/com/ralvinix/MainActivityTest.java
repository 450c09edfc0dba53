/*
 * Tests MainActivity's start flow and the MedBridge JavaScript interface the page calls. On first
 * launch a consent dialog holds back set-up. Agreeing stores privacy_agreed, creates the
 * notification channel, asks for POST_NOTIFICATIONS, opens the exact-alarm settings and the
 * keep-alive guide, and shows a dialog with a 去设置 button. A later launch with nothing left to
 * grant shows nothing. The bridge tests call MedBridge methods directly and check the alarms,
 * preferences, TTS, vibrator and intents they reach. tearDown clears the static tts so one test's
 * engine is not reused by the next.
 */
package com.ralvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1 (start and consent) and the MedBridge calls that jobs 3 to 6, 12 and 13 go through. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MainActivity.tts = null;
    }

    /**
     * Uses the package's launcher intent, so the manifest's launcher entry is exercised too.
     */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.ralvinix");
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * The object registered under the name MedBridge, the same one the page's JavaScript reaches.
     */
    private MainActivity.MedBridge bridge(MainActivity a) {
        WebView web = a.findViewById(R.id.webview);
        return (MainActivity.MedBridge) shadowOf(web).getJavascriptInterface("MedBridge");
    }

    /**
     * Depth-first search for the first Button whose text equals the label; returns null when there
     * is none.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Searches only the most recently shown dialog.
     */
    private static Button dialogButton(String text) {
        return button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void firstLaunchAsksConsentAndAgreeRunsSetUpOnce() {
        // With exact alarms refused, agreeing must send the user to the exact-alarm settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = launch();
        WebView web = a.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge(a));
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        // No channel exists before consent, so set-up waits for agreement.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel("med_channel"));

        dialogButton("同意并使用").performClick();
        assertFalse(consent.isShowing());
        assertTrue(app.getSharedPreferences("med_prefs", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("med_channel"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Robolectric hands started activities back newest first.
        assertEquals(KeepAliveGuideActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // This was started before the guide; it is identified by action, not component.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        Dialog battery = ShadowDialog.getLatestDialog();
        // After agreement a different dialog is shown in place of the consent one.
        assertNotSame(consent, battery);
        assertTrue(battery.isShowing());
        assertNotNull(dialogButton("去设置"));

        // A later launch skips the consent and does not open the guide again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Exact alarms allowed and battery whitelisted leave the second launch nothing to ask for.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("com.ralvinix", true);
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity again = launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Drains every started activity; none may name a component, so neither the guide nor any
        // other app page is opened.
        for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
    }

    @Test
    public void consentFullVersionOpensPrivacyAndRefuseCloses() {
        MainActivity a = launch();
        // The full-version button opens the privacy document and leaves the consent in place.
        dialogButton("查看完整版").performClick();
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals("privacy.html", doc.getStringExtra(DocumentActivity.EXTRA_FILE));
        assertFalse(a.isFinishing());

        MainActivity b = launch();
        // Refusing closes the app and stores no agreement.
        dialogButton("不同意，退出").performClick();
        assertTrue(b.isFinishing());
        assertFalse(app.getSharedPreferences("med_prefs", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false));
    }

    @Test
    public void backStepsThroughPageHistoryBeforeClosing() {
        MainActivity a = launch();
        WebView web = a.findViewById(R.id.webview);
        // While the WebView has history, back goes back one page instead of closing.
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeArmsAndClearsAlarms() {
        MainActivity a = launch();
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        bridge(a).scheduleAlarms("[{\"id\":\"m1\",\"name\":\"降压药\",\"amount\":\"1\",\"unit\":\"片\",\"note\":\"\","
                + "\"cycle\":\"daily\",\"days\":[],\"times\":[\"08:00\",\"20:00\"]}]");
        // Two dose times plus the 00:01 re-arm alarm make three.
        assertEquals(3, am.getScheduledAlarms().size());
        bridge(a).clearAlarms();
        assertTrue(am.getScheduledAlarms().isEmpty());
        // clearAlarms also removes the saved list, so a later boot or 00:01 re-arm arms nothing.
        assertNull(app.getSharedPreferences("med_alarms", Context.MODE_PRIVATE).getString("meds", null));
    }

    @Test
    public void bridgeRecordsSyncThePage() throws Exception {
        MainActivity a = launch();
        WebView web = a.findViewById(R.id.webview);
        bridge(a).writeRecord("2026-12-16", "m1__08:00", 1234L);
        // The page refresh is posted to the main looper and runs only after idling; it calls
        // medSyncFromNative only if the page defines it.
        ShadowLooper.idleMainLooper();
        assertEquals("if(window.medSyncFromNative)window.medSyncFromNative();",
                shadowOf(web).getLastEvaluatedJavascript());
        // Records form one JSON object keyed date__key, each holding taken and takenAt.
        JSONObject r = new JSONObject(bridge(a).readRecords()).getJSONObject("2026-12-16__m1__08:00");
        assertTrue(r.getBoolean("taken"));
        assertEquals(1234L, r.getLong("takenAt"));
        bridge(a).removeRecord("2026-12-16", "m1__08:00");
        // Removing the only record leaves an empty object.
        assertEquals("{}", bridge(a).readRecords());
    }

    @Test
    public void bridgeSnoozesInTenMinutes() {
        MainActivity a = launch();
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        long before = System.currentTimeMillis();
        bridge(a).snooze("降压药 1片");
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        // 600000 ms is ten minutes; one second of slack covers the time between reading the clock
        // and arming.
        assertEquals(before + 600000L, alarm.getTriggerAtMs(), 1000);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals("降压药 1片", fire.getStringExtra("name"));
    }

    @Test
    public void bridgeSpeaksAndVibrates() {
        MainActivity a = launch();
        bridge(a).speak("今天的药都吃完了");
        // The first speak creates MainActivity.tts and speaks after init succeeds. The second
        // reuses the ready engine and speaks at once.
        shadowOf(MainActivity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("今天的药都吃完了", shadowOf(MainActivity.tts).getLastSpokenText());
        bridge(a).speak("再说一遍");
        assertEquals("再说一遍", shadowOf(MainActivity.tts).getLastSpokenText());

        bridge(a).vibrate();
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        // Pattern as off/on pairs in ms: wait 0, vibrate 500, pause 200, vibrate 500.
        assertArrayEquals(new long[] {0, 500, 200, 500}, shadowOf(v).getPattern());
    }

    @Test
    public void bridgeSettingsTrialAndDocuments() {
        MainActivity a = launch();
        // Flags are stored as 1 or 0 and volume is clamped to 0..100, so 150 becomes 100 and -5
        // becomes 0.
        bridge(a).saveSettings(false, true, false, 150);
        assertArrayEquals(new int[] {0, 1, 0, 100}, MainActivity.loadSettings(app));
        bridge(a).saveSettings(true, false, true, -5);
        assertArrayEquals(new int[] {1, 0, 1, 0}, MainActivity.loadSettings(app));

        // A trial sets testMode and carries its own flags and volume, which ReminderService then
        // keeps instead of loading saved settings.
        bridge(a).testReminder("维生素", "2粒", "", "09:00", true, false, true, 70);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), svc.getComponent().getClassName());
        assertTrue(svc.getBooleanExtra("testMode", false));
        assertEquals(70, svc.getIntExtra("volume", 0));
        assertFalse(svc.getBooleanExtra("notifyOn", true));

        bridge(a).openDoc("lists.html", "个人信息收集清单");
        // openDoc posts its activity start to the main thread, hence the idle before reading it.
        ShadowLooper.idleMainLooper();
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals("lists.html", doc.getStringExtra(DocumentActivity.EXTRA_FILE));
        assertEquals("个人信息收集清单", doc.getStringExtra(DocumentActivity.EXTRA_TITLE));
        bridge(a).openKeepAlive();
        assertEquals(KeepAliveGuideActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
