/*
 * Runs real shell commands through MicroShell and checks what it gathers: separate stdout and
 * stderr buffers, a line count, the exit code, lines posted to TextViews, -9999 when a command
 * cannot start, and one bounded buffer when output is linked. The constructor takes two views and
 * seven flags, which these tests fix only by their effects.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroShellTest {
    @Test
    public void execGathersOutputAndExitCode() {
        // TextViews get posted lines only while they stand on a screen
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView out = new TextView(a);
        TextView err = new TextView(a);
        LinearLayout screen = new LinearLayout(a);
        screen.addView(out);
        screen.addView(err);
        a.setContentView(screen);
        MicroShell sh = new MicroShell(out, err, true, true, false, false, true, true, false);
        // The array overload passes the arguments straight to the process, so sh -c runs the whole
        // script.
        assertEquals(3, sh.Exec(new String[] {"sh", "-c", "echo one; echo two; echo oops >&2; exit 3"}));
        assertEquals("one\ntwo\n", sh.sbStdOutput.toString());
        assertEquals("oops\n", sh.sbStdError.toString());
        // Three lines in all, stdout and stderr together.
        assertEquals(3, sh.GetStringCounter());
        assertTrue(sh.IsFinished());
        assertEquals(3, sh.GetExitVal());
        // Lines reach the TextViews only after the main looper runs, so the view checks come after
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one\ntwo\n", out.getText().toString());
        assertEquals("oops\n", err.getText().toString());

        // A second Exec starts with empty buffers; the string overload runs a single command line.
        assertEquals(0, sh.Exec("echo again"));
        assertEquals("again\n", sh.sbStdOutput.toString());
        assertEquals("", sh.sbStdError.toString());
    }

    @Test
    public void commandThatCannotRunGivesMinus9999() {
        // No TextViews are needed when the view flags are off.
        MicroShell sh = new MicroShell(null, null, false, false, false, false, true, true, false);
        // Both overloads report -9999 when the process cannot be started, and the shell still
        // counts as finished.
        assertEquals(-9999, sh.Exec("/nonexistent/command"));
        assertEquals(-9999, sh.Exec(new String[] {"/nonexistent/command"}));
        assertTrue(sh.IsFinished());
    }

    @Test
    public void linkedBufferStaysBounded() {
        MicroShell sh = new MicroShell(null, null, false, false, false, false, false, false, true);
        // 2000 lines are more than OUTPUT_PROCESS_BUFFER_LENGTH holds, so the oldest lines are
        // dropped and the newest kept, while the counter still sees every line.
        assertEquals(0, sh.Exec(new String[] {"sh", "-c", "i=0; while [ $i -lt 2000 ]; do echo line$i; i=$((i+1)); done"}));
        String all = sh.sbStdOutput.toString();
        assertTrue(all.length() <= MicroShell.OUTPUT_PROCESS_BUFFER_LENGTH);
        assertTrue(all.contains("line1999\n"));
        assertTrue(!all.contains("line0\n"));
        assertSame(sh.sbStdOutput, sh.sbStdError);
        assertEquals(2000, sh.GetStringCounter());
    }
}
