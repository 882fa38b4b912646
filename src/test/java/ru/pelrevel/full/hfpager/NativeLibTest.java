/*
 * Checks NativeLib's helpers: sending strings over a Unix domain socket with or without a trailing
 * NUL, the lenient atoi, atol and atod parsers, and the TextView helpers with FileShow. receive is
 * shared with MainActivityTest to read what the app sent.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Accepts one connection and reads until the sender closes, decoding as US-ASCII; once the
     * 256-byte buffer is full, read returns 0 and the loop ends, so longer messages are cut.
     */
    static String receive(ServerSocketChannel server) throws Exception {
        try (SocketChannel s = server.accept()) {
            ByteBuffer buf = ByteBuffer.allocate(256);
            while (s.read(buf) > 0) { }
            return new String(buf.array(), 0, buf.position(), "US-ASCII");
        }
    }

    @Test
    public void sendsBytesToUnixSocket() throws Exception {
        String path = new File(tmp.getRoot(), "s.sock").getPath();
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            NativeLib.sendAsciizToUnixSocket(path, "0;0;CQ;test");
            // sendAsciiz adds a NUL byte, while sendAscii sends the bytes as they are.
            assertEquals("0;0;CQ;test\0", receive(server));
            NativeLib.sendAsciiToUnixSocket(path, "raw");
            assertEquals("raw", receive(server));
            // An empty string opens no connection, so a non-blocking accept finds no one waiting.
            NativeLib.sendAsciiToUnixSocket(path, "");
            server.configureBlocking(false);
            assertNull(server.accept());
        }
        // nobody listens: the send fails silently
        NativeLib.sendAsciizToUnixSocket(path + ".none", "lost");
    }

    @Test
    public void atoiAtolAtodParseLeniently() {
        // atoi finds -42 inside surrounding text; null, empty, letters only, a bare sign and a
        // value past the int range all give 0.
        assertEquals(-42, NativeLib.atoi("ab-42x"));
        assertEquals(0, NativeLib.atoi(null));
        assertEquals(0, NativeLib.atoi(""));
        assertEquals(0, NativeLib.atoi("abc"));
        assertEquals(0, NativeLib.atoi("-"));
        assertEquals(0, NativeLib.atoi("99999999999"));
        // atol takes the 11-digit value from inside text, but a 20-digit one, beyond long, gives
        // 0.
        assertEquals(99999999999L, NativeLib.atol("n=99999999999;"));
        assertEquals(0L, NativeLib.atol("99999999999999999999"));
        // atod accepts an exponent and ignores the trailing unit, yet "1-2" gives 0.0 rather than
        // 1.
        assertEquals(1500.0, NativeLib.atod("1.5e3V"), 0.0);
        assertEquals(0.0, NativeLib.atod("1-2"), 0.0);
        assertEquals(0.0, NativeLib.atod("none"), 0.0);
    }

    @Test
    public void textViewHelpersAndFileShow() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(a);
        a.setContentView(tv);
        File f = tmp.newFile("log.txt");
        // 3000 bytes, more than the 2048 characters FileShow shows.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write("x".repeat(3000).getBytes()); }
        NativeLib.SetTextView(tv, "A:");
        NativeLib.AppendStringToTextView(tv, "B;");
        assertEquals(0, NativeLib.FileShow(f.getPath(), tv));
        // FileShow returns 0 for a missing file too and adds no text.
        assertEquals(0, NativeLib.FileShow(f.getPath() + ".missing", tv));
        // The helpers post their updates, so the text appears only after the looper idles, in call
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A:B;" + "x".repeat(2048), tv.getText().toString());
    }
}
