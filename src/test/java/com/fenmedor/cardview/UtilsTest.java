/*
 * Plain JUnit checks of Utils' byte helpers, with no Android runtime involved.
 */
package com.fenmedor.cardview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void wordsAreLittleEndianBothWays() {
		byte[] word = new byte[4];
		Utils.int4_to_bytearray(3, word);
		assertArrayEquals(new byte[] { 3, 0, 0, 0 }, word);
		// Little-endian puts the lowest byte first: 0x20001000 becomes 00 10 00 20.
		Utils.int4_to_bytearray(0x20001000, word);
		assertArrayEquals(new byte[] { 0x00, 0x10, 0x00, 0x20 }, word);
		assertEquals(0x20001000, Utils.bytearray_to_int4(word));
		// A top byte of 0xFF gives a negative int, here -11.
		assertEquals(0xFFFFFFF5, Utils.bytearray_to_int4(new byte[] { (byte) 0xF5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }));
	}

	@Test
	public void uint16KeepsTheLowSixteenBitsLittleEndian() {
		byte[] half = new byte[2];
		// 10800 is 0x2A30, so 0x30 comes first. For 0x12345, bit 16 is dropped, leaving 0x2345.
		Utils.uint16_to_bytearray(10800, half);
		assertArrayEquals(new byte[] { 0x30, 0x2a }, half);
		Utils.uint16_to_bytearray(0x12345L, half);
		assertArrayEquals(new byte[] { 0x45, 0x23 }, half);
	}

	@Test
	public void swapReversesAndMemsetFillsOnlyItsRange() {
		byte[] bytes = { 1, 2, 3, 4, 5 };
		Utils.swap_byte_array(bytes);
		assertArrayEquals(new byte[] { 5, 4, 3, 2, 1 }, bytes);
		// Fills three bytes starting at index 1, so the first and last elements stay as they were.
		Utils.java_memset(bytes, 1, (byte) 9, 3);
		assertArrayEquals(new byte[] { 5, 9, 9, 9, 1 }, bytes);
	}
}
