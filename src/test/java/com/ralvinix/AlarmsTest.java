/*
 * Robolectric tests of the alarm path. scheduleAlarms arms one AlarmReceiver alarm per dose due on
 * the next occurrence plus one RescheduleReceiver alarm at 00:01. RescheduleReceiver re-arms from
 * the saved list, and AlarmReceiver starts ReminderService, which speaks and opens
 * ReminderActivity. A recorded dose suppresses both the next fire and its follow-up. Alarms are
 * inspected by reading the saved Intent behind each PendingIntent. Dose times are set one hour
 * ahead, so the expected date and weekday are known. tearDown resets the static TTS engine and the
 * foreground flag the service test changes.
 */
package com.ralvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Jobs 6 (arm alarms), 7 (daily and boot re-arm) and 8 (alarm fires). */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager; every helper reads what was armed from it.
     */
    private final ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
    // An hour from now, so the next occurrence is always ahead and its day is known.
    private final Calendar inAnHour = Calendar.getInstance();
    /**
     * Zero-padded 24-hour HH:mm, the same format as the times array in the JSON; for example 09:05
     * when the hour ahead is 9:05.
     */
    private final String hhmm;

    /**
     * Runs once per test instance. At 23:30 the shifted time is 00:30 the next day, so the
     * expected date and weekday become tomorrow's.
     */
    public AlarmsTest() {
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        hhmm = String.format(Locale.US, "%02d:%02d",
                inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE));
    }

    /**
     * Both are statics that would otherwise carry into the next test in the same JVM; shutdown
     * releases the engine the service test created.
     */
    @After
    public void tearDown() {
        MedTts.shutdown();
        MainActivity.isForeground = false;
    }

    /**
     * Builds one medicine entry as JSON text. Amount 1 and unit 片 are fixed, so every armed dose
     * reads 1片; days is inserted as raw array text.
     */
    private String med(String id, String cycle, String days) {
        return "{\"id\":\"" + id + "\",\"name\":\"降压药\",\"amount\":\"1\",\"unit\":\"片\",\"note\":\"饭后\","
                + "\"cycle\":\"" + cycle + "\",\"days\":" + days + ",\"times\":[\"" + hhmm + "\"]}";
    }

    /**
     * Keeps only alarms whose saved intent targets the given receiver class, so dose alarms and
     * the 00:01 alarm are counted apart.
     */
    private List<Intent> armed(Class<?> receiver) {
        List<Intent> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent().getClassName().equals(receiver.getName())) out.add(i);
        }
        return out;
    }

    /**
     * Formats as year-month-day; Calendar.MONTH is zero-based, hence the +1. For example, 16
     * December 2026 gives 2026-12-16.
     */
    private String date(Calendar c) {
        return String.format(Locale.US, "%d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void cycleDecidesWhichTimesAreArmedAndDailyRearmIsSet() {
        // Shifts Calendar's 1=Sunday..7=Saturday to the 0..6 numbering written into the custom
        // days array. Wednesday, 4, becomes 3.
        int dow = inAnHour.get(Calendar.DAY_OF_WEEK) - 1;
        StringBuilder others = new StringBuilder("[");
        // Lists every day but today, for example [0,1,2,4,5,6] on a Wednesday; a comma is added
        // only once something follows the bracket.
        for (int d = 0; d < 7; d++) if (d != dow) others.append(others.length() > 1 ? "," : "").append(d);
        // One medicine per cycle: a daily, b weekday, c weekend, d custom on today only, e custom
        // on every other day.
        String json = "[" + med("a", "daily", "[]") + "," + med("b", "weekday", "[]") + ","
                + med("c", "weekend", "[]") + "," + med("d", "custom", "[" + dow + "]") + ","
                + med("e", "custom", others + "]") + "]";
        MainActivity.scheduleAlarms(app, json);

        Set<String> ids = new HashSet<>();
        for (Intent i : armed(AlarmReceiver.class)) {
            ids.add(i.getStringExtra("medId"));
            // Each key is medId__HH:mm, and the date is the day of the next occurrence.
            assertEquals(i.getStringExtra("medId") + "__" + hhmm, i.getStringExtra("key"));
            assertEquals(date(inAnHour), i.getStringExtra("date"));
            assertEquals("1片", i.getStringExtra("dose"));
            assertEquals(hhmm, i.getStringExtra("time"));
        }
        // dow 1..5 is Monday to Friday, so b is expected on weekdays and c at weekends; e is never
        // armed because its days exclude today.
        Set<String> expected = new HashSet<>(List.of("a", "d", dow >= 1 && dow <= 5 ? "b" : "c"));
        assertEquals(expected, ids);
        // The JSON is saved unchanged under med_alarms/meds, the place RescheduleReceiver reads
        // from.
        assertEquals(json, app.getSharedPreferences("med_alarms", Context.MODE_PRIVATE).getString("meds", null));

        // Exactly one re-arm alarm, however many doses.
        assertEquals(1, armed(RescheduleReceiver.class).size());
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            if (!shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(RescheduleReceiver.class.getName())) continue;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(1, at.get(Calendar.MINUTE));
            // The 00:01 alarm must lie in the future, so after 00:01 it belongs to the next day.
            assertTrue(a.triggerAtTime > System.currentTimeMillis());
        }

        // Arming again replaces the earlier set instead of adding to it; an entry that is not an
        // object is skipped and the rest are still armed.
        MainActivity.scheduleAlarms(app, "[5," + med("a", "daily", "[]") + "]");
        // One alarm, not four, so the earlier set was replaced; the non-object entry 5 did not
        // stop a from being armed.
        assertEquals(1, armed(AlarmReceiver.class).size());
        assertEquals(1, armed(RescheduleReceiver.class).size());
    }

    @Test
    public void bootAndMidnightRearmFromSavedMeds() {
        // Confirms the manifest routes BOOT_COMPLETED to RescheduleReceiver.
        List<ResolveInfo> boot = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage("com.ralvinix"), 0);
        assertEquals(RescheduleReceiver.class.getName(), boot.get(0).activityInfo.name);

        MainActivity.scheduleAlarms(app, "[" + med("a", "daily", "[]") + "]");
        // cancelAll removes every alarm but keeps the saved list, which the receiver then reads
        // back.
        MainActivity.cancelAll(app);
        assertTrue(am.getScheduledAlarms().isEmpty());
        new RescheduleReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("a", armed(AlarmReceiver.class).get(0).getStringExtra("medId"));

        // Replays the 00:01 alarm's own intent, so re-arming is shown to work whatever action the
        // receiver is given.
        Intent midnight = armed(RescheduleReceiver.class).get(0);
        MainActivity.cancelAll(app);
        new RescheduleReceiver().onReceive(app, midnight);
        assertEquals(1, armed(AlarmReceiver.class).size());
        assertEquals(1, armed(RescheduleReceiver.class).size());
    }

    @Test
    public void alarmShowsReminderAndTakenDoseIsSkippedNextTime() {
        MainActivity.scheduleAlarms(app, "[" + med("a", "daily", "[]") + "]");
        Intent fire = armed(AlarmReceiver.class).get(0);

        // For a dose not yet taken, AlarmReceiver starts ReminderService carrying the same seven
        // extras.
        new AlarmReceiver().onReceive(app, fire);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), svc.getComponent().getClassName());
        for (String k : new String[] {"name", "dose", "note", "time", "key", "date", "medId"}) {
            assertEquals(k, fire.getStringExtra(k), svc.getStringExtra(k));
        }

        // isForeground true selects ReminderActivity in ReminderService, so the next started
        // activity is the reminder page.
        MainActivity.isForeground = true;
        Robolectric.buildService(ReminderService.class, svc).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not initialise by itself; reporting success releases the text
        // given before init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text is ReminderService's dose text with a lead-in before it.
        assertEquals("该吃药啦。降压药，1片，饭后", shadowOf(tts).getLastSpokenText());

        Intent screen = shadowOf(app).getNextStartedActivity();
        ReminderActivity r = Robolectric.buildActivity(ReminderActivity.class, screen).setup().get();
        r.findViewById(R.id.rTaken).performClick();
        assertTrue(MainActivity.isRecordTaken(app, fire.getStringExtra("date"), fire.getStringExtra("key")));

        // The same alarm intent, once its dose is recorded as taken, starts no service.
        new AlarmReceiver().onReceive(app, fire);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void takenDoseCancelsItsFollowUp() throws Exception {
        String date = date(inAnHour), key = "a__" + hhmm;
        // Arms follow-up 1 for dose a, which is the only alarm present.
        MainActivity.scheduleSnooze(app, "降压药", "1片", "", hhmm, key, date, "a", 1);
        assertEquals(1, am.getScheduledAlarms().size());
        // Writes the record directly, keyed date__key, as if the dose had been marked elsewhere;
        // commit makes the write synchronous.
        app.getSharedPreferences("med_records", Context.MODE_PRIVATE).edit()
                .putString("records", "{\"" + date + "__" + key + "\":{\"taken\":true,\"takenAt\":1}}").commit();

        // Date and key alone let the receiver find the record; it then skips the reminder and
        // cancels the pending follow-up.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("date", date).putExtra("key", key));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceStartFailurePostsFullScreenNotification() {
        // Context whose foreground-service start throws, as the platform may refuse such a start
        // from the background. AlarmReceiver must then fall back to a notification.
        Context refusing = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        };
        new AlarmReceiver().onReceive(refusing, new Intent().putExtra("name", "降压药").putExtra("dose", "1片")
                .putExtra("note", "饭后").putExtra("time", hhmm).putExtra("key", "a__" + hhmm)
                .putExtra("date", "2026-12-16").putExtra("medId", "a"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001);
        assertNotNull(n.fullScreenIntent);
        // The notification text joins name, dose and note with spaces.
        assertEquals("降压药 1片 饭后", shadowOf(n).getContentText().toString());
        // Tapping the full-screen intent opens ReminderActivity for the same key.
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(ReminderActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("a__" + hhmm, screen.getStringExtra("key"));
    }
}
