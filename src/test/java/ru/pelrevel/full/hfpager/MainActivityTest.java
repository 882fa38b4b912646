/*
 * Exercises MainActivity under Robolectric: browsing the archive and Back, the two buttons that
 * start the settings screens, the keep-screen preference and the restart flag. It also checks the
 * send dialog, both delivering to a real Unix socket and sending nothing on Cancel, and keeping
 * typed text through stop and recreate. Each test clears needReboot first because that static flag
 * survives between tests. The row and icon helpers render rows through the current adapter the way
 * the list would.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void clearFlag() {
        GpsService.needReboot = false;
    }

    /**
     * Renders row i through the current adapter and returns its title text.
     */
    static String row(ListView lv, int i) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Returns the resource id the row's icon was loaded from, so it can be compared with
     * R.drawable constants.
     */
    static int icon(ListView lv, int i) {
        ImageView iv = (ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.ivIcon);
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startListsArchiveBrowsesFolderAndBack() throws Exception {
        // Created before the activity starts so the first onResume lists it.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "2023-04-05.MSG");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "101500-S5-xP.TXT"))) { out.write("hello".getBytes()); }
        new File(dir, "101600-RE-x.TXT").createNewFile();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // fWorkDir is the app's external files folder, the parent of the folder made above.
        assertEquals(dir.getParentFile(), MainActivity.fWorkDir);
        ListView lv = a.findViewById(R.id.lvFiles);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("05.04.2023 (2)", row(lv, 0));
        assertEquals(R.drawable.folder, icon(lv, 0));

        // Tapping row 0 opens the folder; the adapter is replaced, so getAdapter now returns the
        // two messages.
        lv.performItemClick(null, 0, 0);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("10:15:00  (5,OK)\r\nhello", row(lv, 0));
        // The second row, 101600-RE-x.TXT, shows file_err.
        assertEquals(R.drawable.file_err, icon(lv, 1));

        // The first Back returns to the work folder and keeps the activity; the second Back, at
        // the root, finishes it.
        a.onBackPressed();
        assertEquals("05.04.2023 (2)", row(lv, 0));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsButtonsStartTheirScreens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnBeacon).performClick();
        assertEquals(BeaconSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keepScreenSettingSetsWindowFlag() {
        // commit writes synchronously, so onCreate sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("hfpager_settings", 0).edit().putInt("keep_screen", 1).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void needRebootRecreatesAndIsCleared() {
        // setup has already run the first onResume while the flag was down.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = c.get();
        GpsService.needReboot = true;
        // Pausing and resuming reruns onResume, which sees the flag, clears it and recreates;
        // idling the looper lets the recreate finish, after which the controller holds a new
        // instance.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GpsService.needReboot);
        assertNotSame(first, c.get());
    }

    /**
     * Clicks Send and idles the looper so the dialog fragment is shown, then returns the newest
     * dialog.
     */
    private AlertDialog openTxDialog(MainActivity a) {
        a.findViewById(R.id.btnTx).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendDialogDeliversMessageToModemSocket() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup so the activity sends to this temporary socket; onResume does not reset
        // the path.
        MainActivity.sModemSocket = new File(tmp.getRoot(), "m.sock").getPath();
        try (ServerSocketChannel modem = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            // The server is bound before the dialog opens so the send finds a listener;
            // NativeLibTest.receive accepts one connection and reads until it closes.
            modem.bind(UnixDomainSocketAddress.of(MainActivity.sModemSocket));
            AlertDialog d = openTxDialog(a);
            EditText to = d.findViewById(R.id.etCorrCallsign);
            // CQ is the callsign the dialog offers by default.
            assertEquals("CQ", to.getText().toString());
            // The spaces around the callsign are trimmed before sending.
            to.setText(" 123 ");
            ((EditText) d.findViewById(R.id.etTxMessage)).setText("Hello, world");
            ((CheckBox) d.findViewById(R.id.checkBoxResend)).setChecked(true);
            // With resend ticked, the message goes out as 1;1;123;Hello, world with a NUL
            // terminator.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("1;1;123;Hello, world\0", NativeLibTest.receive(modem));

            d = openTxDialog(a);
            ((EditText) d.findViewById(R.id.etTxMessage)).setText("not sent");
            // Cancel must not connect: a non-blocking accept then returns null because no client
            // is waiting.
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            modem.configureBlocking(false);
            assertNull(modem.accept());
        }
    }

    @Test
    public void sendDialogKeepsTypedTextAcrossStopAndRecreate() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = openTxDialog(c.get());
        ((EditText) d.findViewById(R.id.etCorrCallsign)).setText("123");
        ((EditText) d.findViewById(R.id.etTxMessage)).setText("typed");
        // A stop and start keeps the same dialog object with its text.
        c.pause().stop().start().resume();
        assertEquals("typed", ((EditText) d.findViewById(R.id.etTxMessage)).getText().toString());
        // Recreating rebuilds the activity and the dialog fragment; the new dialog gets both
        // fields back from saved state.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("123", ((EditText) d.findViewById(R.id.etCorrCallsign)).getText().toString());
        assertEquals("typed", ((EditText) d.findViewById(R.id.etTxMessage)).getText().toString());
    }
}
