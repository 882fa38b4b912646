/*
 * Screen for editing pager settings kept in two SharedPreferences files: hfp_ext_set for radio
 * parameters and hfpager_settings for screen and volume. onResume loads the stored values into the
 * spinners and checkboxes and keeps the screen flag and volume in fields. The Apply button reads
 * the widgets back, clamps or masks each index, writes both files, bumps a change counter and
 * closes the screen. Spinner positions are stored as indexes; the frequencies in hertz are derived
 * from them only for the log. Changing the keep-screen flag sets GpsService.needReboot, and a
 * changed volume is applied to the music stream at once.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    public static final String LOGTAG = "HfPagerSettingsActivity";
    private TextView myCall;
    private CheckBox cbScreenOn;
    private CheckBox cbLsb;
    private Spinner spinSpeed2;
    private Spinner spinTxFreq;
    private Spinner spinRxFreq100;
    private Spinner spinRxFreq10;
    private Spinner spinRxFreq1;
    private Spinner spinAvolume;
    private Spinner spinWfPreamp;
    /**
     * Volume level as loaded in onResume or last applied. Apply compares against it so that it
     * writes and sets the volume only when the level changes.
     */
    private int aVol = -1;
    /**
     * Screen flag loaded in onResume. Apply compares the new choice with it to detect a change.
     */
    private int iScreenOn = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        myCall         = (TextView)findViewById(R.id.tvMyCallsign1);
        cbScreenOn     =    (CheckBox)findViewById(R.id.checkBoxScreenOn);
        cbLsb          =    (CheckBox)findViewById(R.id.checkBoxLsb);
        spinSpeed2     = (Spinner)findViewById(R.id.spinnerSpeed2);
        spinTxFreq     = (Spinner)findViewById(R.id.spinnerTxFreq);
        spinRxFreq100  = (Spinner)findViewById(R.id.spinnerRxFreq100);
        spinRxFreq10   = (Spinner)findViewById(R.id.spinnerRxFreq10);
        spinRxFreq1    = (Spinner)findViewById(R.id.spinnerRxFreq1);
        spinAvolume    = (Spinner)findViewById(R.id.spinnerAvolume);
        spinWfPreamp   = (Spinner)findViewById(R.id.spinnerWfPreamp);

//+++++++++++++++++++++++++++++++++++++++++++++++ Cancel ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        ((Button)findViewById(R.id.setCancelrButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without writing anything.
                finish();
            }
        });
// ---------------------------------------------- Cancel -------------------------------------------------------

// ++++++++++++++++++++++++++++++++++++++++++++++ Apply ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        ((Button)findViewById(R.id.setApplyButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bChecked = cbScreenOn.isChecked();
                // This local variable shadows the field, which still holds the value loaded in
                // onResume.
                int iScreenOn = (bChecked)?(1):(0);
                if(iScreenOn != SettingsActivity.this.iScreenOn){
                    GpsService.needReboot = true;
                }
                    bChecked = cbLsb.isChecked();
                int use_lsb = (bChecked)?(1):(0);

                // Only bit 0 is kept, so the stored speed index is always 0 or 1.
                int indexSpeed2 = (int)spinSpeed2.getSelectedItemId() & 0x01;
                    Log.i(LOGTAG, "speedIndex2=" + indexSpeed2);
                int indexWfPreamp = (int)spinWfPreamp.getSelectedItemId();
                // Clamped to 0..10, the same range onResume enforces on load.
                if(indexWfPreamp > 10) indexWfPreamp = 10; else if(indexWfPreamp < 0) indexWfPreamp = 0;
                Log.i(LOGTAG, "indexWfPreamp=" + indexWfPreamp);
                int indexTxFreq = (int)spinTxFreq.getSelectedItemId() & 0xFF;
                    // Steps of 100 Hz from 500 Hz: index 12, the load default, gives 1700 Hz.
                    int iTxFreq = 500 + indexTxFreq*100;
                    Log.i(LOGTAG, "TxFreq: " + iTxFreq + " Hz" + "  Index=" + indexTxFreq);
                int indexRxFreq100 = (int)spinRxFreq100.getSelectedItemId() & 0xFF;
                int indexRxFreq10  = (int)spinRxFreq10.getSelectedItemId()  & 0xFF;
                int indexRxFreq01  = (int)spinRxFreq1.getSelectedItemId()   & 0xFF;
                    // The three spinners give hundreds, tens and ones above 400 Hz. The default
                    // indexes 13, 0, 0 give 1700 Hz; indexes 2, 5, 7 give 657 Hz.
                    int iRxFreq = 400 + indexRxFreq100 * 100 + indexRxFreq10 * 10 + indexRxFreq01;
                    Log.i(LOGTAG, "RxFreq: " + iRxFreq + " Hz" + "  Indexes: " + indexRxFreq100 + " " + indexRxFreq10 + " " + indexRxFreq01);
                SharedPreferences sPref = getSharedPreferences("hfp_ext_set", 0);
                SharedPreferences.Editor ed = sPref.edit();
                    ed.putInt("i_speed2", indexSpeed2);
                    ed.putInt("i_txfreq", indexTxFreq);
                    ed.putInt("i_rxfreq100", indexRxFreq100);
                    ed.putInt("i_rxfreq10", indexRxFreq10);
                    ed.putInt("i_rxfreq1", indexRxFreq01);
                    ed.putInt("use_lsb", use_lsb);
                    ed.putInt("i_wf_preamp", indexWfPreamp);
                ed.apply();
                // Blocks the UI thread for 150 ms between the settings write and the counter
                // update.
                try{Thread.sleep(150);}catch(InterruptedException e){e.printStackTrace();}

                // Raised by one on each Apply: it starts at 2 when absent and wraps from 10001 to
                // 1.
                int chCounter = sPref.getInt("ch_counter", 1) + 1;
                if(chCounter > 10000) chCounter = 1;
                ed = sPref.edit();
                ed.putInt("ch_counter", chCounter);
                ed.apply();

                sPref = getSharedPreferences("hfpager_settings", 0);
                ed = sPref.edit();
                // keep_screen is written on every Apply, changed or not.
                ed.putInt("keep_screen", iScreenOn);
                // Spinner index 0..14 maps to volume 1..15, hence the +1.
                int aVolumeN = (int)spinAvolume.getSelectedItemId() & 0xFF;
                if(aVol != (aVolumeN+1))
                {
                    aVol = aVolumeN+1;
                    ed.putInt("a_volume", aVol);
                    setVolume(aVol);
                }
                ed.apply();
                finish();
            }
        });
