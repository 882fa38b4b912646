/*
 * Drives the built app from a JUnit entry point. It fills the work folder from an optional
 * directory, starts whichever activity the manifest marks as launcher, and prints the button
 * labels and list rows as text. It then taps each folder row, prints that folder and presses Back.
 * When asked, it fills and confirms the send dialog so the message reaches a chosen socket. All
 * input comes from system properties; with none set, it prints the existing archive and sends
 * nothing.
 */
package ru.pelrevel.full.hfpager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here; the test suite does not run it.
 * mvn -q test -Dtest=AppStart [-Darchive=DIR] [-Dsocket=PATH -Dsend="TO;TEXT"]
 * Copies DIR into the work folder, launches the app's launcher activity, prints the main screen,
 * opens each folder and goes Back; with -Dsend, sends TO;TEXT through the send dialog to PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String archive = System.getProperty("archive");
        if (archive != null) {
            Path from = Paths.get(archive);
            Path to = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
            // Files.walk gives each folder before its contents, so copying a folder creates it
            // empty before its files go in; without a replace option Files.copy throws if a target
            // already exists.
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    // The start folder itself is skipped; relativize gives e.g.
                    // 2023-04-05.MSG/101500-S5-xP.TXT, which is resolved against the work folder.
                    if (!p.equals(from)) Files.copy(p, to.resolve(from.relativize(p).toString()));
                }
            }
        }
        // The launcher activity is taken from the manifest, using the package that BuildConfig
        // belongs to.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.class.getPackage().getName());
        // setup runs create, start and resume, so the list is already filled when its rows are
        // printed.
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Work folder: " + MainActivity.fWorkDir);
        for (int id : new int[] {R.id.btnTx, R.id.btnSettings, R.id.btnBeacon})
            System.out.println("[" + ((Button) a.findViewById(id)).getText() + "]");
        ListView lv = a.findViewById(R.id.lvFiles);
        printRows(lv, "");
        // The adapter is read again on each pass because a tap and Back each install a new one;
        // after Back the top level is listed again, so index i still points at the same row.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Item item = (Item) lv.getAdapter().getItem(i);
            if (!item.getFile().isDirectory()) continue;
            System.out.println("> tap " + item.getFileName());
            // A null view is enough, because the click listener uses only the position.
            lv.performItemClick(null, i, i);
            printRows(lv, "    ");
            System.out.println("> Back");
            a.onBackPressed();
        }
        String send = System.getProperty("send");
        if (send != null) {
            // Replaces the path that onCreate set, so the send goes to PATH; without -Dsocket the
            // app's own path stays.
            MainActivity.sModemSocket = System.getProperty("socket", MainActivity.sModemSocket);
            a.findViewById(R.id.btnTx).performClick();
            // Idling the main looper lets the dialog fragment be shown before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // The callsign is the part of send before its first ';' and the message is the rest,
            // which may contain more semicolons; send without any ';' makes substring(0, -1)
            // throw.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.etCorrCallsign)).setText(send.substring(0, send.indexOf(';')));
            ((EditText) d.findViewById(R.id.etTxMessage)).setText(send.substring(send.indexOf(';') + 1));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("> sent " + send + " to " + MainActivity.sModemSocket);
        }
    }

    /**
     * Builds each row through the adapter's getView and prints the icon's resource entry name with
     * the title, e.g. (folder) 05.04.2023 (2); CRLF in message titles becomes " | " so each row
     * fits on one line.
     */
    private static void printRows(ListView lv, String indent) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            android.view.View row = lv.getAdapter().getView(i, null, lv);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId();
            String title = ((TextView) row.findViewById(R.id.tvTitle)).getText().toString();
            System.out.println(indent + "(" + lv.getResources().getResourceEntryName(icon) + ") " + title.replace("\r\n", " | "));
        }
    }
}
