/*
 * Checks the beacon settings screen as reached from the main screen's beacon button. Apply clamps
 * and trims the inputs, stores them in two preference files, writes the beacon texts as
 * Windows-1251 files under for_beacon, raises the restart flag when GPS changes, and finishes.
 * Cancel leaves no trace in preferences or on disk.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconSettingsActivityTest {
    private BeaconSettingsActivity b;

    @Before
    public void openFromMainScreen() {
        // needReboot is static and outlives each test's activities, so it is reset before every
        // test.
        GpsService.needReboot = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnBeacon).performClick();
        // The screen is built from the intent the main screen fired, so the button's target is
        // exercised too.
        b = Robolectric.buildActivity(BeaconSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private EditText edit(int id) {
        return b.findViewById(id);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static String beaconFile(String name) throws Exception {
        // Read as Windows-1251 so Cyrillic text compares equal to the Java string.
        return new String(Files.readAllBytes(new File(MainActivity.fWorkDir, "for_beacon/" + name).toPath()), "WINDOWS-1251");
    }

    @Test
    public void applyStoresSettingsAndWritesBeaconFiles() throws Exception {
        // Defaults shown when no preference exists yet.
        assertEquals("#;NOCALL-12; Hello, world!", edit(R.id.etBeaconMessage).getText().toString());
        assertEquals("de XX0XXX", edit(R.id.etCwIdMessage).getText().toString());
        edit(R.id.etBeaconTo).setText("70000");
        // 7 + 222 + 6 = 235 characters, more than the 229 the screen keeps.
        String longText = "Привет " + "x".repeat(222) + "  tail";
        edit(R.id.etBeaconMessage).setText(longText);
        // Only "de RA1ABC" is kept in the file and the preferences; the run of spaces and "extra"
        // are dropped.
        edit(R.id.etCwIdMessage).setText("de RA1ABC          extra");
        ((Spinner) b.findViewById(R.id.spinnerBeaconPeriod)).setSelection(3);
        ((CheckBox) b.findViewById(R.id.checkBoxUseGps)).setChecked(true);
        ((CheckBox) b.findViewById(R.id.checkBoxUseCwId)).setChecked(true);
        b.findViewById(R.id.setBeaconApplyButton).performClick();

        // 70000 is clamped to 65535 both in the field and in bea_icall.
        assertEquals("65535", edit(R.id.etBeaconTo).getText().toString());
        // 229 = 7 + 222, so the cut ends on the last x and "  tail" is lost, in the field, the
        // file and the preference alike.
        String cut = longText.substring(0, 229);
        assertEquals(cut, edit(R.id.etBeaconMessage).getText().toString());
        assertEquals(cut, beaconFile("beacon_body.txt"));
        assertEquals("de RA1ABC", beaconFile("cw_id.txt"));
        assertEquals(cut, prefs("hfpager_settings").getString("beacon_message", null));
        assertEquals("de RA1ABC", prefs("hfpager_settings").getString("cw_id_message", null));
        assertEquals(1, prefs("hfpager_settings").getInt("use_gps", -1));
        assertEquals(1, prefs("hfpager_settings").getInt("use_cw_id", -1));
        assertEquals(65535, prefs("hfp_ext_set").getInt("bea_icall", -1));
        assertEquals(3, prefs("hfp_ext_set").getInt("i_bea_period", -1));
        // Apply also writes ch_counter, which reads 2 after one Apply on empty preferences.
        assertEquals(2, prefs("hfp_ext_set").getInt("ch_counter", -1));
        // Ticking GPS raises the restart flag; the next test shows that leaving it unticked does
        // not.
        assertTrue(GpsService.needReboot);
        assertTrue(b.isFinishing());
    }

    @Test
    public void negativeCallAndEmptyTextsWithGpsUnchanged() throws Exception {
        // The text around the number is ignored and -12 ends up as 0, the lower bound, in both the
        // preference and the field.
        edit(R.id.etBeaconTo).setText("call -12");
        // Blank and empty texts still produce both beacon files, each empty.
        edit(R.id.etBeaconMessage).setText("   ");
        edit(R.id.etCwIdMessage).setText("");
        b.findViewById(R.id.setBeaconApplyButton).performClick();
        assertEquals(0, prefs("hfp_ext_set").getInt("bea_icall", -1));
        assertEquals("0", edit(R.id.etBeaconTo).getText().toString());
        assertEquals("", beaconFile("beacon_body.txt"));
        assertEquals("", beaconFile("cw_id.txt"));
        // GPS was not changed, so no restart is requested even though Apply ran.
        assertFalse(GpsService.needReboot);
    }

    @Test
    public void cancelStoresNothing() {
        edit(R.id.etBeaconTo).setText("5");
        ((CheckBox) b.findViewById(R.id.checkBoxUseGps)).setChecked(true);
        b.findViewById(R.id.setBeaconCancelButton).performClick();
        assertTrue(b.isFinishing());
        // Nothing is written: both preference files stay empty and for_beacon is not even created.
        assertTrue(prefs("hfpager_settings").getAll().isEmpty());
        assertTrue(prefs("hfp_ext_set").getAll().isEmpty());
        assertFalse(new File(MainActivity.fWorkDir, "for_beacon").exists());
        assertFalse(GpsService.needReboot);
    }
}