// ---------------------------------------------- Apply -------------------------------------------------------
    }

//++++++++++++++++++++++++++++++++++++++++++++++ ON_RESUME ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    @Override
    protected void onResume(){
        super.onResume();
        Log.i(LOGTAG, "onResume ...");

        SharedPreferences sPref;
        sPref = getSharedPreferences("hfp_ext_set", 0);
        // my_icall is only displayed; Apply never writes it.
        int icall      = sPref.getInt("my_icall", 0);
            myCall.setText(icall + "");

        // Speed defaults to index 1 and is masked to 0 or 1. The other stored indexes, apart from
        // preamp, go to setSelection unchecked.
        int indexSpeed2 = sPref.getInt("i_speed2", 1) & 0x01;
        int indexTxFreq = sPref.getInt("i_txfreq", 12);
        int indexRxFreq100 = sPref.getInt("i_rxfreq100", 13);
        int indexRxFreq10  = sPref.getInt("i_rxfreq10", 0);
        int indexRxFreq01  = sPref.getInt("i_rxfreq1", 0);
        int   use_lsb  = sPref.getInt("use_lsb", 0);
        int indexWfPreamp = sPref.getInt("i_wf_preamp", 0);
            if(indexWfPreamp > 10) indexWfPreamp = 10; else if(indexWfPreamp < 0) indexWfPreamp = 0;

        spinSpeed2.setSelection(indexSpeed2);
        spinTxFreq.setSelection(indexTxFreq);
        spinRxFreq100.setSelection(indexRxFreq100);
        spinRxFreq10.setSelection(indexRxFreq10);
        spinRxFreq1.setSelection(indexRxFreq01);
        spinWfPreamp.setSelection(indexWfPreamp);

        sPref = getSharedPreferences("hfpager_settings", 0);
            // a_volume defaults to 10, which is spinner index 9. Only the index is clamped to
            // 0..14; aVol keeps the raw stored value.
            aVol         = sPref.getInt("a_volume", 10);
            int volumeN  = aVol - 1;
            if(volumeN < 0) volumeN = 0; else if(volumeN > 14) volumeN = 14;
        spinAvolume.setSelection(volumeN);
            iScreenOn    = sPref.getInt("keep_screen", 0);
        if(iScreenOn != 0) cbScreenOn.setChecked(true); else cbScreenOn.setChecked(false);
        if(use_lsb   != 0) cbLsb.setChecked(true);      else cbLsb.setChecked(false);
    }

    //+++++++++++++++++++++++++++++++++ Set system volume  +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    public void setVolume(int volume) {
        // Scales a 1..15 level to the device's STREAM_MUSIC range by integer division. With a
        // maximum of 7, level 10 becomes 70/15 = 4; with a maximum of 15 the level is used as is.
        AudioManager audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        // Also makes this activity's hardware volume keys act on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "Max audio volume: " + max);
        if(max != 15){
            volume = volume * max/15;
        }
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.i(LOGTAG, "New volume: " + cur);
    }
}
