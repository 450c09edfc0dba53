/*
 * Robolectric tests that start ReminderService with a dose intent and check what it produces: the
 * foreground notification, spoken text, the reminder screen intent, follow-up alarms, the overlay
 * window and its buttons, and the fallback full-screen notification. The tests share static state
 * (MainActivity.isForeground, MedTts, saved settings), so tearDown resets it after each test.
 */
package com.ralvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Jobs 9 (reminder service) and 11 (reminder overlay). */
@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real alarm manager; tests read its scheduled alarms to see whether a follow-up
     * was armed.
     */
    private final ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));

    @After
    public void tearDown() {
        // MedTts and isForeground are static, so they are cleared here to keep one test's speech
        // engine or foreground flag out of the next.
        MedTts.shutdown();
        MainActivity.isForeground = false;
    }

    /**
     * The key joins medId and time ("m1" + "__" + "08:00"), and the asserts below expect it
     * carried unchanged into every screen and alarm intent.
     */
    private Intent dose(int snoozeCount) {
        return new Intent(app, ReminderService.class).putExtra("name", "降压药").putExtra("dose", "1片")
                .putExtra("note", "饭后").putExtra("time", "08:00").putExtra("key", "m1__08:00")
                .putExtra("date", "2026-12-16").putExtra("medId", "m1").putExtra("snoozeCount", snoozeCount);
    }

    private ServiceController<ReminderService> start(Intent i) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, the same order the
        // system would use.
        return Robolectric.buildService(ReminderService.class, i).create().startCommand(0, 1);
    }

    private List<View> overlays(ReminderService s) {
        // The shadow window manager records views added through it, so an empty list means the
        // overlay was removed.
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void realDoseGoesForegroundWithSavedSettingsAndArmsFollowUp() {
        // The asserts below tie the third argument to vibrateOn (false) and the fourth to volume
        // (40) on the screen intent.
        MainActivity.saveSettings(app, true, true, false, 40);
        MainActivity.isForeground = true;
        ReminderService s = start(dose(0)).get();

        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals("med_channel", shadowOf(s).getLastForegroundNotification().getChannelId());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow records no speech until the init listener reports SUCCESS, so the test fires
        // it by hand.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text joins name, dose and note with Chinese punctuation after a fixed prefix.
        assertEquals("该吃药啦。降压药，1片，饭后", shadowOf(tts).getLastSpokenText());

        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("m1__08:00", screen.getStringExtra("key"));
        assertFalse(screen.getBooleanExtra("vibrateOn", true));
        assertEquals(40, screen.getIntExtra("volume", 0));

        Intent followUp = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(followUp.getAction().startsWith("com.ralvinix.SNOOZE."));
        // A follow-up carries snoozeCount one higher than the dose it came from: 0 becomes 1.
        assertEquals(1, followUp.getIntExtra("snoozeCount", 0));
        assertEquals("m1__08:00", followUp.getStringExtra("key"));
    }

    @Test
    public void followUpsStopAtLimitAndTrialKeepsItsOwnSettings() {
        MainActivity.isForeground = true;
        // A dose already at MAX_FOLLOW_UPS arms no further alarm.
        start(dose(ReminderService.MAX_FOLLOW_UPS));
        assertTrue(am.getScheduledAlarms().isEmpty());

        MedTts.shutdown();
        // Resetting the shadow makes the later null check reflect only the trial start.
        ShadowTextToSpeech.reset();
        MainActivity.saveSettings(app, true, true, false, 40);
        // Trial extras win over saved settings: vibrateOn true beats the saved false, and 70 beats
        // the saved 40. Test mode arms no follow-up, and voiceOn false creates no speech engine.
        start(dose(0).putExtra("testMode", true).putExtra("voiceOn", false).putExtra("vibrateOn", true)
                .putExtra("volume", 70));
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertTrue(screen.getBooleanExtra("vibrateOn", false));
        assertEquals(70, screen.getIntExtra("volume", 0));
    }

    @Test
    public void overlayShowsOverOtherAppsAndItsAnswersStopService() {
        // The overlay path needs draw-over-apps permission; the last test runs without it.
        ShadowSettings.setCanDrawOverlays(true);
        ReminderService s = start(dose(0)).get();
        List<View> views = overlays(s);
        assertEquals(1, views.size());
        assertEquals("降压药", ((TextView) views.get(0).findViewById(R.id.rName)).getText().toString());
        assertEquals("用量：1片", ((TextView) views.get(0).findViewById(R.id.rDose)).getText().toString());

        // One tap records the dose as taken, cancels the follow-up, removes the overlay and stops
        // the service.
        views.get(0).findViewById(R.id.rTaken).performClick();
        assertTrue(MainActivity.isRecordTaken(app, "2026-12-16", "m1__08:00"));
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertTrue(overlays(s).isEmpty());
        assertTrue(shadowOf(s).isStoppedBySelf());

        // At the follow-up limit the service arms nothing, so 稍后10分钟 alone brings it back.
        ReminderService last = start(dose(ReminderService.MAX_FOLLOW_UPS)).get();
        assertTrue(am.getScheduledAlarms().isEmpty());
        overlays(last).get(0).findViewById(R.id.rLater10).performClick();
        assertTrue(overlays(last).isEmpty());
        assertTrue(shadowOf(last).isStoppedBySelf());
        Intent again = shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("m1__08:00", again.getStringExtra("key"));
        // Unlike an automatic follow-up, snoozing ignores the limit and schedules MAX_FOLLOW_UPS +
        // 1.
        assertEquals(ReminderService.MAX_FOLLOW_UPS + 1, again.getIntExtra("snoozeCount", 0));
    }

    @Test
    public void destroyClosesTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<ReminderService> c = start(dose(0));
        // Destroying the service removes the overlay but records nothing as taken.
        c.destroy();
        assertTrue(overlays(c.get()).isEmpty());
        assertFalse(MainActivity.isRecordTaken(app, "2026-12-16", "m1__08:00"));
    }

    @Test
    public void withoutOverlayTheFullScreenNotificationFollowsTheNotifySetting() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        start(dose(0));
        // With no overlay permission, notification 2001 carries a full-screen intent by default.
        assertNotNull(shadowOf(nm).getNotification(2001).fullScreenIntent);

        nm.cancelAll();
        // With the second setting false, no notification is posted at all.
        MainActivity.saveSettings(app, true, false, true, 100);
        start(dose(0));
        assertNull(shadowOf(nm).getNotification(2001));
    }
}
