/*
 * Edits beacon settings: onResume fills the fields from the "hfpager_settings" and "hfp_ext_set"
 * preferences, and Apply clamps and trims the input, writes it back to both stores, mirrors the
 * two message texts into files under the work directory's for_beacon folder via SaveMessageBody,
 * then bumps a change counter and closes. The GPS flag seen at load time is kept in useGpsWas so
 * Apply can tell whether it changed. Both that change and a failed signature check in onPause set
 * the shared GpsService.needReboot flag.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class BeaconSettingsActivity extends Activity
{	
	public static final String LOGTAG = "hfpagerBeaconSettings";
	private EditText beaCall;
	private EditText beaMessage;
	private EditText cwIdMessage;
	private Spinner spinBeaconPeriod;
	private CheckBox cbUseGps;
	private CheckBox cbUseCwId;
	
	/**
	 * GPS flag as last loaded in onResume; Apply compares the checkbox against it, so it must be
	 * loaded before Apply runs.
	 */
	private int useGpsWas = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setbeacon);
		
		beaCall = (EditText) findViewById(R.id.etBeaconTo);
		beaMessage = (EditText) findViewById(R.id.etBeaconMessage);
		cwIdMessage = (EditText) findViewById(R.id.etCwIdMessage);
		spinBeaconPeriod = (Spinner) findViewById(R.id.spinnerBeaconPeriod);
		cbUseGps = (CheckBox) findViewById(R.id.checkBoxUseGps);
		cbUseCwId = (CheckBox) findViewById(R.id.checkBoxUseCwId);

		Button btnCancel = (Button) findViewById(R.id.setBeaconCancelButton);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{			
				finish();
			}
		});
		
		Button btnApply = (Button) findViewById(R.id.setBeaconApplyButton);
		btnApply.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{		
				// The call number is parsed by NativeLib.atoi and clamped to 0..65535 (e.g. 70000
				// becomes 65535, -5 becomes 0). The clamped value is written back to the field so
				// the user sees what is stored.
				int iCall = NativeLib.atoi(beaCall.getText().toString().trim());
                if (iCall < 0)iCall = 0; else if (iCall > 65535)iCall = 65535;
                beaCall.setText(Integer.toString(iCall));  
                
                String msg = beaMessage.getText().toString().trim();
                // The message is capped at 230 characters and trimmed again, since the cut can
                // leave trailing spaces; the CW ID text below gets the same treatment with a
                // 16-character cap.
                if (msg.length()>230)msg = msg.substring(0,230);
                msg = msg.trim();
                if (msg.length()<1) msg = "";
    			beaMessage.setText(msg);
    			String cwMsg = cwIdMessage.getText().toString().trim();
                if (cwMsg.length()>16)cwMsg = cwMsg.substring(0,16);
                cwMsg = cwMsg.trim();
                if (cwMsg.length()<1) cwMsg = "";
    			cwIdMessage.setText(cwMsg);
                
                // Only the low 8 bits of the selected item id are kept; onResume feeds the stored
                // value back to setSelection as a position.
                int iBeaPeriod = (int) spinBeaconPeriod.getSelectedItemId() & 0xFF;
                
                int iuseGps = 0;
                if (cbUseGps.isChecked()) iuseGps = 1;
                // Changing the GPS setting from its loaded value raises GpsService.needReboot.
                if (iuseGps != useGpsWas)GpsService.needReboot = true;
                
                int iuseCwId = 0;
                if (cbUseCwId.isChecked()) iuseCwId = 1;
                
    			SharedPreferences mySettings = getSharedPreferences("hfpager_settings", 0);
    	    	SharedPreferences.Editor editor = mySettings.edit();
    	    	editor.putString("beacon_message", msg);
    	    	editor.putString("cw_id_message", cwMsg);
    	    	editor.putInt("use_gps", iuseGps); 
    	    	editor.putInt("use_cw_id", iuseCwId);
    	    	
                editor.apply();
                      	    	
    	    	// The return codes of these writes are ignored, and the preferences have already
    	    	// been applied whatever they report.
    	    	SaveMessageBody(msg, "beacon_body.txt");
                SaveMessageBody(cwMsg, "cw_id.txt");
    	    	
                SharedPreferences myExtSett = getSharedPreferences("hfp_ext_set", 0);
    	    	SharedPreferences.Editor extEditor = myExtSett.edit();
    	    	extEditor.putInt("bea_icall",iCall); 
    	    	extEditor.putInt("i_bea_period",iBeaPeriod);
    	    	extEditor.apply();
    	    	
    	    	// Blocks the UI thread for 150 ms between applying the settings and bumping the
    	    	// counter; an interrupt only prints a trace and the steps go on.
    	    	try 
    	    	{ 
    	    		Thread.sleep(150);
    	    	} 
    	    	catch (InterruptedException e) 
    	    	{ 
    	    		e.printStackTrace(); 
    	    	}
    			
    	    	// ch_counter goes up by one on every Apply, starting from a default of 1 so the
    	    	// first Apply stores 2, and wraps from 10001 back to 1.
    	    	int chCounter = myExtSett.getInt("ch_counter",1);
    	    	chCounter++;
    	    	if (chCounter > 10000)chCounter = 1;
    	    	SharedPreferences.Editor counterEditor = myExtSett.edit();
    	    	counterEditor.putInt("ch_counter", chCounter);     	
                counterEditor.apply();
    	    	
    	    	finish();
			}
		});
	}

	
    @Override
    protected void onPause() 
    {
        super.onPause();
        Log.i(LOGTAG,"onPause ...");
        checkAppSignature(this);
    }

    
    @Override
    protected void onResume() 
    {
        super.onResume();
        Log.i(LOGTAG,"onResume ...");

        // The defaults here apply when nothing has been saved yet. useGpsWas is refreshed on each
        // resume, so Apply compares against the latest stored value.
        SharedPreferences settings = getSharedPreferences("hfpager_settings", 0);
        String msg = settings.getString("beacon_message", "#;NOCALL-12; Hello, world!");
        beaMessage.setText(msg);
        String cwMsg = settings.getString("cw_id_message", "de XX0XXX");
        cwIdMessage.setText(cwMsg);
        int igps = settings.getInt("use_gps", 0);
        useGpsWas = igps;
        if (igps != 0)cbUseGps.setChecked(true); else cbUseGps.setChecked(false);
        int icwid = settings.getInt("use_cw_id", 0);
        if (icwid != 0)cbUseCwId.setChecked(true); else cbUseCwId.setChecked(false);
        
        SharedPreferences myExtSett = getSharedPreferences("hfp_ext_set", 0);
                
		int iBeaCall = myExtSett.getInt("bea_icall", 0);
		beaCall.setText(Integer.toString(iBeaCall));
		int iBeaPeriod = myExtSett.getInt("i_bea_period", 0);
		spinBeaconPeriod.setSelection(iBeaPeriod);
		
    }
    
	
    /**
     * Writes the text, encoded as WINDOWS-1251, to for_beacon/~~~beacon.tmp, then replaces
     * sDestFileName with it by delete and rename. Returns -1 with no work directory, -2 if the
     * encoding is unavailable, 1 if the temp file can't be opened and 2 if writing fails.
     * Otherwise it returns 0, even when the rename fails, which is only logged. An empty text
     * leaves an empty file, as the {0,0} default is never written. Every call uses the same temp
     * name, so two calls at once would clash.
     */
    public static int SaveMessageBody(String sMsgText, String sDestFileName)
    {
    	if (MainActivity.fWorkDir == null) return -1;

    	File forBeaconsDir = new File(MainActivity.fWorkDir, "for_beacon");
    	forBeaconsDir.mkdirs();
    	
    	byte[] storedText = {0,0};
    	boolean bError = false;
    	if (sMsgText.length()>0) 
    	{
    		try 
    		{
    			storedText = sMsgText.getBytes("WINDOWS-1251"); 				
    		}
    		catch(UnsupportedEncodingException e) { bError = true; }
    	}
    	if (bError) 
    	{
    		Log.e(LOGTAG, "Beacon message text conversion error! "); 
    		return -2;
    	}   	    	

		bError = false;

    	// Write to a temp file first, then rename it to the destination
    	File dstFile = new File(forBeaconsDir, "~~~beacon.tmp");
    	try {dstFile.delete();}
    	catch(Exception e){}
    	
        FileOutputStream fOut = null;
        try {fOut = new FileOutputStream(dstFile);} 
        catch (FileNotFoundException e) 
        {
        	fOut = null;
        }
        if (fOut == null) 
        {
        	Log.e(LOGTAG, "Beacon message file open error! ");
        	return 1;
        }
        
		try 
		{
			if (sMsgText.length()>0)
		    {
				fOut.write(storedText, 0, storedText.length);
		    }
			fOut.flush();
			fOut.close();
			Log.i(LOGTAG, "Beacon message saved to temp file ");
		} 
		catch (Exception e) {bError = true; try {fOut.close();} catch (Exception e2) {} }
		
		if (bError) return 2;
    	
		File dstFile2 = new File(forBeaconsDir, sDestFileName);
    	try {dstFile2.delete();}
    	catch(Exception e){}
    	
    	try {boolean ok = dstFile.renameTo(dstFile2);
    	Log.i(LOGTAG, "Beacon message renamed: "+ok);}
    	catch(Exception e){}
    	return 0;
    	
    }
    
    
    /**
     * Hashes each signing certificate of this package with SHA, Base64-encodes the digest and logs
     * it. GpsService.needReboot is set when BuildConfig.sid differs both from that value and from
     * the Base64 form of a fixed literal, or when any step throws.
     */
    private void checkAppSignature(Context ctx)
    {
    	try 
    	{
    	    PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
    	    for (Signature signature : packageInfo.signatures) 
    	    {
            	byte[] signatureBytes = signature.toByteArray();
            	MessageDigest md = MessageDigest.getInstance("SHA");
            	md.update(signature.toByteArray());
            	String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            	Log.i(LOGTAG,"SIGN: [" + currentSignature+"]");
            	if ((!BuildConfig.sid.equals(currentSignature)) && 
            		(!BuildConfig.sid.equals(Base64.encodeToString("gdjwgdejwydtewdsajsajgdwopewpie".getBytes(), Base64.NO_WRAP))))
            		GpsService.needReboot = true; 
            }
    	}
    	catch (Exception e) 
    	{
    		Log.i(LOGTAG, "Signature exception: "+e.toString());
    		GpsService.needReboot = true; 
    	}
    }

}
