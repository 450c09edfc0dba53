/*
 * Hosts the medication reminder: a WebView loads a bundled page that calls native code through
 * MedBridge, and static helpers do the work so receivers and services can reuse them with any
 * Context. scheduleAlarms turns a JSON array of medicines into system alarm clocks aimed at
 * AlarmReceiver, saves their request codes in med_alarms so cancelAll can find them, and arms a
 * 00:01 broadcast to RescheduleReceiver. Taken doses live as one JSON object in med_records, and
 * each write or removal broadcasts RECORD_UPDATED so the page re-syncs. Permission prompts and
 * channel setup wait until the privacy dialog is agreed.
 */
package com.ralvinix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final int REQ_NOTIFY = 1001;
    /**
     * Used by ensureChannel and postFullScreenReminder; the channel's sound and vibration are
     * fixed when it is first created under this id.
     */
    static final String CHANNEL_ID = "med_channel";
    private static final String PREF_PRIVACY_AGREED = "privacy_agreed";

    /**
     * Every reminder is posted under this one id, so a new reminder replaces the one showing and
     * cancelMedNotification removes whichever is up.
     */
    private static final int REMIND_NOTIF_ID = 2001;

    /**
     * One shared engine. The init callback speaks the newest text, ttsText, so calls made before
     * it are not lost; later calls speak directly.
     */
    static TextToSpeech tts;
    private static String ttsText;

    /**
     * Set true in onResume and false in onPause; volatile so a read from another thread sees the
     * latest value without locking.
     */
    static volatile boolean isForeground = false;

    private WebView webView;

    /**
     * Runs on RECORD_UPDATED, which putRecord and removeRecord send, and asks the page to reload
     * its records; the guard inside the script skips the call when the page has not defined
     * window.medSyncFromNative.
     */
    private final BroadcastReceiver recordReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (webView != null) {
                webView.evaluateJavascript("if(window.medSyncFromNative)window.medSyncFromNative();", null);
            }
        }
    };

    /**
     * Pins font scale to 1.0 on the context all resource lookups use, so the system font-size
     * setting does not enlarge native text. The configuration is copied first so the base
     * context's own object stays unchanged.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.fontScale = 1.0f;
        super.attachBaseContext(base.createConfigurationContext(cfg));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the same 1.0 font scale to configuration changes delivered here, working on a
        // copy so newConfig is left as passed.
        Configuration cfg = new Configuration(newConfig);
        cfg.fontScale = 1.0f;
        super.onConfigurationChanged(cfg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setDefaultTextEncodingName("utf-8");
        // Skipping the cache makes each load read the asset files again; setTextZoom(100) below
        // keeps page text at 100% to match the pinned font scale.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setTextZoom(100);

        webView.setWebViewClient(new WebViewClient());
        // Routes window.confirm to a native dialog. Each way out (OK, Cancel, or a cancel by back
        // or outside touch) resolves the JsResult once; without the cancel listener a dismissed
        // dialog would leave the page's confirm() call never returning. Returning true tells
        // WebView the dialog is handled here.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsConfirm(WebView v, String url, String msg, final JsResult r) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { r.confirm(); }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) { r.cancel(); }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface d) { r.cancel(); }
                        })
                        .show();
                return true;
            }
        });
        // Only the methods marked @JavascriptInterface are reachable from the page through this
        // name.
        webView.addJavascriptInterface(new MedBridge(), "MedBridge");
        webView.loadUrl("file:///android_asset/index.html");

        // Registered before the privacy check, so record changes refresh the page whether or not
        // agreement is given yet; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        // onDestroy unregisters it.
        ApiCompat.registerReceiver(this, recordReceiver,
                new IntentFilter("com.ralvinix.RECORD_UPDATED"), Context.RECEIVER_NOT_EXPORTED);

        // Without agreement, onResume shows the privacy dialog instead, and its agree button runs
        // this same init.
        if (isPrivacyAgreed()) runPostAgreementInit();
    }

    /**
     * Agreement is one boolean in med_prefs defaulting to false, so a fresh install or cleared
     * data shows the dialog again.
     */
    private boolean isPrivacyAgreed() {
        return getSharedPreferences("med_prefs", MODE_PRIVATE)
                .getBoolean(PREF_PRIVACY_AGREED, false);
    }
    private void setPrivacyAgreed(boolean v) {
        getSharedPreferences("med_prefs", MODE_PRIVATE)
                .edit().putBoolean(PREF_PRIVACY_AGREED, v).apply();
    }
    /**
     * Runs on every creation once agreed; the three prompts each check their own state first, so
     * they reappear only while a permission or exemption is still missing.
     */
    private void runPostAgreementInit() {
        ensureChannel(this);
        requestNotifyPermission();
        requestExactAlarmPermission();
        maybePromptBatteryIgnore();

        SharedPreferences sp = getSharedPreferences("med_prefs", MODE_PRIVATE);
        // The flag is written before the guide starts, so it shows at most once even if the launch
        // throws and the exception is swallowed.
        if (!sp.getBoolean("ka_guide_done", false)) {
            sp.edit().putBoolean("ka_guide_done", true).apply();
            try {
                startActivity(new Intent(this, KeepAliveGuideActivity.class));
            } catch (Exception ignored) {}
        }
    }

    private AlertDialog privacyDialog;

    /**
     * Stops onResume from stacking a second dialog while one is up; every button clears it before
     * leaving, so returning from the full policy page shows the dialog again while agreement is
     * still missing.
     */
    private boolean privacyDialogShowing = false;

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        if (!isPrivacyAgreed() && !privacyDialogShowing) {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        privacyDialogShowing = true;

        // Sizes are dp converted to pixels: with density 2.75, p16 is (int)(16 * 2.75) = 44 px.
        float density = getResources().getDisplayMetrics().density;
        int p16 = (int) (16 * density);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(p16, p16, p16, p16);
        box.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(this);
        title.setText("隐私政策与用户协议");
        title.setTextSize(20);
        title.setTextColor(0xFF1B5E20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, (int)(10 * density));
        box.addView(title);

        TextView body = new TextView(this);
        body.setText(
                "欢迎使用「长辈用药提醒」。在开始使用前，请先阅读并同意《隐私政策》与《用户协议》。\n\n" +
                "【重点提示】\n" +
                "1. 本应用不收集、不上传您的任何个人信息。\n" +
                "2. 药品名称、服药时间、服药记录，全部只保存在您自己的手机里，卸载即清除。\n" +
                "3. 本应用完全不联网，也没有接入任何广告或第三方服务。\n" +
                "4. 为实现到点提醒，需要申请通知、悬浮窗、精确闹钟、振动、开机启动等系统权限，仅用于用药提醒，不作其他用途；您可随时在系统设置中关闭。\n\n" +
                "5. 本应用仅提供用药时间提醒，不构成医疗建议，具体用药请遵医嘱。\n\n" +
                "点「同意并使用」即表示您已阅读并同意上述政策。");
        body.setTextSize(16);
        body.setLineSpacing(6, 1.15f);
        body.setTextColor(0xFF1A1A1A);
        body.setPadding(0, 0, 0, (int)(12 * density));

        ScrollView sv = new ScrollView(this);
        sv.addView(body);
        // Zero height with weight 1 gives the scroll view the space the title, divider and
        // fixed-height buttons leave, so the long text scrolls inside it.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        svLp.weight = 1f;
        sv.setLayoutParams(svLp);
        box.addView(sv);

        View line = new View(this);
        line.setBackgroundColor(0xFFE0E0E0);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)(1 * density));
        lineLp.setMargins(0, (int)(8 * density), 0, (int)(8 * density));
        line.setLayoutParams(lineLp);
        box.addView(line);

        Button agree = makeBigButton("同意并使用", 0xFF2F7D32, 0xFFFFFFFF);
        // Agreement is saved before the init runs, so the next onResume finds it and shows no
        // dialog.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (privacyDialog != null) privacyDialog.dismiss();
                privacyDialogShowing = false;
                setPrivacyAgreed(true);
                runPostAgreementInit();
            }
        });
        box.addView(agree);

        Button full = makeBigButton("查看完整版", 0xFF1976D2, 0xFFFFFFFF);
        // Leaves without agreeing: the policy opens in DocumentActivity, and because agreement is
        // still false the next onResume shows this dialog again.
        full.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (privacyDialog != null) privacyDialog.dismiss();
                privacyDialogShowing = false;
                openDocument("privacy.html", "隐私政策");
            }
        });
        box.addView(full);

        Button quit = makeBigButton("不同意，退出", 0xFFFFFFFF, 0xFFC62828);
        // Replaces the solid color makeBigButton set with an outlined background and sets the red
        // text again.
        quit.setBackgroundResource(android.R.drawable.editbox_background);
        quit.setTextColor(0xFFC62828);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (privacyDialog != null) privacyDialog.dismiss();
                privacyDialogShowing = false;
                // Closes only this activity; agreement stays false, so the dialog returns on the
                // next launch.
                finish();
            }
        });
        box.addView(quit);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(box);
        // Not cancelable, so back and outside touches do nothing and only the three buttons close
        // it.
        b.setCancelable(false);
        privacyDialog = b.create();
        if (privacyDialog.getWindow() != null) {
            privacyDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
        }
        privacyDialog.show();
    }

    /**
     * Full-width button 54 dp tall with an 8 dp top margin; all-caps is off so the label keeps its
     * text as given.
     */
    private Button makeBigButton(String text, int bg, int fg) {
        float density = getResources().getDisplayMetrics().density;
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(18);
        b.setTextColor(fg);
        b.setBackgroundColor(bg);
        b.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)(54 * density));
        lp.setMargins(0, (int)(8 * density), 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Called on the UI thread from the privacy dialog and from MedBridge.openDoc, which posts to
     * the UI thread first.
     */
    void openDocument(String file, String title) {
        Intent i = new Intent(this, DocumentActivity.class);
        i.putExtra("doc_file", file);
        i.putExtra("doc_title", title);
        startActivity(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        // Unregistering can throw; the exception is ignored so super.onDestroy still runs.
        try { unregisterReceiver(recordReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the page's own history first and leaves the activity only when there is none.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    // ===== Permissions =====

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results, including the REQ_NOTIFY prompt's, go only to the superclass; nothing here
        // reacts to a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestNotifyPermission() {
        // The runtime notification permission exists only from API level TIRAMISU; earlier levels
        // need no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
            }
        }
    }

    private void requestExactAlarmPermission() {
        // The exact-alarm check exists from API level S; when it fails, the system settings page
        // for this package opens, and a failure to start it is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null && !am.canScheduleExactAlarms()) {
                try {
                    Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(it);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Asks only while the app is still under battery optimization; the positive button opens the
     * system exemption request for this package, and the negative one just closes the dialog.
     */
    private void maybePromptBatteryIgnore() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        new AlertDialog.Builder(this).setTitle("允许后台常驻")
                .setMessage("为了不错过每一次吃药提醒，建议把本应用设为「不受电池优化限制」。这样关屏后也能准时弹出提醒。")
                .setPositiveButton("去设置", (d, w) -> {
                    try {
                        Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(it);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("以后再说", null).show();
    }

    /**
     * Rebuilds the whole schedule from the page's medicine list. Everything is cancelled first, so
     * medicines or times dropped from the list stop firing, and a null or empty string leaves
     * nothing armed. Each time string arms only its next occurrence, and the codes used are saved
     * for the next cancelAll. Invalid JSON is caught after the cancel, so nothing new is armed.
     */
    static void scheduleAlarms(Context ctx, String medsJson) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        cancelAll(ctx);
        if (medsJson == null || medsJson.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(medsJson);
            SharedPreferences prefs = ctx.getSharedPreferences("med_alarms", MODE_PRIVATE);
            // The raw list is kept under meds only once it parses as a JSON array.
            prefs.edit().putString("meds", medsJson).apply();

            List<Integer> codes = new ArrayList<>();
            long now = System.currentTimeMillis();

            for (int i = 0; i < arr.length(); i++) {
                // An entry that is not an object is skipped, so the others are still armed.
                JSONObject m = arr.optJSONObject(i);
                if (m == null) continue;
                String medId = m.optString("id", "");
                String name  = m.optString("name", "");
                String amount= m.optString("amount", "");
                String unit  = m.optString("unit", "");
                String note  = m.optString("note", "");
                // A missing cycle counts as daily; days holds numbers 0 (Sunday) to 6 (Saturday)
                // for the custom cycle, as appliesOn compares them.
                String cycle = m.optString("cycle", "daily");
                List<Integer> days = new ArrayList<>();
                JSONArray da = m.optJSONArray("days");
                if (da != null) {
                    for (int j = 0; j < da.length(); j++) days.add(da.optInt(j));
                }
                JSONArray ta = m.optJSONArray("times");
                // A medicine without a times array arms nothing.
                if (ta == null) continue;
                for (int j = 0; j < ta.length(); j++) {
                    String hhmm = ta.optString(j, "");
                    if (hhmm.isEmpty()) continue;

                    // Only the single next occurrence is tested: if the cycle excludes its
                    // weekday, this time stays unarmed in this pass. Example: on Friday at 20:00,
                    // 08:00 with cycle weekday resolves to Saturday 08:00, dow 6, so it is
                    // skipped.
                    long trigger = nextOccurrence(hhmm);
                    if (trigger <= now) continue;
                    int dow = dowOf(trigger);
                    if (!appliesOn(cycle, days, dow)) continue;

                    // The same medicine and time always give the same code, so rescheduling
                    // replaces the alarm rather than adding one; two pairs that hash to one code
                    // share a PendingIntent and the later one wins.
                    int code = codeFor(medId, hhmm);
                    codes.add(code);

                    int snoozeCount = 0;
                    // key plus date identify one dose for records and snoozes: medId m1 at 08:00
                    // gives key m1__08:00, stored by putRecord as date__key. The date is the
                    // trigger's, so a time armed for tomorrow carries tomorrow's date.
                    String key  = medId + "__" + hhmm;
                    String date = dateStr(trigger);
                    // Amount and unit join with no space: 2 and mg give 2mg.
                    String dose = amount + unit;
                    scheduleReminderAt(ctx, am, trigger, name, dose, note, hhmm, key, date, medId, snoozeCount, code);
                }
            }

            // Written after the loop; cancelAll reads this list to find the alarms armed here.
            saveCodes(ctx, codes);
            scheduleDailyReschedule(ctx, am);
        } catch (Exception ignored) {}
    }

    /**
     * Arms a RescheduleReceiver broadcast for 00:01, today only when run between 00:00 and 00:01,
     * otherwise tomorrow. The fixed request code 99998 makes each call replace the previous one,
     * and cancelAll cancels it by the same code. It uses setExact rather than an alarm clock.
     */
    private static void scheduleDailyReschedule(Context ctx, AlarmManager am) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);

        Intent it = new Intent(ctx, RescheduleReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 99998, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setExact(am, c.getTimeInMillis(), pi);
    }

    /**
     * Finds each saved reminder by rebuilding its intent with the same component, REMIND.<code>
     * action and request code; extras take no part in PendingIntent matching. FLAG_NO_CREATE
     * returns null rather than creating one, so codes with nothing armed are skipped, and negative
     * or non-numeric entries read as -1 and are skipped. Snoozes use the SNOOZE action and are not
     * found here.
     */
    static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("med_alarms", MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(prefs.getString("codes", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                int code = arr.optInt(i, -1);
                if (code < 0) continue;
                Intent it = new Intent(ctx, AlarmReceiver.class);
                it.setAction("com.ralvinix.REMIND." + code);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, code, it,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) am.cancel(pi);
            }
        } catch (Exception ignored) {}

        // Also cancels the daily 99998 reschedule, then any AlarmReceiver PendingIntent held under
        // 99999 with no action.
        Intent rsIt = new Intent(ctx, RescheduleReceiver.class);
        PendingIntent rsPi = PendingIntent.getBroadcast(ctx, 99998, rsIt,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (rsPi != null) am.cancel(rsPi);

        Intent legacy = new Intent(ctx, AlarmReceiver.class);
        PendingIntent lp = PendingIntent.getBroadcast(ctx, 99999, legacy,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (lp != null) am.cancel(lp);
    }

    /**
     * Ten-minute snooze from the page, armed through scheduleReminderAt with empty dose and note.
     * The code is 200000 plus the trigger time mod 900000, so 200000 to 1099999, apart from
     * reminder codes 0 to 99999 and keyed snooze codes 1200000 to 2099999. Example: trigger
     * 123456789 ms gives 123456789 % 900000 = 156789, so code 356789.
     */
    static void snooze(Context ctx, String label) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long trigger = System.currentTimeMillis() + 600000L;
        int code = (int)(200000 + (trigger % 900000L));
        scheduleReminderAt(ctx, am, trigger, label, "", "", nowHM(),
                "snooze_" + code, todayStr(), "snooze", 0, code);
    }

    /**
     * Re-arms one dose ten minutes out with the same extras as its reminder, under action
     * SNOOZE.<code>. The code comes from key and date, so snoozing the same dose again replaces
     * its pending snooze and cancelSnooze can rebuild it. snoozeCount is passed through as given.
     */
    static void scheduleSnooze(Context ctx, String name, String dose, String note,
                               String hhmm, String key, String date, String medId, int snoozeCount) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long trigger = System.currentTimeMillis() + 600000L;
        int code = snoozeCodeFor(key, date);

        Intent it = new Intent(ctx, AlarmReceiver.class);
        it.setAction("com.ralvinix.SNOOZE." + code);
        it.putExtra("date", date);
        it.putExtra("medId", medId);
        it.putExtra("time", hhmm);
        it.putExtra("name", name);
        it.putExtra("dose", dose);
        it.putExtra("note", note);
        it.putExtra("key", key);
        it.putExtra("snoozeCount", snoozeCount);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent notifIt = new Intent(ctx, MainActivity.class);
        notifIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens the main screen when the alarm clock entry shown by the system is tapped.
        PendingIntent notifPi = PendingIntent.getActivity(ctx, code + 700000, notifIt,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(trigger, notifPi);
        try { am.setAlarmClock(info, pi); } catch (SecurityException se) { setExact(am, trigger, pi); }
    }


    /**
     * Rebuilds the snooze PendingIntent from key and date alone, since only component, action and
     * request code must match. putRecord calls this so a dose marked taken loses its snooze.
     */
    static void cancelSnooze(Context ctx, String date, String key) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int code = snoozeCodeFor(key, date);
        Intent it = new Intent(ctx, AlarmReceiver.class);
        it.setAction("com.ralvinix.SNOOZE." + code);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, it,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) am.cancel(pi);
    }

    /**
     * Masking with 0x7fffffff clears the sign bit, so the remainder is 0 to 899999 and the code
     * 1200000 to 2099999.
     */
    private static int snoozeCodeFor(String key, String date) {
        int h = (key == null ? 0 : key.hashCode()) * 31 + (date == null ? 0 : date.hashCode());
        return 1200000 + (((h & 0x7fffffff) % 900000));
    }

    /**
     * Uses the ALARM.<code> action, which neither cancelAll nor cancelSnooze rebuilds, so they do
     * not find a PendingIntent built here.
     */
    private static PendingIntent makePending(Context ctx, String title, int code) {
        Intent it = new Intent(ctx, AlarmReceiver.class);
        it.putExtra("label", title);
        it.setAction("com.ralvinix.ALARM." + code);
        return PendingIntent.getBroadcast(ctx, code, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Exact delivery that also fires in Doze; a SecurityException from missing exact-alarm
     * permission falls back to the inexact setAndAllowWhileIdle, and the outer catch swallows
     * anything else so callers keep going.
     */
    private static void setExact(AlarmManager am, long trigger, PendingIntent pi) {
        try {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } catch (SecurityException se) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (Exception ignored) {}
    }

    private static void scheduleReminderAt(Context ctx, AlarmManager am, long trigger,
                                           String name, String dose, String note,
                                           String hhmm, String key, String date,
                                           String medId, int snoozeCount, int code) {
        // Action REMIND.<code> makes each reminder its own PendingIntent; FLAG_UPDATE_CURRENT
        // swaps in the new extras when one with this code already exists.
        Intent it = new Intent(ctx, AlarmReceiver.class);
        it.setAction("com.ralvinix.REMIND." + code);
        it.putExtra("date", date);
        it.putExtra("medId", medId);
        it.putExtra("time", hhmm);
        it.putExtra("name", name);
        it.putExtra("dose", dose);
        it.putExtra("note", note);
        it.putExtra("key", key);
        it.putExtra("snoozeCount", snoozeCount);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 以系统闹钟方式到点发出广播；showIntent 打开主界面
        Intent full = new Intent(ctx, MainActivity.class);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent showPi = PendingIntent.getActivity(ctx, code + 700000, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(trigger, showPi);
        // Without the exact-alarm permission setAlarmClock throws; setExact then arms it inexactly.
        try { am.setAlarmClock(info, pi); } catch (SecurityException se) { setExact(am, trigger, pi); }
    }

    /**
     * Parses H:mm and returns today at that minute, or tomorrow if it is now or past: at 09:30,
     * 08:00 gives tomorrow 08:00 and 10:15 gives today 10:15. A string that fails to parse, such
     * as one with no colon, gives one minute from now.
     */
    private static long nextOccurrence(String hhmm) {
        try {
            String[] p = hhmm.split(":");
            int h = Integer.parseInt(p[0]);
            int mi = Integer.parseInt(p[1]);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, mi);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                c.add(Calendar.DATE, 1);
            }
            return c.getTimeInMillis();
        } catch (Exception e) {
            return System.currentTimeMillis() + 60_000L;
        }
    }

    /**
     * dow runs 0 (Sunday) to 6 (Saturday). weekday means 1 to 5, weekend 0 and 6, custom needs dow
     * in days (null or empty never matches), and null, daily or an unknown cycle always applies.
     */
    private static boolean appliesOn(String cycle, List<Integer> days, int dow) {
        if (cycle == null || cycle.equals("daily")) return true;
        if (cycle.equals("weekday"))  return dow >= 1 && dow <= 5;
        if (cycle.equals("weekend"))  return dow == 0 || dow == 6;
        if (cycle.equals("custom"))   return days != null && days.contains(dow);
        return true;
    }

    /**
     * The sign bit is cleared before % 100000, so codes are 0 to 99999, and they stay the same
     * across runs because String.hashCode is fixed by the language.
     */
    private static int codeFor(String medId, String hhmm) {
        int h = (medId == null ? 0 : medId.hashCode()) * 31 + (hhmm == null ? 0 : hhmm.hashCode());
        return (h & 0x7fffffff) % 100000;
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7; subtracting 1 gives the 0 to 6 scale appliesOn
     * expects.
     */
    private static int dowOf(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * YYYY-MM-DD in the device time zone; Calendar's 0-based month gets 1 added, and pad
     * zero-fills (7 gives 07).
     */
    private static String dateStr(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH) + 1) + "-" + pad(c.get(Calendar.DAY_OF_MONTH));
    }
    /**
     * Current HH:mm, used as the time label of a page snooze.
     */
    private static String nowHM() {
        Calendar c = Calendar.getInstance();
        return pad(c.get(Calendar.HOUR_OF_DAY)) + ":" + pad(c.get(Calendar.MINUTE));
    }
    private static String todayStr() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH)+1) + "-" + pad(c.get(Calendar.DAY_OF_MONTH));
    }
    private static String pad(int n) { return n < 10 ? "0" + n : "" + n; }

    /**
     * Replaces the previous list with a JSON array string; an empty list writes [], leaving
     * cancelAll nothing to find next time.
     */
    private static void saveCodes(Context ctx, List<Integer> codes) {
        try {
            JSONArray a = new JSONArray();
            for (int c : codes) a.put(c);
            ctx.getSharedPreferences("med_alarms", MODE_PRIVATE)
                    .edit().putString("codes", a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * All records are one JSON object keyed date__key holding taken and takenAt; recording the
     * same dose again replaces its entry. Each step has its own try, so a failed write still
     * cancels the dose's snooze and still broadcasts RECORD_UPDATED.
     */
    static void putRecord(Context ctx, String date, String key, long takenAt) {
        SharedPreferences sp = ctx.getSharedPreferences("med_records", MODE_PRIVATE);
        try {
            JSONObject all = new JSONObject(sp.getString("records", "{}"));
            JSONObject r = new JSONObject();
            r.put("taken", true);
            r.put("takenAt", takenAt);
            all.put(date + "__" + key, r);
            sp.edit().putString("records", all.toString()).apply();
        } catch (Exception ignored) {}
        try { cancelSnooze(ctx, date, key); } catch (Exception ignored) {}
        try { ctx.sendBroadcast(new Intent("com.ralvinix.RECORD_UPDATED")); } catch (Exception ignored) {}
    }

    /**
     * Deletes the date__key entry and notifies the page; no snooze or reminder is re-armed.
     */
    static void removeRecord(Context ctx, String date, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("med_records", MODE_PRIVATE);
        try {
            JSONObject all = new JSONObject(sp.getString("records", "{}"));
            all.remove(date + "__" + key);
            sp.edit().putString("records", all.toString()).apply();
        } catch (Exception ignored) {}
        try { ctx.sendBroadcast(new Intent("com.ralvinix.RECORD_UPDATED")); } catch (Exception ignored) {}
    }

    /**
     * Raw JSON text handed to the page as is, {} when nothing is stored.
     */
    static String getRecordsJson(Context ctx) {
        return ctx.getSharedPreferences("med_records", MODE_PRIVATE).getString("records", "{}");
    }
    /**
     * A null date or key, unreadable stored JSON, or an entry without taken true all give false.
     */
    static boolean isRecordTaken(Context ctx, String date, String key) {
        if (date == null || key == null) return false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences("med_records", MODE_PRIVATE);
            JSONObject all = new JSONObject(sp.getString("records", "{}"));
            JSONObject r = all.optJSONObject(date + "__" + key);
            return r != null && r.optBoolean("taken", false);
        } catch (Exception e) { return false; }
    }

    /**
     * Below API level O there are no channels, so nothing is done. Sound is the default alarm
     * tone, else the ringtone, and stays unset when neither exists; USAGE_ALARM plays it on the
     * alarm stream. Once a channel exists the platform keeps its sound and vibration, so edits
     * here only take effect where it does not exist yet.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = ApiCompat.createChannel(CHANNEL_ID,
                "长辈用药提醒",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("按时用药提醒");
        ch.enableVibration(true);
        // In ms: start at once, 400 on, 200 off, 400 on.
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});

        Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alarmUri == null) alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (alarmUri != null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(alarmUri, attrs);
        }
        nm.createNotificationChannel(ch);
    }

    static void postFullScreenReminder(Context ctx, String name, String dose, String note,
                                       String hhmm, String key, String date, String medId) {
        // Full-screen and tap intents both open ReminderActivity with the dose's details. NEW_TASK
        // is needed to start it from a non-activity context, and SINGLE_TOP with CLEAR_TOP reuses
        // an open instance instead of stacking another.
        ensureChannel(ctx);
        Intent full = new Intent(ctx, ReminderActivity.class);
        full.putExtra("date", date);
        full.putExtra("medId", medId);
        full.putExtra("time", hhmm);
        full.putExtra("name", name);
        full.putExtra("dose", dose);
        full.putExtra("note", note);
        full.putExtra("key", key);
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 400000 to 499999 from the key, so doses with different codes get separate
        // PendingIntents and do not overwrite each other's extras.
        int reqCode = (key == null ? 0 : key.hashCode()) & 0x7fffffff;
        reqCode = 400000 + (reqCode % 100000);
        PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Joins name (or a default) with dose and note, each after a space; a null dose adds
        // nothing but an empty one still adds the space. Example: name X, dose 2mg, empty note
        // gives X 2mg.
        String content = (name == null ? "该吃药了" : name)
                + (dose == null ? "" : " " + dose)
                + (note == null || note.isEmpty() ? "" : " " + note);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("🏦 该吃药啦！")
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSound(null)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(REMIND_NOTIF_ID, b.build());
    }

    static void cancelMedNotification(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(REMIND_NOTIF_ID);
    }

    /**
     * Blank text is ignored. The first call only creates the engine on the application context,
     * and the init callback sets Chinese and alarm-usage audio so speech plays on the alarm
     * stream; later calls speak at once, and QUEUE_FLUSH cuts off anything still being spoken.
     */
    static void speak(Context ctx, String text) {
        if (text == null || text.isEmpty()) return;
        ttsText = text;
        try {
            TextToSpeech.OnInitListener listener = (int i) -> {
                if (i == TextToSpeech.SUCCESS && tts != null) {
                    tts.setLanguage(Locale.CHINESE);
                    AudioAttributes aa = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    tts.setAudioAttributes(aa);
                    tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, null);
                }
            };
            if (tts == null) tts = new TextToSpeech(ctx.getApplicationContext(), listener);
            else tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } catch (Exception ignored) {}
    }

    /**
     * One pass of 500 ms on, 200 off, 500 on; -1 means no repeat. VibrationEffect is used from API
     * level O, the array form before.
     */
    static void vibrate(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            long[] pattern = {0, 500, 200, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Volume is clamped before saving: 150 is stored as 100 and -5 as 0.
     */
    static void saveSettings(Context ctx, boolean voice, boolean notify, boolean vibrate, int volume) {
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;
        ctx.getSharedPreferences("med_settings", MODE_PRIVATE).edit()
                .putBoolean("voice", voice).putBoolean("notify", notify)
                .putBoolean("vibrate", vibrate).putInt("volume", volume).apply();
    }

    /**
     * Returns voice, notify, vibrate and volume, booleans as 1 or 0; missing values default to on
     * and 100, and volume is clamped again so out-of-range stored data still reads as 0 to 100.
     */
    static int[] loadSettings(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("med_settings", MODE_PRIVATE);
        int[] r = new int[4];
        r[0] = sp.getBoolean("voice", true) ? 1 : 0;
        r[1] = sp.getBoolean("notify", true) ? 1 : 0;
        r[2] = sp.getBoolean("vibrate", true) ? 1 : 0;
        r[3] = sp.getInt("volume", 100);
        if (r[3] < 0) r[3] = 0;
        if (r[3] > 100) r[3] = 100;
        return r;
    }

    /**
     * Starts ReminderService in the foreground in testMode, with key and medId test and today's
     * date; the toggles and volume travel in the intent, and null texts become defaults.
     */
    static void showTestReminder(Context ctx, String name, String dose, String note,
                                 String time, boolean voice, boolean notify,
                                 boolean vibrate, int volume) {
        Intent it = new Intent(ctx, ReminderService.class);
        it.putExtra("name", name != null ? name : "该吃药了");
        it.putExtra("dose", dose != null ? dose : "");
        it.putExtra("note", note != null ? note : "");
        it.putExtra("time", time != null ? time : "");
        it.putExtra("key", "test");
        it.putExtra("date", todayStr());
        it.putExtra("medId", "test");
        it.putExtra("snoozeCount", 0);
        it.putExtra("testMode", true);
        it.putExtra("voiceOn", voice);
        it.putExtra("notifyOn", notify);
        it.putExtra("vibrateOn", vibrate);
        it.putExtra("volume", volume);
        try {
            ctx.startForegroundService(it);
        } catch (Exception ignored) {}
    }

    /**
     * Same lookup as isRecordTaken but without the null check.
     */
    static boolean isTaken(Context ctx, String date, String key) {
        SharedPreferences sp = ctx.getSharedPreferences("med_records", MODE_PRIVATE);
        try {
            JSONObject all = new JSONObject(sp.getString("records", "{}"));
            JSONObject r = all.optJSONObject(date + "__" + key);
            return r != null && r.optBoolean("taken", false);
        } catch (Exception e) { return false; }
    }

    /**
     * The page calls these as window.MedBridge on a WebView thread, not the UI thread, so openDoc
     * posts to the UI thread before starting an activity while the rest call the static helpers
     * directly.
     */
    public class MedBridge {
        @JavascriptInterface public void scheduleAlarms(String json) { MainActivity.scheduleAlarms(MainActivity.this, json); }
        @JavascriptInterface public void clearAlarms() {
            // Unlike scheduleAlarms with an empty list, this also removes the stored meds text
            // before cancelling.
            getSharedPreferences("med_alarms", MODE_PRIVATE).edit().remove("meds").apply();
            MainActivity.cancelAll(MainActivity.this);
        }
        @JavascriptInterface public void snooze(String label) { MainActivity.snooze(MainActivity.this, label); }
        @JavascriptInterface public void speak(String t) { MainActivity.speak(MainActivity.this, t); }
        @JavascriptInterface public void vibrate() { MainActivity.vibrate(MainActivity.this); }
        @JavascriptInterface public void requestNotify() { requestNotifyPermission(); }
        /**
         * Hands the stored records JSON text back to the page synchronously.
         */
        @JavascriptInterface public String readRecords() { return MainActivity.getRecordsJson(MainActivity.this); }
        @JavascriptInterface public void writeRecord(String date, String key, long takenAt) { MainActivity.putRecord(MainActivity.this, date, key, takenAt); }
        @JavascriptInterface public void removeRecord(String date, String key) { MainActivity.removeRecord(MainActivity.this, date, key); }
        @JavascriptInterface public void openDoc(final String file, final String title) {
            runOnUiThread(new Runnable() { @Override public void run() { openDocument(file, title); } });
        }
        @JavascriptInterface public void openKeepAlive() {
            try { startActivity(new Intent(MainActivity.this, KeepAliveGuideActivity.class)); }
            catch (Exception ignored) {}
        }
        @JavascriptInterface public void saveSettings(boolean voice, boolean notify, boolean vibrate, int volume) { MainActivity.saveSettings(MainActivity.this, voice, notify, vibrate, volume); }
        @JavascriptInterface public void testReminder(String name, String dose, String note,
                                                      String time, boolean voice, boolean notify,
                                                      boolean vibrate, int volume) {
            MainActivity.showTestReminder(MainActivity.this, name, dose, note, time, voice, notify, vibrate, volume);
        }
    }
}
