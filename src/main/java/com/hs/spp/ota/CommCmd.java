/*
 * Builds device commands, writes them through TransOverSpp and reads back the event the device
 * returns. SendCmd and startDownload both frame a command with packetCmd and read the reply with
 * getResponse. Between those two steps, startDownload streams the firmware image with the
 * inherited block transfer. ResetMCU writes three fixed SppCommandPacket packets and reads
 * nothing.
 */
package com.hs.spp.ota;

import android.os.Handler;

import com.fenmedor.cardview.SPPOTAFragment;
import com.hs.color.lamp.SppCommandPacket;

public class CommCmd extends SPPTransProtocal {



    /**
     * The same object handed to the superclass, which keeps its own reference in a private field.
     */
    private TransOverSpp hs_transfer = null;

    public CommCmd(TransOverSpp transfer) {
        super(transfer);

        hs_transfer = transfer;
    }

    /**
     * Stops with COMM_CMD_ERR_WRITEOPER at the first write that reports nonzero; the later packets
     * are then not sent.
     */
    public int ResetMCU() {
        byte[] mcu_ctrl_reg_addr = {0x00, 0x00, 0x0D, 0x40};
        int mcu_ctrl_reg_data = 0x00000001;
        byte[] test_cmd = null;


        test_cmd = SppCommandPacket.getMcuCtrlPacket(mcu_ctrl_reg_addr, mcu_ctrl_reg_data);
        if (0 != hs_transfer.hs_write(test_cmd, test_cmd.length))
            return COMM_CMD_ERR_WRITEOPER;

        test_cmd = SppCommandPacket.getWatchdogCtrlPacket();
        if (0 != hs_transfer.hs_write(test_cmd, test_cmd.length))
            return COMM_CMD_ERR_WRITEOPER;

        mcu_ctrl_reg_addr = new byte[]{0x08, (byte) 0xED, 0x00, (byte) 0xE0};
        mcu_ctrl_reg_data = 0x20001000;
        test_cmd = SppCommandPacket.getMcuCtrlPacket(mcu_ctrl_reg_addr, mcu_ctrl_reg_data);
        if (0 != hs_transfer.hs_write(test_cmd, test_cmd.length))
            return COMM_CMD_ERR_WRITEOPER;

        return 0;
    }

    final private int COMM_CMD_DATA_LEN = 0x0102;
    final private int COMM_EVENT_DATA_LEN = 0x0102;

    final private int COMM_HCI_OPCODE = 0xfd60;
    final private int COMM_CMD_HEADER = 0x01;
    final private int COMM_EVENT_HEADER = 0x04;
    final private int COMM_EVENT_COMPLETE = 0x0e;

    final private int COMM_EVENT_TOTALHEAD_LEN = 0x09;

    public static short COMM_CMD_ENTER_DOWNLOAD = 0x0000;
    public static short COMM_CMD_ERASE_ALLCONFIGDATA = 0x0001;

    final private int COMM_CMD_ERR_READOPER = -11;
    final private int COMM_CMD_ERR_WRITEOPER = -12;
    final private int COMM_CMD_ERR_EVENTHEADER = -13;

    /**
     * Only the pack_len bytes that packetCmd filled are written, not the whole 0x0102-byte buffer;
     * getResponse's value is passed through.
     */
    public int SendCmd(short cmd, byte[] paraBuf, byte paraLen, byte[] resBuf, byte resLen) {

        byte pack_data[] = new byte[COMM_CMD_DATA_LEN];
        int pack_len = 0;
        pack_len = packetCmd(pack_data, cmd, paraBuf, paraLen, resLen);

        if (0 != hs_transfer.hs_write(pack_data, pack_len))
            return COMM_CMD_ERR_WRITEOPER;

        return getResponse(resBuf, resLen);

    }


    public int startDownload(byte[] dataBuf, int dataLen, Handler handler) {
        byte pack_data[] = new byte[COMM_CMD_DATA_LEN];
        byte resData[] = new byte[COMM_EVENT_HEADER];

        int pack_len = 0;
        // The reply to this command is read only after hs_transferData returns, into the 4-byte
        // resData.
        pack_len = packetCmd(pack_data, COMM_CMD_ENTER_DOWNLOAD, null, (byte) 0x00, (byte) COMM_EVENT_HEADER);

        if (0 != hs_transfer.hs_write(pack_data, pack_len))
            return COMM_CMD_ERR_WRITEOPER;

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int res = hs_transferData(dataBuf, dataLen, handler);

        if (res != 0) {
            return res;
        }

        int rt = getResponse(resData, (byte) 0x04);

        if (res != 0)
            return res;

        return rt;

    }


