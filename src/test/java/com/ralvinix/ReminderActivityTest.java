/*
 * Tests ReminderActivity, the full-screen dose page. It shows the dose fields, sets the alarm
 * stream to the intent's volume percentage, loops the default alarm sound and vibrates, and stops
 * sound and vibration after a minute without closing. 已吃 records the dose and 稍后10分钟 arms a
 * follow-up, and each finishes the page and stops ReminderService; a trial records nothing. A new
 * intent replaces the dose on show, and a record written elsewhere for the shown key closes the
 * page.
 */
package com.ralvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** Job 10: the full-screen reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Gives the default alarm ringtone a 30-second duration so the shadow player can prepare
        // and play it. The listener captures the MediaPlayer the activity creates.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    /**
     * Fixed time, key m1__08:00, date, medId and volume 60; only name and note vary between tests.
     */
    private Intent dose(String name, String note) {
        return new Intent(app, ReminderActivity.class).putExtra("name", name).putExtra("dose", "1片")
                .putExtra("note", note).putExtra("time", "08:00").putExtra("key", "m1__08:00")
                .putExtra("date", "2026-12-16").putExtra("medId", "m1").putExtra("volume", 60);
    }

    private ActivityController<ReminderActivity> open(Intent i) {
        return Robolectric.buildActivity(ReminderActivity.class, i).setup();
    }

    private static String text(ReminderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDoseRingsAndVibratesAtVolumeForAtMostAMinute() {
        ReminderActivity a = open(dose("降压药", "饭后")).get();
        assertEquals("降压药", text(a, R.id.rName));
        assertEquals("用量：1片", text(a, R.id.rDose));
        assertEquals("时间：08:00", text(a, R.id.rTime));
        assertEquals("饭后", text(a, R.id.rNote));

        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // 60 percent of the stream maximum, rounded; with a maximum of 7 that is round(4.2) = 4.
        assertEquals(Math.round(60 * max / 100f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        // Pattern as off/on pairs in ms: wait 0, vibrate 800, pause 250, vibrate 800.
        assertArrayEquals(new long[] {0, 800, 250, 800}, shadowOf(v).getPattern());

        // Advancing 61 seconds passes the one-minute limit: the player is released (END) and
        // vibration stops, while the page stays open for an answer.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(v).isVibrating());
        assertFalse(a.isFinishing());
    }

    @Test
    public void takenRecordsTheDoseAndStopsTheService() {
        ReminderActivity a = open(dose("降压药", "")).get();
        // An empty note hides the note row.
        assertEquals(View.GONE, a.findViewById(R.id.rNote).getVisibility());
        a.findViewById(R.id.rTaken).performClick();
        assertTrue(MainActivity.isRecordTaken(app, "2026-12-16", "m1__08:00"));
        assertTrue(a.isFinishing());
        assertEquals(ReminderService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Taking the dose also releases the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void laterRemindsAgainInTenMinutesAndTrialClosesWithoutRecord() {
        // snoozeCount 3 already equals MAX_FOLLOW_UPS, yet 稍后10分钟 still arms a follow-up and
        // passes 4, so the cap limits only the service's automatic follow-ups.
        ReminderActivity later = open(dose("降压药", "").putExtra("snoozeCount", 3)).get();
        later.findViewById(R.id.rLater10).performClick();
        assertTrue(later.isFinishing());
        assertNotNull(shadowOf(app).getNextStoppedService());
        ShadowAlarmManager.ScheduledAlarm again =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Ten minutes ahead, with five seconds of slack for time spent before reading the clock.
        assertEquals(System.currentTimeMillis() + 600000L, again.triggerAtTime, 5000);
        Intent fired = shadowOf(again.operation).getSavedIntent();
        assertEquals("降压药", fired.getStringExtra("name"));
        assertEquals("m1__08:00", fired.getStringExtra("key"));
        assertEquals(4, fired.getIntExtra("snoozeCount", 0));

        // In a trial, 已吃 closes the page but writes no record.
        ReminderActivity trial = open(dose("降压药", "").putExtra("testMode", true)).get();
        trial.findViewById(R.id.rTaken).performClick();
        assertTrue(trial.isFinishing());
        assertFalse(MainActivity.isRecordTaken(app, "2026-12-16", "m1__08:00"));
    }

    @Test
    public void newReminderRefreshesAndRecordElsewhereCloses() {
        ActivityController<ReminderActivity> c = open(dose("降压药", "饭后"));
        // Delivers a second dose to the open page, as ReminderService's SINGLE_TOP and CLEAR_TOP
        // start does; the page now shows m2.
        c.newIntent(dose("维生素", "").putExtra("key", "m2__08:00"));
        ReminderActivity a = c.get();
        assertEquals("维生素", text(a, R.id.rName));
        assertEquals(View.GONE, a.findViewById(R.id.rNote).getVisibility());

        // The page now tracks key m2, so a record for m1 leaves it open and only the m2 record
        // closes it. Idling runs the posted record callback.
        MainActivity.putRecord(app, "2026-12-16", "m1__08:00", 1L);
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        MainActivity.putRecord(app, "2026-12-16", "m2__08:00", 1L);
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
