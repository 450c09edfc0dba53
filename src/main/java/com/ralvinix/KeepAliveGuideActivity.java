/*
 * Guides the user through letting the app run in the background. It classifies the device vendor
 * from Build fields, shows a vendor label and written steps, and offers buttons that open system
 * settings screens. The vendor key from detectRom drives romName and manualSteps, and it drives
 * buildCandidates through openRomSettings. refreshStatus rebuilds the status of the
 * battery-optimization exemption and the overlay permission on create and on every resume, so
 * coming back from a settings screen shows the new state. Each settings launch is wrapped in
 * try/catch and falls back to this app's details screen.
 */
package com.ralvinix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保活引导页。
 *
 * 这一页把「检测 ROM → 当前是否设置正确 → 跳转对应设置页」一并做了：
 *  1) 在 ROM 的「自启动/后台管理」里允许本应用；
 *  2) 在电池优化白名单里把本应用设为「不优化」；
 *  3) 授予悬浮窗权限。
 */
public class KeepAliveGuideActivity extends AppCompatActivity {

    /**
     * These views are bound in onCreate right after setContentView. refreshStatus writes
     * statusText, so it must not run before that binding.
     */
    private TextView romText;
    private TextView statusText;
    private TextView stepsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keepalive);

        romText = findViewById(R.id.kaRom);
        statusText = findViewById(R.id.kaStatus);
        stepsText = findViewById(R.id.kaSteps);

        // The vendor key is computed once and captured by the kaGo listener, so a click always
        // uses the same key that the label shows.
        String rom = detectRom();
        // isHarmonyOS is checked apart from detectRom and can add the suffix even when the key is
        // "other", because it also matches a "harmony" substring in Build.DISPLAY.
        romText.setText("检测到您的手机：" + romName(rom) + (isHarmonyOS() ? "（HarmonyOS）" : ""));
        stepsText.setText(manualSteps(rom));

        findViewById(R.id.kaGo).setOnClickListener(v -> openRomSettings(rom));
        findViewById(R.id.kaBattery).setOnClickListener(v -> {
            // 直接弹出系统「不优化」对话框
            try {
                // This intent carries the package URI so the system dialog targets this app. If no
                // activity handles it or the start throws, the catch opens the app details page
                // instead. A failure there is swallowed, so the click then does nothing.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignore) { /* ignore */ }
            }
        });

        // 悬浮窗权限——关屏/后台到点也能可靠全屏弹出，必开
        findViewById(R.id.kaOverlay).setOnClickListener(v -> {
            try {
                // Same two-step pattern: the overlay permission screen for this package first,
                // then the app details screen if that start throws.
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignore) { /* ignore */ }
            }
        });

        findViewById(R.id.kaBack).setOnClickListener(v -> finish());

        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume because the user changes these settings in screens launched
        // from this page, so the status text reflects their changes when they return.
        refreshStatus();
    }

    private void refreshStatus() {
        // Two independent checks each append one ✅ or ⚠️ message. Only the first message ends with
        // a newline, so the two stack as separate paragraphs.
        StringBuilder sb = new StringBuilder();

        // 1) 电池优化白名单
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as not exempt, so the warning is shown.
        boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        if (ignoring) {
            sb.append("✅ 已加入电池优化白名单（很好）\n");
        } else {
            sb.append("⚠️ 尚未加入电池优化白名单，建议先点「电池优化豁免」\n");
        }

        // 2) 悬浮窗权限——到点后能可靠全屏弹出（关屏/后台也能拉起提醒界面），非常重要
        boolean overlay = false;
        // Any exception from canDrawOverlays leaves overlay false, which shows the warning instead
        // of crashing the page.
        try { overlay = Settings.canDrawOverlays(this); } catch (Exception ignore) { /* ignore */ }
        if (overlay) {
            sb.append("✅ 已授予悬浮窗权限（提醒必定全屏弹出，最好）");
        } else {
            sb.append("⚠️ 尚未授予「悬浮窗」权限，建议点「悬浮窗权限」开启——\n这样关屏/后台到点也能可靠全屏弹出，不会退化成只响通知");
        }

        statusText.setText(sb.toString());
    }

    /**
     * 粗略检测 ROM 类型。用厂商/品牌判断，足够给出“该怎么设”的指引。
     */
    private String detectRom() {
        // Lowercasing makes the substring checks case-insensitive. A null field becomes an empty
        // string, which matches none of the substrings below.
        String manu = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        // Branch order decides ties: the first group with any matching substring wins. Several
        // substrings collapse into one key, so later code treats those brands alike. A device
        // matching nothing returns "other".
        if (manu.contains("xiaomi") || brand.contains("xiaomi") || brand.contains("redmi") || manu.contains("redmi")) {
            return "xiaomi";
        } else if (manu.contains("huawei") || brand.contains("huawei") || manu.contains("honor") || brand.contains("honor")) {
            return "huawei";
        } else if (manu.contains("oppo") || brand.contains("oppo") || manu.contains("realme") || brand.contains("realme") || manu.contains("oneplus") || brand.contains("oneplus")) {
            return "oppo";
        } else if (manu.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo") || manu.contains("iqoo")) {
            return "vivo";
        } else if (manu.contains("samsung") || brand.contains("samsung")) {
            return "samsung";
        } else if (manu.contains("meizu") || brand.contains("meizu")) {
            return "meizu";
        } else {
            return "other";
        }
    }

    /** 粗略判断是否为 HarmonyOS（华为/荣耀品牌，或系统版本号含 harmony） */
    private boolean isHarmonyOS() {
        // Unlike detectRom, this also reads the display build string and tests fewer manufacturer
        // substrings, so its result can differ from the key's group.
        String manu = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        String display = Build.DISPLAY != null ? Build.DISPLAY.toLowerCase() : "";
        return manu.contains("huawei") || brand.contains("huawei") || brand.contains("honor") || display.contains("harmony");
    }

    private String romName(String rom) {
        // Any key not listed, including "other", gets the default generic label.
        switch (rom) {
            case "xiaomi": return "小米 / Redmi（MIUI / HyperOS）";
            case "huawei": return "华为 / 荣耀（EMUI / MagicOS）";
            case "oppo": return "OPPO / Realme / 一加（ColorOS）";
            case "vivo": return "vivo / iQOO（OriginOS / Funtouch）";
            case "samsung": return "三星（Samsung）";
            case "meizu": return "魅族（Flyme）";
            default: return "其他安卓手机";
        }
    }

    /**
     * 跳转到对应 ROM 的「后台/自启动管理」设置页。
     * 这里做多候选尝试（resolveActivity 校验存在）。
     */
    private void openRomSettings(String rom) {
        // buildCandidates returns a new mutable list on each call, so appending the two generic
        // fallbacks here is safe. The resulting order is vendor screens first, then the battery
        // exemption request, then app details.
        List<Intent> candidates = buildCandidates(rom);
        // 末尾兜底：系统电池白名单「不优化」
        candidates.add(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
        // 再兜底：本应用详情页（让用户手动找权限）
        candidates.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));

        PackageManager pm = getPackageManager();
        for (Intent i : candidates) {
            // resolveActivity skips components not installed on this device. Without it,
            // startActivity would throw for each missing one. A resolvable intent can still fail
            // to start, for example when the activity is not exported, so the catch moves on to
            // the next candidate.
            if (i.resolveActivity(pm) != null) {
                try {
                    startActivity(i);
                    // Returning after the first successful start ensures only one screen opens per
                    // click.
                    return;
                } catch (Exception ignore) { /* try next */ }
            }
        }
        // 实在没有任何能用的，至少开应用详情页
        try {
            // Reached only when no candidate both resolved and started. It retries the app details
            // intent without the resolve check.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignore) { /* ignore */ }
    }

    /**
     * 各 ROM 的已知“后台/自启动”设置页候选 Intent。
     */
    private List<Intent> buildCandidates(String rom) {
        // Each key adds its known components or actions in preference order, and openRomSettings
        // tries them in exactly this order. Duplicates across keys do not matter because only one
        // key's case runs.
        List<Intent> list = new ArrayList<>();
        switch (rom) {
            case "huawei":
                // 华为 / 荣耀（EMUI/MagicOS）
                list.add(new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity")));
                // This entry is an action rather than an explicit component, so it resolves to
                // whichever installed activity declares that action.
                list.add(new Intent("com.huawei.systemmanager.action.startupmanager"));
                break;
            case "xiaomi":
                // 小米 / Redmi（MIUI/HyperOS）
                list.add(new Intent("miui.intent.action.OP_AUTO_START"));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autosettings.AutoSet")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.securitycenter.permission.AppPermissionsEditorActivity")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")));
                break;
            case "oppo":
                // OPPO / Realme / 一加（ColorOS）
                list.add(new Intent().setComponent(new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.FrameworkStartupAppListActivity")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity")));
                break;
            case "vivo":
                // vivo / iQOO
                list.add(new Intent().setComponent(new ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phone.optimize.BgStartUpManager")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
                list.add(new Intent().setComponent(new ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")));
                break;
            case "samsung":
                // 三星
                list.add(new Intent().setComponent(new ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity")));
                break;
            case "meizu":
                // 魅族
                list.add(new Intent().setComponent(new ComponentName(
                        "com.meizu.safe",
                        "com.meizu.safe.security.SHOW_APPSEC"))
                        .putExtra("packageName", getPackageName()));
                break;
            default:
                // 其他品牌通用兜底（由外层逐个尝试候选 + 系统兜底）
                break;
        }
        return list;
    }

    /** 逐品牌详细手动设置指引：当自动跳转都不行时，让用户手动操作 */
    private String manualSteps(String rom) {
        // Keyed by the same vendor key as buildCandidates. "other" and any unlisted key get the
        // generic text, which also admits that paths vary by brand.
        switch (rom) {
            case "xiaomi":
                return "小米 / Redmi 设置步骤：\n\n"
                        + "1. 打开「安全中心」→「应用管理」→ 找到「长辈用药提醒」。\n"
                        + "2. 把「自启动」打开。\n"
                        + "3. 进入「省电策略」→ 选「无限制」。\n"
                        + "4. 打开「设置」→「应用设置」→「自启动管理」，允许本应用。\n"
                        + "5. 多任务界面把本应用「锁定」（下拉卡片点小锁图标）。\n\n"
                        + "完成后回到本应用，后台也能准时弹出提醒。";
            case "huawei":
                return "华为 / 荣耀设置步骤：\n\n"
                        + "1. 打开「手机管家」→「应用启动管理」→ 找到「长辈用药提醒」。\n"
                        + "2. 关闭「自动管理」，手动打开「允许自启动 / 允许关联启动 / 允许后台活动」。\n"
                        + "3. 打开「设置」→「电池」→「应用耗电详情」→ 本应用 → 设为「不允许」电池优化。\n"
                        + "4. 多任务界面下拉本应用卡片锁定。\n\n"
                        + "完成后回到本应用，后台也能准时弹出提醒。";
            case "oppo":
                return "OPPO / Realme / 一加设置步骤：\n\n"
                        + "1. 打开「手机管家」→「权限隐私」→「自启动管理」→ 允许「长辈用药提醒」。\n"
                        + "2. 「设置」→「电池」→「应用耗电管理」→ 本应用 → 关闭「省电」与「后台冻结」。\n"
                        + "3. 「设置」→「应用管理」→ 本应用 →「耗电管理」→ 选「允许后台运行」。\n"
                        + "4. 多任务界面下拉卡片锁定。\n\n"
                        + "完成后回到本应用，后台也能准时弹出提醒。";
            case "vivo":
                return "vivo / iQOO 设置步骤：\n\n"
                        + "1. 打开「i管家」→「应用管理」→「自启动」→ 允许「长辈用药提醒」。\n"
                        + "2. 「i管家」→「应用管理」→「关联启动」→ 允许本应用。\n"
                        + "3. 「设置」→「电池」→「后台耗电管理」→ 本应用 → 设为「允许后台高耗电」。\n"
                        + "4. 多任务界面下拉卡片锁定。\n\n"
                        + "完成后回到本应用，后台也能准时弹出提醒。";
            case "samsung":
                return "三星设置步骤：\n\n"
                        + "1. 「设置」→「电池」→「后台用量限制」→ 本应用 → 设为「不受限制」。\n"
                        + "2. 「设置」→「应用程序」→ 本应用 →「电池」→ 选「不受限制」。\n"
                        + "3. 「设备维护」→「电池」→「应用电源管理」→ 把本应用从「睡眠/深度睡眠应用」中移除。\n\n"
                        + "完成后回到本应用，后台也能准时弹出提醒。";
            case "meizu":
                return "魅族设置步骤：\n\n"
                        + "1. 「设置」→「应用管理」→ 本应用 →「权限管理」→「后台管理」→ 选「允许后台运行」。\n"
                        + "2. 「手机管家」→「自启动管理」→ 允许「长辈用药提醒」。\n"
                        + "3. 关闭「省电模式」。\n\n"
                        + "完成后回到本应用，后台也能准时弹出提醒。";
            default:
                return "通用设置步骤：\n\n"
                        + "1. 在系统「设置 → 应用 → 长辈用药提醒 → 电池」中，把本应用设为「不受限制 / 不优化」。\n"
                        + "2. 在系统「设置 → 应用 → 自启动 / 启动管理」中，允许本应用后台启动。\n"
                        + "3. 在系统「设置 → 电池 → 耗电保护 / 应用速冻」中，把本应用加入白名单。\n"
                        + "4. 多任务界面把本应用卡片「锁定」，避免被一键清理。\n\n"
                        + "不同品牌路径略有差异，按提示把本应用设为「允许后台」「不受电池优化」即可。";
        }
    }
}