    /**
     * Writes seven header bytes, then the parameters: 0x01, opcode low byte, opcode high byte,
     * paraLen+3, cmd low byte, cmd high byte, resLen. Example: cmd 0x0001 with two parameters and
     * resLen 4 gives 01 60 FD 05 01 00 04 p0 p1 and returns 9. paraBuf is read only when paraLen >
     * 0, so startDownload can pass null with 0.
     */
    int packetCmd(byte packetBuf[], short cmd, byte[] paraBuf, byte paraLen, byte resLen) {

        int pack_len;

        if (packetBuf == null)
            return 0;

        pack_len = 0;
        packetBuf[pack_len++] = (byte) (COMM_CMD_HEADER);
        packetBuf[pack_len++] = (byte) (COMM_HCI_OPCODE);
        packetBuf[pack_len++] = (byte) (COMM_HCI_OPCODE >> 8);
        packetBuf[pack_len++] = (byte) (paraLen + 3);
        packetBuf[pack_len++] = (byte) (cmd);
        packetBuf[pack_len++] = (byte) (cmd >> 8);
        packetBuf[pack_len++] = resLen;

        if (paraLen > 0) {
            System.arraycopy(paraBuf, 0, packetBuf, pack_len, paraLen);
            pack_len += paraLen;
        }

        return pack_len;
    }


    /**
     * Returns -3 while disconnected, another negative code on failure, or else a byte of the
     * event: index 8, or index 6 when that is nonzero.
     */
    int getResponse(byte resBuf[], byte resLen) {
        byte headerEvent[] = new byte[COMM_EVENT_TOTALHEAD_LEN];
        long rt = 0;

        // -3: transmit error (not connected)
        if (SPPOTAFragment.mClassicConnected == false) {
            return -3;
        }

        // Bytes are discarded until one equals COMM_EVENT_HEADER. cnt counts down from 3, so after
        // four mismatched checks the method returns COMM_CMD_ERR_READOPER.
        int cnt = 3;

        rt = hs_transfer.hs_read(headerEvent, 0, 1, 0);

        do {
            if (headerEvent[0] == COMM_EVENT_HEADER) {
                break;
            }

            if (cnt < 5) {
                if (SPPOTAFragment.mClassicConnected == false) {
                    return -3;
                }
                rt = hs_transfer.hs_read(headerEvent, 0, 1, 0);
            } else {
                rt = hs_transfer.hs_read(headerEvent, 0, 1, 0);
            }

            if (cnt == 0) {
                return COMM_CMD_ERR_READOPER;
            }
            cnt--;


        } while (true);


        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Indexes 1 to 7 are filled in one read of COMM_EVENT_TOTALHEAD_LEN - 2 bytes, after a 10
        // ms pause.
        rt = hs_transfer.hs_read(headerEvent, 1, COMM_EVENT_TOTALHEAD_LEN - 2, 0);
        if (0 != rt) {
            return COMM_CMD_ERR_READOPER;
        }

        short opcode;
        opcode = (short) (headerEvent[5] & 0x00FF);
        opcode = (short) (opcode << (8 + headerEvent[4]));
        // Both tests must fail for the event to be rejected. The extra read with clrFlg 1 takes
        // one more byte before COMM_CMD_ERR_EVENTHEADER is returned.
        if ((headerEvent[1] != COMM_EVENT_COMPLETE) && (opcode != COMM_HCI_OPCODE)) {
            rt = hs_transfer.hs_read(headerEvent, 0, 1, 1);
            return COMM_CMD_ERR_EVENTHEADER;
        }

        // When byte 2 equals 4, only one more byte follows; it lands at index 8 and is returned as
        // is.
        if (headerEvent[2] == 0x04) {
            rt = hs_transfer.hs_read(headerEvent, 8, 1, 1);
            if (0 != rt) {
                return COMM_CMD_ERR_READOPER;
            }
            return headerEvent[8];
        }


        // This read's result is not checked, and a nonzero byte 6 is returned before any response
        // data is read.
        rt = hs_transfer.hs_read(headerEvent, 8, 1, 0);
        if (headerEvent[8 - 2] != 0)
            return headerEvent[8 - 2];

        // Response bytes are read with a 1000 ms timeout and up to three tries; if all three fail,
        // the method returns -1.
        if (0 != resLen) {
            int rr = 3;
            do {
                if (rr <= 0) {
                    // -1: parameter error
                    return -1;
                }
                rt = hs_transfer.hs_read(resBuf, 0, resLen, 0, 1000);
                rr--;
            } while (0 != rt);
        }
        return headerEvent[8];
    }
}
