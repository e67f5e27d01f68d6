/*
 * Checks TextDecoder against GB2312 and UTF-16LE bytes produced by the JDK's own encoders, so the
 * expected strings need no hand-built tables.
 */
package elsarex;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextDecoderTest {
	static byte[] gb(String s) throws Exception {
		return s.getBytes("GB2312");
	}

	static String decode(byte[] b, int off, int len) {
		return TextDecoder.decodeText(b, off, len);
	}

	@Test
	public void decodeTextKeepsChineseMapsPunctuationSkipsCr() throws Exception {
		byte[] b = gb("Hi 中国!\r\n歌词");
		// The CR of the CRLF pair is dropped, leaving only the line feed.
		assertEquals("Hi 中国!\n歌词", decode(b, 0, b.length));
		assertEquals("？《。０", decode(new byte[] { (byte) 0xA3, (byte) 0xBF, (byte) 0xA1, (byte) 0xB6, (byte) 0xA1,
				(byte) 0xA3, (byte) 0xA3, (byte) 0xB0 }, 0, 8));
		// a lead byte last in the range becomes a space; the range is clipped to the buffer
		assertEquals("x ", decode(gb("x中"), 0, 2));
		// A length of 100 on a 4-byte buffer is cut back to the buffer, so all of it decodes.
		assertEquals("ab中", decode(gb("ab中"), 0, 100));
		// An empty range yields null, not an empty string.
		assertNull(decode(new byte[0], 0, 0));
	}

	@Test
	public void bytesToStringReadsUtf16le() throws Exception {
		byte[] b = "AB中".getBytes("UTF-16LE");
		assertEquals("AB中", TextDecoder.bytesToString(b, 0, b.length));
		// With 3 bytes, the odd last byte has no partner and is dropped, leaving only 'A'.
		assertEquals("A", TextDecoder.bytesToString(new byte[] { 0x41, 0, 0x42 }, 0, 3));
		// Offset 2 with length 10 leaves only 2 bytes, so the one char is 'B'.
		assertArrayEquals(new char[] { 'B' }, TextDecoder.toChars(new byte[] { 0x41, 0, 0x42, 0 }, 2, 10));
		assertNull(TextDecoder.bytesToString(null, 0, 0));
	}
}
