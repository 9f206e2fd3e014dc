/*
 * Stand-in for the chip at the far end of the SPP link (a device, not rebuilt here). It answers
 * what CommCmd and SPPTransProtocal expect: command frames 01 60 fd len cmd-lo cmd-hi resLen
 * params; "enter download" (0x0000) with NAK and then XMODEM-1K blocks, each ACKed (NAK on a bad
 * sum), EOT ACKed, then the command's complete event; "erase config data" (0x0001) with the event
 * at once; other frames need no answer. It keeps the frames and the image it received.
 * Robolectric hands every createRfcommSocketToServiceRecord call the same socket, so the chip
 * takes that socket's streams. Compiled with the tests only.
 */
package com.hs.spp.ota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SppChip extends Thread {

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15;

	/** Every command frame received, whole. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	/** The data bytes of every block accepted. */
	public final ByteArrayOutputStream image = new ByteArrayOutputStream();

	private final InputStream fromApp;
	private final OutputStream toApp;
	private volatile boolean dropped;

	public SppChip(BluetoothDevice device) throws IOException {
		fromApp = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID)).getOutputStreamSink();
		toApp = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID)).getInputStreamFeeder();
		setDaemon(true);
		start();
	}

	/** The chip ends the link: the app reads the end of its stream. */
	public void drop() throws IOException {
		dropped = true;
		interrupt();
		toApp.close();
	}

	@Override
	public void run() {
		try {
			while (true) {
				if (next() != 0x01) {
					continue;
				}
				byte[] head = { 0x01, (byte) next(), (byte) next(), (byte) next() };
				byte[] frame = new byte[4 + (head[3] & 0xFF)];
				System.arraycopy(head, 0, frame, 0, 4);
				for (int i = 4; i < frame.length; i++) {
					frame[i] = (byte) next();
				}
				frames.add(frame);
				int cmd = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
				if (cmd == 0x0000) {
					send(NAK);
					receiveImage();
					complete(frame);
				} else if (cmd == 0x0001) {
					complete(frame);
				}
			}
		} catch (IOException e) {
			// the link is gone
		}
	}

	private void receiveImage() throws IOException {
		int expected = 1;
		while (true) {
			int first = next();
			if (first == EOT) {
				send(ACK);
				return;
			}
			if (first != SOH) {
				continue;
			}
			byte[] block = new byte[1027];
			for (int i = 0; i < block.length; i++) {
				block[i] = (byte) next();
			}
			int sum = 0;
			for (int i = 2; i < 1026; i++) {
				sum += block[i];
			}
			if ((byte) sum != block[1026] || (byte) ~block[0] != block[1]) {
				send(NAK);
				continue;
			}
			if ((block[0] & 0xFF) == (expected & 0xFF)) {
				image.write(block, 2, 1024);
				expected++;
			}
			send(ACK);
		}
	}

	/** The command's complete event, status 0. */
	private void complete(byte[] frame) throws IOException {
		send(0x04, 0x0e, 0x04, 0x01, 0x60, 0xfd, frame[4], frame[5], 0x00);
	}

	private void send(int... bytes) throws IOException {
		for (int b : bytes) {
			toApp.write(b);
		}
		toApp.flush();
	}

	/** One byte from the app; waits through the pipe's idle spells while the link is up. */
	private int next() throws IOException {
		while (!dropped) {
			try {
				int b = fromApp.read();
				if (b >= 0) {
					return b;
				}
			} catch (IOException e) {
				if (!"Pipe broken".equals(e.getMessage())) {
					throw e;
				}
			}
		}
		throw new IOException("dropped");
	}
}
