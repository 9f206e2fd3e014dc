/*
 * Wraps a BluetoothChatService as a byte stream: writes go straight to the service, and reads take
 * bytes from the spp_recv_data queue. A reader first waits for one spp_recv_cnt permit per byte,
 * then polls the queue one byte at a time while holding spp_recv_lock. hs_flush takes the same
 * lock while it empties both the queue and the permit count.
 */
package com.hs.spp.ota;

import android.util.Log;

import com.hs.color.lamp.BluetoothChatService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TransOverSpp {


    public BluetoothChatService mChatService;
    /**
     * Counts the bytes waiting in spp_recv_data; a read needs one permit per byte.
     */
    public Semaphore spp_recv_cnt = new Semaphore(0);
    /**
     * A single-permit semaphore that keeps the polling loops and hs_flush from running at the same
     * time.
     */
    public Semaphore spp_recv_lock = new Semaphore(1);
    public BlockingQueue<Byte> spp_recv_data = new LinkedBlockingQueue<>();
    private String tag = "TransOverSpp";

    public TransOverSpp(BluetoothChatService ChatService) {
        mChatService = ChatService;
    }

    /**
     * Returns 0 once dataLen bytes are stored at pData[pos]. It returns -1 on bad bounds, on a 5 s
     * timeout, when interrupted while waiting for data, or when a flush has emptied the queue.
     */
    public long hs_read(byte pData[], int pos, int dataLen, int clrFlg) {
        boolean rt = false;

        if (pData == null || pData.length < dataLen + pos) {
            return -1;
        }

        try {
            rt = spp_recv_cnt.tryAcquire(dataLen, 5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (rt == false) {
            Log.i(tag, "receive timeout");
            return -1;
        }


        for (int i = 0; i < dataLen; i++) {
            try {
                // If the wait is interrupted, the lock is still taken uninterruptibly, so the
                // queue is never polled without it.
                spp_recv_lock.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                spp_recv_lock.acquireUninterruptibly();
            }

            if (spp_recv_data.isEmpty()) {
                spp_recv_lock.release(1);
                return -1;
            }
            pData[i + pos] = spp_recv_data.poll();
            Log.i("SPPOTAFragment", "read:  " + pData[i + pos]);

            spp_recv_lock.release(1);
        }

        return 0;
    }
	
	/**
	 * Works like the other hs_read, except that the permit wait uses tim_out_ms instead of 5000
	 * ms; getResponse passes 1000.
	 */
	public long hs_read(byte pData[], int pos, int dataLen, int clrFlg, int tim_out_ms) {

        boolean rt = false;

        if (pData == null || pData.length < dataLen + pos) {
            return -1;
        }

        try {
            rt = spp_recv_cnt.tryAcquire(dataLen, tim_out_ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (rt == false) {
            Log.i(tag, "receive timeout");
            return -1;
        }


        for (int i = 0; i < dataLen; i++) {
            try {
                spp_recv_lock.acquire(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                spp_recv_lock.acquireUninterruptibly();
            }

            if (spp_recv_data.isEmpty()) {
                spp_recv_lock.release(1);
                return -1;
            }
            pData[i + pos] = spp_recv_data.poll();
            Log.i("SPPOTAFragment", "read:  " + pData[i + pos]);

            spp_recv_lock.release(1);
        }

        return 0;
	}
	

    /**
     * Copies exactly dataLen bytes, because callers pass buffers larger than the packet. Returns 0
     * even when mChatService is null.
     */
    public long hs_write(byte pData[], int dataLen) {
        byte[] buf = new byte[dataLen];
        System.arraycopy(pData, 0, buf, 0, dataLen);
        if (mChatService != null)
            mChatService.write(buf);

        return 0;
    }

    /**
     * Discards all buffered input and its permits under spp_recv_lock. hs_transferData calls it
     * before each block.
     */
    public long hs_flush() {
        try {
            spp_recv_lock.acquire(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
            spp_recv_lock.acquireUninterruptibly();
        }
        // Permits that a waiting reader already holds are not drained; that reader then finds the
        // queue empty and returns -1.
        spp_recv_cnt.drainPermits();
        spp_recv_data.clear();
        spp_recv_lock.release(1);
        return 0;
    }
}
