/*
 * Checks the main settings screen opened from the main screen's settings button. Apply stores
 * spinner positions and checkboxes in hfp_ext_set and hfpager_settings, sets the music stream
 * volume, raises the restart flag when values change, and finishes. Apply with the defaults leaves
 * the flag down, and Cancel stores nothing. needReboot is reset before each test because it is
 * static and shared by all tests.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity s;

    @Before
    public void openFromMainScreen() {
        GpsService.needReboot = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        // The screen is built from the intent the main screen fired, so the button's target is
        // exercised too.
        s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private Spinner spin(int id) {
        return s.findViewById(id);
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Test
    public void applyStoresChosenValues() {
        // Spinner positions are stored, not the values they show; position 20 reads "TX 2500 Hz"
        // and is saved as 20.
        spin(R.id.spinnerTxFreq).setSelection(20);
        spin(R.id.spinnerRxFreq100).setSelection(21);
        spin(R.id.spinnerRxFreq10).setSelection(9);
        spin(R.id.spinnerRxFreq1).setSelection(9);
        spin(R.id.spinnerSpeed2).setSelection(0);
        spin(R.id.spinnerWfPreamp).setSelection(10);
        // The volume preference is the position plus one: position 4 is stored as 5.
        spin(R.id.spinnerAvolume).setSelection(4);
        ((CheckBox) s.findViewById(R.id.checkBoxLsb)).setChecked(true);
        ((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).setChecked(true);
        s.findViewById(R.id.setApplyButton).performClick();

        SharedPreferences ext = prefs("hfp_ext_set");
        assertEquals("TX 2500 Hz", spin(R.id.spinnerTxFreq).getSelectedItem());
        assertEquals(20, ext.getInt("i_txfreq", -1));
        assertEquals(21, ext.getInt("i_rxfreq100", -1));
        assertEquals(9, ext.getInt("i_rxfreq10", -1));
        assertEquals(9, ext.getInt("i_rxfreq1", -1));
        assertEquals(0, ext.getInt("i_speed2", -1));
        assertEquals(10, ext.getInt("i_wf_preamp", -1));
        assertEquals(1, ext.getInt("use_lsb", -1));
        // ch_counter reads 2 after one Apply on empty preferences.
        assertEquals(2, ext.getInt("ch_counter", -1));
        assertEquals(1, prefs("hfpager_settings").getInt("keep_screen", -1));
        assertEquals(5, prefs("hfpager_settings").getInt("a_volume", -1));
        AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
        // The expected level uses the same integer arithmetic, 5 times the stream maximum divided
        // by 15.
        assertEquals(5 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(GpsService.needReboot);
        assertTrue(s.isFinishing());
    }

    @Test
    public void showsDefaultsAndApplyWithoutChangesKeepsFlag() {
        // Defaults shown when no preferences exist yet.
        assertEquals(1, spin(R.id.spinnerSpeed2).getSelectedItemPosition());
        assertEquals("TX 1700 Hz", spin(R.id.spinnerTxFreq).getSelectedItem());
        assertEquals("RX 1700 Hz", spin(R.id.spinnerRxFreq100).getSelectedItem());
        assertEquals(0, spin(R.id.spinnerRxFreq10).getSelectedItemPosition());
        assertEquals(0, spin(R.id.spinnerRxFreq1).getSelectedItemPosition());
        assertEquals("Volume 10 of 15", spin(R.id.spinnerAvolume).getSelectedItem());
        assertEquals(0, spin(R.id.spinnerWfPreamp).getSelectedItemPosition());
        assertFalse(((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).isChecked());

        // A stored ch_counter of 10000 reads 1 after Apply.
        prefs("hfp_ext_set").edit().putInt("ch_counter", 10000).commit();
        s.findViewById(R.id.setApplyButton).performClick();
        // Applying the defaults unchanged leaves the restart flag down and writes no a_volume.
        assertFalse(GpsService.needReboot);
        assertEquals(1, prefs("hfp_ext_set").getInt("ch_counter", -1));
        assertFalse(prefs("hfpager_settings").contains("a_volume"));
    }

    @Test
    public void cancelStoresNothing() {
        spin(R.id.spinnerTxFreq).setSelection(3);
        ((CheckBox) s.findViewById(R.id.checkBoxScreenOn)).setChecked(true);
        // Cancel after edits leaves both preference files empty and the flag down.
        s.findViewById(R.id.setCancelrButton).performClick();
        assertTrue(s.isFinishing());
        assertTrue(prefs("hfp_ext_set").getAll().isEmpty());
        assertTrue(prefs("hfpager_settings").getAll().isEmpty());
        assertFalse(GpsService.needReboot);
    }
}
