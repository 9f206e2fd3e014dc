/*
 * Pins the exact bytes from SppCommandPacket's builders. The flash enable, flash disable and remap
 * builders also change the word they are given in place. Enable turns 0x0f into 0x05 and disable
 * turns it back to 0x0f. Remap turns 0xf0 into 0xf5.
 */
package com.hs.color.lamp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SppCommandPacketTest {

	@Test
	public void buildersGiveTheFramesTheirCommentsDescribe() {
		// The length byte 0x0b counts the 11 bytes after the 4-byte header: 41 00 00, the four
		// address bytes at offsets 7 to 10, and the word 1 as 01 00 00 00.
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x0b, 0x41, 0x00, 0x00, 0x00, 0x00, 0x0d, 0x40, 0x01, 0x00, 0x00, 0x00 },
				SppCommandPacket.getMcuCtrlPacket(new byte[] { 0x00, 0x00, 0x0d, 0x40 }, 1));

		byte[] word = { 0x0f, 0, 0, 0 };
		byte[] enable = SppCommandPacket.getFlashEnablePacket(word);
		assertArrayEquals(new byte[] { 0x05, 0, 0, 0 }, word);
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x0b, 0x41, 0x00, 0x00, 0x10, 0x10, 0x00, 0x40, 0x05, 0, 0, 0 }, enable);
		SppCommandPacket.getFlashDisablePacket(word);
		assertArrayEquals(new byte[] { 0x0f, 0, 0, 0 }, word);

		word = new byte[] { (byte) 0xf0, 0, 0, 0 };
		SppCommandPacket.getRemapMCUCtrlPacket_1(word);
		assertArrayEquals(new byte[] { (byte) 0xf5, 0, 0, 0 }, word);

		// Length 0x07 counts the three bytes 80 00 04 plus the four data bytes.
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x07, (byte) 0x80, 0x00, 0x04, 1, 2, 3, 4 },
				SppCommandPacket.getSendPWMCtrlPacket(new byte[] { 1, 2, 3, 4 }));
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x0b, 0x41, 0x00, 0x00, 0x1c, 0x00, 0x0d, 0x40, 0x03, 0, 0, 0 },
				SppCommandPacket.getResetMCUCtrlPacket_1());
	}
}
