/*
 * Fixes how FileItem turns archive names into list titles and icons. Date folders named like
 * 2023-04-05.MSG or 2024_12_31.GPS show the date as dd.mm.yyyy with their child count. Message
 * files named like 120000-S5-xP.TXT show the time, a status and their text. Each test writes its
 * files in Windows-1251 into a fresh temporary folder.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Writes the text in Windows-1251, the encoding the titles below are expected to decode
        // correctly.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("WINDOWS-1251")); }
        return f;
    }

    @Test
    public void listsChildrenSortedWithTitlesAndIcons() throws Exception {
        File msg = tmp.newFolder("2023-04-05.MSG");
        file(msg, "120000-S5-xP.TXT", "Привет");
        file(msg, "110000-RO-x.TXT", "");
        ArrayList<Item> childs = new FileItem(msg).getChilds();
        assertEquals(2, childs.size());
        // The 120000 file was created first but is listed second, so getChilds orders by name, not
        // by creation.
        assertEquals("110000-RO-x.TXT", childs.get(0).getFileName());
        assertEquals(R.drawable.file_ok, childs.get(0).getIconResource());
        // 120000 gives 12:00:00, the S5 and P parts give (5,OK), and the file text follows after
        // CRLF.
        assertEquals("12:00:00  (5,OK)\r\nПривет", childs.get(1).getTitle());
        // The 2023-04-05 name gives 05.04.2023, and (2) is the number of children.
        assertEquals("05.04.2023 (2)", new FileItem(msg).getTitle());
        assertEquals(R.drawable.folder, new FileItem(msg).getIconResource());
    }

    @Test
    public void folderTitlesAndIcons() throws Exception {
        File gps = tmp.newFolder("2024_12_31.GPS");
        file(gps, "a", "");
        assertEquals("31.12.2024 (1)", new FileItem(gps).getTitle());
        // Folders named with underscores and .GPS get the folder_gps icon.
        assertEquals(R.drawable.folder_gps, new FileItem(gps).getIconResource());
        File empty = tmp.newFolder("2024-01-02.MSG");
        assertEquals("02.01.2024 (0)", new FileItem(empty).getTitle());
        // A date folder with no children gets empty_folder instead of folder.
        assertEquals(R.drawable.empty_folder, new FileItem(empty).getIconResource());
        // A folder name without a date falls back to ??.??.??.
        assertEquals("??.??.??", new FileItem(tmp.newFolder("for_beacon")).getTitle());
        // A path that does not exist yields an empty list.
        assertEquals(0, new FileItem(new File(tmp.getRoot(), "missing")).getChilds().size());
    }

    @Test
    public void messageTitlesAndIconsByStatus() throws Exception {
        File d = tmp.getRoot();
        // A name too short to hold a time gives ??:??:??, and the text still follows.
        assertEquals("??:??:??\r\nshort", new FileItem(file(d, "short.TXT", "short")).getTitle());
        File err = file(d, "010203-M7-xN.TXT", "e");
        // N in place of P gives ERR and the file_err icon.
        assertEquals("01:02:03  (7,ERR)\r\ne", new FileItem(err).getTitle());
        assertEquals(R.drawable.file_err, new FileItem(err).getIconResource());
        File other = file(d, "010203-S7-xQ.TXT", "");
        // The letter Q gives only the number, with no status word, and the plain file icon.
        assertEquals("01:02:03  (7)", new FileItem(other).getTitle());
        assertEquals(R.drawable.file, new FileItem(other).getIconResource());
        // A non-digit where the number stands shows (0).
        assertEquals("01:02:03  (0)", new FileItem(file(d, "010203-Sw-xP.TXT", "")).getTitle());
        File gps = file(d, "010203_gps_.TXT", "55.7 37.6");
        // _gps_ files show the time and text with no status and use the file_gps icon.
        assertEquals("01:02:03\r\n55.7 37.6", new FileItem(gps).getTitle());
        assertEquals(R.drawable.file_gps, new FileItem(gps).getIconResource());
        // With .TX instead of .TXT, the -RE- part shows no status, only the time and the plain
        // icon.
        File plain = file(d, "010203-RE-x.TX", "");
        assertEquals("01:02:03", new FileItem(plain).getTitle());
        assertEquals(R.drawable.file, new FileItem(plain).getIconResource());
    }
}
