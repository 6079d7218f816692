/*
 * Checks, in the emulator, the record layer's fixed layout and byte order, the string-table loader
 * and its placeholder formatting, the midlet's text and drawing helpers, and how the digest base
 * buffers and pads. The class setup starts GameMidlet and creates the record stores once, so the
 * layout test works on fresh, zeroed stores. The string and text tests need no stored state. The
 * digest test feeds a recording subclass that writes out four bytes per block, so the buffered and
 * padded blocks are easy to read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game trial rests on: its record layout, string tables, text helpers and digest base. */
public class GameRulesTest {

    @BeforeClass
    public static void emulator() throws Exception {
        // An unrelated store is opened before createRecordStores, which must still report true;
        // the layout test later expects false once the stores exist.
        Emu.start("GameMidlet");
        javax.microedition.rms.RecordStore.openRecordStore("miniBus_db", true).closeRecordStore();
        assertTrue(RecordStorage.createRecordStores());
    }

    @Test
    public void recordLayoutPacksFieldsBigEndian() {
        // Type 1 records are 10 bytes, with slots at offsets 0, 1, 5 and 9: a 1-byte field, two
        // 4-byte fields and a 1-byte field. Type 3 records are 14 bytes.
        assertEquals(10, RecordStorage.recordSizes[1]);
        assertArrayEquals(new byte[] { 0, 1, 5, 9 }, RecordStorage.slotOffsets[1]);
        assertEquals(14, RecordStorage.recordSizes[3]);

        // Slot 1 is written before slot 0, so the check also shows that the one-byte write at
        // offset 0 keeps only the low byte 0x04 and leaves offset 1 onward untouched.
        RecordStorage.writeInt(1, 2, 1, 0x01020304);
        RecordStorage.writeInt(1, 2, 0, 0x01020304);
        assertEquals(0x01020304, RecordStorage.readInt(1, 2, 1));
        assertEquals(4, RecordStorage.readInt(1, 2, 0));
        // The last one-byte slot reads 0xFF back as 255, so single bytes are unsigned, while the
        // four-byte slot 2 keeps the sign of -2.
        RecordStorage.writeInt(1, 2, 3, 0xFF);
        assertEquals(255, RecordStorage.readInt(1, 2, 3));
        RecordStorage.writeInt(1, 2, 2, -2);
        assertEquals(-2, RecordStorage.readInt(1, 2, 2));
        // readBytes shows the big-endian order: 0x01020304 is stored as 1, 2, 3, 4.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, RecordStorage.readBytes(1, 2, 1));

        // readFlag is expected to be true for 1 and false for 2, so a flag means the value 1, not
        // any non-zero value.
        RecordStorage.writeInt(0, 0, 1, 1);
        assertTrue(RecordStorage.readFlag(0, 0, 1));
        RecordStorage.writeInt(0, 0, 1, 2);
        assertFalse(RecordStorage.readFlag(0, 0, 1));

        // After store 1 is reset, the slot reads 0, and a second createRecordStores after the one
        // in setup returns false.
        RecordStorage.resetRecordStore(1);
        assertEquals(0, RecordStorage.readInt(1, 2, 1));
        assertFalse(RecordStorage.createRecordStores());
        // On untouched stores, type 6, index 3, slot 0 yields ten zero bytes.
        assertArrayEquals(new byte[10], RecordStorage.readBytes(6, 3, 0));
    }

