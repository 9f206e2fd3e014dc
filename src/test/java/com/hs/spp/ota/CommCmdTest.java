/*
 * Runs CommCmd's transfer and command code against ScriptedLink, a TransOverSpp subclass.
 * ScriptedLink logs every write and answers it from a queue by pushing reply bytes into the
 * receive buffer, releasing the counting semaphore once per byte. The last test drives
 * TransOverSpp directly to check how a flush and a read queued on its receive lock end. The static
 * connected flag on SPPOTAFragment is set before every test, and one test shows a cleared flag
 * making SendCmd return -3.
 */
package com.hs.spp.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenmedor.cardview.SPPOTAFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The transfer rules, against a link that answers each write from a script. */
@RunWith(RobolectricTestRunner.class)
public class CommCmdTest {

	/**
	 * ASCII control codes the transfer exchanges: NAK 0x15, ACK 0x06 and CAN 0x18.
	 */
	private static final byte NAK = 0x15, ACK = 0x06, CAN = 0x18;

	private static class ScriptedLink extends TransOverSpp {
		final List<byte[]> written = new ArrayList<>();
		final ArrayDeque<byte[]> replies = new ArrayDeque<>();

		ScriptedLink(byte[]... replies) {
			super(null);
			this.replies.addAll(Arrays.asList(replies));
		}

		/**
		 * One release per byte keeps the semaphore count equal to the number of bytes queued.
		 */
		void feed(byte... bytes) {
			for (byte b : bytes) {
				spp_recv_data.add(b);
				spp_recv_cnt.release();
			}
		}

		@Override
		public long hs_write(byte[] data, int len) {
			// Copies only len bytes. Each write takes at most one reply, so replies line up with
			// writes in order.
			written.add(Arrays.copyOf(data, len));
			if (!replies.isEmpty()) {
				feed(replies.poll());
			}
			return 0;
		}
	}

	@Before
	public void linkUp() {
		SPPOTAFragment.mClassicConnected = true;
	}

	@Test
	public void aNakResendsTheSameBlock() {
		// The NAK fed beforehand lets the first block go out: 1028 bytes, 1024 of data plus 4
		// more. The scripted NAK makes the same block go out again, an ACK accepts it, the closing
		// 0x04 write gets the last ACK, and the transfer returns 0.
		ScriptedLink link = new ScriptedLink(new byte[] { NAK }, new byte[] { ACK }, new byte[] { ACK });
		link.feed(NAK);
		byte[] image = new byte[100];
		Arrays.fill(image, (byte) 0x5a);

		assertEquals(0, new CommCmd(link).hs_transferData(image, image.length, null));
		assertEquals(3, link.written.size());
		assertEquals(1028, link.written.get(0).length);
		assertArrayEquals(link.written.get(0), link.written.get(1));
		assertArrayEquals(new byte[] { 0x04 }, link.written.get(2));
	}

	@Test
	public void twoCansCancelTheTransfer() {
		// Two CANs after the first block end the transfer with -2 after a single write.
		ScriptedLink link = new ScriptedLink(new byte[] { CAN, CAN });
		link.feed(NAK);
		assertEquals(-2, new CommCmd(link).hs_transferData(new byte[10], 10, null));
		assertEquals(1, link.written.size());
	}

	@Test
	public void anEventThatIsNotCommandCompleteIsAnError() {
		// The reply carries event code 0x0f instead of the expected one, so SendCmd returns -13.
		ScriptedLink link = new ScriptedLink(new byte[] { 0x04, 0x0f, 0x04, 0x01, 0x60, (byte) 0xfd, 0x01, 0x00, 0x00 });
		assertEquals(-13, new CommCmd(link).SendCmd(CommCmd.COMM_CMD_ERASE_ALLCONFIGDATA, new byte[256], (byte) 1,
				new byte[256], (byte) 4));
		SPPOTAFragment.mClassicConnected = false;
		assertEquals(-3, new CommCmd(link).SendCmd(CommCmd.COMM_CMD_ERASE_ALLCONFIGDATA, new byte[256], (byte) 1,
				new byte[256], (byte) 4));
	}

	@Test
	public void aFlushAheadOfAWaitingReadLeavesTheLinkUsable() throws Exception {
		// Holding the lock makes both threads queue on it. Each is started only after the previous
		// one has queued, so the flush is ahead of the reader. After release, the flush empties
		// the buffer, the reader with timeout 0 gets -1, and one permit is left, so both threads
		// gave the lock back.
		TransOverSpp link = new TransOverSpp(null);
		link.spp_recv_lock.acquire();
		link.spp_recv_data.add((byte) 1);
		link.spp_recv_cnt.release();
		long[] read = { 0 };
		Thread flush = new Thread(link::hs_flush);
		Thread reader = new Thread(() -> read[0] = link.hs_read(new byte[1], 0, 1, 0));
		for (Thread thread : new Thread[] { flush, reader }) {
			int queued = link.spp_recv_lock.getQueueLength() + 1;
			thread.setDaemon(true);
			thread.start();
			while (link.spp_recv_lock.getQueueLength() < queued) {
				Thread.sleep(1);
			}
		}
		link.spp_recv_lock.release();
		flush.join(2000);
		reader.join(2000);
		assertFalse(flush.isAlive() || reader.isAlive());
		assertEquals(-1, read[0]);
		assertEquals(1, link.spp_recv_lock.availablePermits());
	}
}
