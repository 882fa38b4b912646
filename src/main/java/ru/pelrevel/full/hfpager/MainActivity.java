/*
 * Shows the archive under the app's external files folder as a list, one folder level at a time,
 * and routes three buttons to the send dialog and two settings screens. onCreate fixes the work
 * folder and modem socket path in static fields that other classes and tests read, and onResume
 * redraws the current folder. Tapping a folder row and pressing Back move fCurrentDir down and up
 * through ShowDir. A message entered in the send dialog comes back through OnMsgEntered and goes
 * out as one semicolon-joined line on the modem socket.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * Main screen: lists the message archive and opens the send dialog and the settings screens.
 */
public class MainActivity extends Activity implements TxDialogFragment.OnMsgEnteredListener {
    /**
     * Root of the archive and the point where Back stops going up; static, so it is read without
     * an activity instance.
     */
    public static File fWorkDir;
    // The radio modem's Unix socket; a path holds at most 107 bytes.
    public static String sModemSocket;
    /**
     * Folder now listed: it starts at fWorkDir, only ShowDir changes it, and onResume lists it
     * again.
     */
    private File fCurrentDir;
    private ListView lvFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fWorkDir = getExternalFilesDir(null);
        fCurrentDir = fWorkDir;
        sModemSocket = new File(getFilesDir(), "modem.sock").getPath();
        // Keep-screen is stored as an int, and any non-zero value turns it on; it is read only
        // here, which is why a change needs the activity created again.
        if(getSharedPreferences("hfpager_settings", 0).getInt("keep_screen", 0) != 0)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lvFiles = (ListView)findViewById(R.id.lvFiles);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = ((Item)parent.getItemAtPosition(position)).getFile();
                // Only folder rows react; tapping a message file does nothing.
                if(f.isDirectory()) ShowDir(f);
            }
        });
        ((Button)findViewById(R.id.btnTx)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TxDialogFragment().show(getFragmentManager(), "tx");
            }
        });
        ((Button)findViewById(R.id.btnSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        ((Button)findViewById(R.id.btnBeacon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, BeaconSettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed keep-screen option takes effect only when the activity is created again.
        if(GpsService.needReboot){
            GpsService.needReboot = false;
            // The flag is cleared before recreate so the new instance's onResume does not recreate
            // again.
            recreate();
        }
        // Runs on every resume, so files written while another screen was on top appear.
        ShowDir(fCurrentDir);
    }

    @Override
    public void onBackPressed() {
        // From a subfolder Back shows its parent; only at fWorkDir does the activity close.
        if(!fCurrentDir.equals(fWorkDir)) ShowDir(fCurrentDir.getParentFile());
        else super.onBackPressed();
    }

    @Override
    public void OnMsgEntered(int iReq, int iResend, String to, String msg) {
        // Fields are joined as given, with no escaping, e.g. 1;1;123;Hello, world, and the line is
        // sent NUL-terminated.
        NativeLib.sendAsciizToUnixSocket(sModemSocket, iReq + ";" + iResend + ";" + to + ";" + msg);
    }

    private void ShowDir(File dir) {
        fCurrentDir = dir;
        // A new adapter is built on each call from FileItem.getChilds; getView reuses convertView
        // when one is given and sets only the icon and the title.
        lvFiles.setAdapter(new ArrayAdapter<Item>(this, R.layout.file_row, new FileItem(dir).getChilds()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = (convertView != null)?(convertView):(getLayoutInflater().inflate(R.layout.file_row, parent, false));
                Item item = getItem(position);
                ((ImageView)row.findViewById(R.id.ivIcon)).setImageResource(item.getIconResource());
                ((TextView)row.findViewById(R.id.tvTitle)).setText(item.getTitle());
                return row;
            }
        });
    }
}