    @Test
    public void stringTablesAndFormatting() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream holds a count followed by that many UTF strings; entry 5 carries two %U
        // placeholders for the formatting checks.
        out.writeInt(60);
        for (int i = 0; i < 60; i++) {
            out.writeUTF(i == 5 ? "%U of %U" : "s" + i);
        }
        assertEquals(60, RecordStorage.loadStrings(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        // The tables are filled from the loaded entries: menu entry 2 is s2 but menu entry 3 is
        // s4, the title table starts at s38 and the HUD table at s16.
        assertEquals("s2", RecordStorage.menuStrings[2]);
        assertEquals("s4", RecordStorage.menuStrings[3]);
        assertEquals("s38", RecordStorage.titleStrings[0]);
        assertEquals("s16", RecordStorage.hudStrings[0]);
        // Index 60 is one past the 60 loaded strings and yields a fallback text naming the index.
        assertEquals("No text: 60", RecordStorage.getString(60));
        // Only the first %U is replaced. With three arguments and two placeholders the third goes
        // unused, and text with no %U comes back unchanged.
        assertEquals("1 of %U", RecordStorage.getFormattedString(5, "1"));
        assertEquals("1 of 2", RecordStorage.formatString(5, new String[] { "1", "2", "3" }));
        assertEquals("abc", RecordStorage.replaceFirst("abc", "%U", "x"));
    }

    @Test
    public void textHelpers() {
        // Seconds become minutes plus zero-padded seconds (125 gives 2:05); minutes do not roll
        // into hours, so 3600 gives 60:00.
        assertEquals("2:05", GameMidlet.formatTime(125));
        assertEquals("60:00", GameMidlet.formatTime(3600));
        // Runs of spaces are dropped and a newline is kept as a token of its own.
        assertArrayEquals(new String[] { "ab", "cd", "\n", "e" }, GameMidlet.splitWords("ab  cd\ne"));

        Font f = Font.getDefaultFont();
        // A newline ends the line and leaves an empty line between a and b.
        assertArrayEquals(new String[] { "a", "", "b" }, GameMidlet.wrapText(f, "a\nb", 500, 0));
        // The width is exactly that of "aaa bbb" plus 20 and the last argument is also 20, so "aaa
        // bbb" stays on one line and "ccc" moves to the next.
        int w = f.stringWidth("aaa bbb");
        assertArrayEquals(new String[] { "aaa bbb", "ccc" }, GameMidlet.wrapText(f, "aaa bbb ccc", w + 20, 20));

        int h = f.getHeight();
        // With line height h: 2.5h gives 2h, an exact 2h gives h, any positive value under h still
        // gives h, and 0 gives 0.
        assertEquals(2 * h, GameMidlet.roundToLine(f, (short) (2 * h + h / 2)));
        assertEquals(h, GameMidlet.roundToLine(f, (short) (2 * h)));
        assertEquals(h, GameMidlet.roundToLine(f, (short) 1));
        assertEquals(0, GameMidlet.roundToLine(f, (short) 0));

        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(4, 10);
        // With false the colour changes across x: four columns from black to 0x0000FF step by
        // 255/3 = 85, so the top row reads 0, 0x55, 0xAA, 0xFF.
        GameMidlet.fillGradient(img.getGraphics(), false, 0, 0, 4, 10, 0x000000, 0x0000FF, 0, 1, 1);
        int[] top = new int[4];
        img.getRGB(top, 0, 4, 0, 0, 4, 1);
        // Alpha is masked off so that only the RGB values are compared.
        assertArrayEquals(new int[] { 0, 0x55, 0xAA, 0xFF }, new int[] { top[0] & 0xFFFFFF, top[1] & 0xFFFFFF, top[2] & 0xFFFFFF, top[3] & 0xFFFFFF });
    }

    /** Records the blocks and length it is handed. */
    static final class Recorder extends MessageDigestBase {
        /**
         * Each processBlock call appends exactly four bytes, so the test reads 4-byte blocks off
         * this stream.
         */
        final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        /**
         * Stays -1 until processLength is called.
         */
        long length = -1;
        boolean done;

        public void processBlock(byte[] data, int offset) {
            blocks.write(data, offset, 4);
        }

        public void processLength(long length) {
            this.length = length;
        }

        public void processFinal() {
            done = true;
        }
    }

    @Test
    public void digestBaseBuffersAndPads() {
        Recorder r = new Recorder();
        // One byte plus nine make ten: two full blocks go out at once, and bytes 9 and 10 stay
        // buffered.
        r.updateByte((byte) 1);
        r.updateBytes(new byte[] { 2, 3, 4, 5, 6, 7, 8, 9, 10 }, 0, 9);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, r.blocks.toByteArray());
        // finish appends 0x80 and zero-fills the block (9, 10, 0x80, 0), passes the length as 10 ×
        // 8 = 80 bits, then runs processFinal.
        r.finish();
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, (byte) 0x80, 0 }, r.blocks.toByteArray());
        assertEquals(80, r.length);
        assertTrue(r.done);

        r = new Recorder();
        // Three bytes plus 0x80 fill one block exactly, so no zero padding follows, and the length
        // is 24 bits.
        r.updateBytes(new byte[] { 1, 2, 3 }, 0, 3);
        r.finish();
        assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0x80 }, r.blocks.toByteArray());
        assertEquals(24, r.length);
    }
}
