/*
 * Tests the keep-alive guide. It picks a vendor group from the Build manufacturer and brand, shows
 * that group's steps and the battery-optimisation and overlay permission status, and opens vendor
 * or system settings pages. ShadowBuild sets the reported device before each launch. Status is
 * re-read on resume, so the test changes the shadowed power and overlay state and then cycles
 * pause and resume. A phone of no known vendor gets general steps, and its Go button opens the
 * system app details page.
 */
package com.ralvinix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** Job 15: the keep-alive guide. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveGuideActivityTest {

    /**
     * Build values are set before setup because the detected phone is already on screen once setup
     * returns.
     */
    private ActivityController<KeepAliveGuideActivity> open(String manufacturer, String brand) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        return Robolectric.buildActivity(KeepAliveGuideActivity.class).setup();
    }

    /**
     * Reads a TextView's current text as a string, for comparing what the guide shows.
     */
    private static String text(KeepAliveGuideActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRomStepsAndStatusAndOpensSettings() {
        // Registers the MIUI autostart page so it resolves and Go has a vendor page to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autosettings.AutoSet"));
        ActivityController<KeepAliveGuideActivity> c = open("Xiaomi", "Redmi");
        KeepAliveGuideActivity a = c.get();
        // Xiaomi with brand Redmi falls into the Xiaomi group. Nothing is granted yet, so both
        // status lines warn.
        assertEquals("检测到您的手机：小米 / Redmi（MIUI / HyperOS）", text(a, R.id.kaRom));
        assertTrue(text(a, R.id.kaSteps).startsWith("小米 / Redmi 设置步骤"));
        assertTrue(text(a, R.id.kaStatus).contains("⚠️ 尚未加入电池优化白名单"));
        assertTrue(text(a, R.id.kaStatus).contains("⚠️ 尚未授予「悬浮窗」权限"));

        // The first vendor page that resolves is opened.
        a.findViewById(R.id.kaGo).performClick();
        // Go opens the registered MIUI page, the first vendor page that resolves.
        assertEquals("com.miui.permcenter.autosettings.AutoSet",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.kaBattery).performClick();
        Intent battery = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The package URI makes the system dialog ask about this app.
        assertEquals("package:com.ralvinix", battery.getDataString());
        a.findViewById(R.id.kaOverlay).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());

        // Coming back from the settings pages shows the new state.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.ralvinix", true);
        ShadowSettings.setCanDrawOverlays(true);
        // Pause then resume re-runs the status check, which now reads both as granted.
        c.pause().resume();
        assertTrue(text(a, R.id.kaStatus).contains("✅ 已加入电池优化白名单"));
        assertTrue(text(a, R.id.kaStatus).contains("✅ 已授予悬浮窗权限"));

        a.findViewById(R.id.kaBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void romDetectionByManufacturerOrBrand() {
        // HONOR is grouped with Huawei, and the exact string also fixes the HarmonyOS suffix shown
        // for this device.
        assertEquals("检测到您的手机：华为 / 荣耀（EMUI / MagicOS）（HarmonyOS）",
                text(open("HONOR", "honor").get(), R.id.kaRom));
        // Each phone's label is checked by containment only, so the vendor group name must appear
        // somewhere in it. Manufacturer vivo with brand iQOO still lands in the vivo group.
        assertTrue(text(open("OnePlus", "OnePlus").get(), R.id.kaRom).contains("OPPO / Realme / 一加"));
        assertTrue(text(open("vivo", "iQOO").get(), R.id.kaRom).contains("vivo / iQOO"));
        assertTrue(text(open("samsung", "samsung").get(), R.id.kaRom).contains("三星"));
        assertTrue(text(open("Meizu", "meizu").get(), R.id.kaRom).contains("魅族"));
    }

    @Test
    public void otherPhonesGetGeneralStepsAndTheAppDetailsPage() {
        // Google matches no vendor group.
        KeepAliveGuideActivity a = open("Google", "google").get();
        assertEquals("检测到您的手机：其他安卓手机", text(a, R.id.kaRom));
        assertTrue(text(a, R.id.kaSteps).startsWith("通用设置步骤"));
        a.findViewById(R.id.kaGo).performClick();
        Intent details = shadowOf(a).getNextStartedActivity();
        // With no vendor page, Go opens this app's system details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.ralvinix", details.getDataString());
    }
}
