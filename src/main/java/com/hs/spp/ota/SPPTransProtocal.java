/*
 * Sends a byte buffer to the device as an XMODEM-style series of fixed-size blocks over
 * TransOverSpp, with progress reported to an optional Handler. hs_transferData first waits for a
 * NAK. For each block it calls hs_packageData, flushes pending input, writes the block and reads
 * the reply: ACK advances, NAK or a lone CAN resends the same block, and CAN CAN cancels. After
 * the last block it sends EOT. The result is RES_OK or a negative RES_ERR_ code.
 */
package com.hs.spp.ota;

import android.os.Handler;
import android.util.Log;

import com.fenmedor.cardview.SPPOTAFragment;
import com.fenmedor.cardview.Utils;

public class SPPTransProtocal {


    final private byte PROTOCOL_SOH = 0x01;
    final private byte PROTOCOL_EOT = 0x04;
    final private byte PROTOCOL_ACK = 0x06;
    final private byte PROTOCOL_NAK = 0x15;
    final private byte PROTOCOL_CAN = 0x18;

    final private int RES_ERR_TRANSMIT = -3;
    final private int RES_ERR_CANCEL = -2;
    final private int RES_ERR_PARAM = -1;
    final private int RES_OK = 0;

    /**
     * Caps err_num, which counts non-NAK bytes before the first block and then replies that resend
     * the current block.
     */
    final private int PROTOCOL_ERROR_MAXNUMBER = 0x0200000;
    final private int PROTOCOL_PACKDATA_LEN = 0x0400;
    /**
     * One block is SOH, the block number, its complement, 1024 data bytes and one checksum byte,
     * 1028 bytes in all.
     */
    final private int PROTOCOL_PACKAGE_LEN = PROTOCOL_PACKDATA_LEN + 4;

    private TransOverSpp hs_transfer = null;

    public SPPTransProtocal(TransOverSpp transfer) {
        hs_transfer = transfer;
    }


    /**
     * Sums the signed byte values. The caller keeps only the low 8 bits, and these equal the low 8
     * bits of the unsigned sum.
     */
    private int cal_checksum(byte ptr[], int pos, int len) {

        int u32ChkSum = 0;
        int iLen;

        for (iLen = 0; iLen < len; iLen++) {
            u32ChkSum += ptr[iLen + pos];
        }
        return u32ChkSum;
    }

    // pSrc: 源数据区，pos:源数据区起始位置
    private void hs_packageData(byte pSrc[], int pos, byte pPackage[],
                                byte cnt, int len) {

        int chksum = 0;

        // The whole package is cleared first, so a short last block is padded past len and the
        // checksum still spans all 1024 data bytes.
        Utils.java_memset(pPackage, 0, (byte) 0, PROTOCOL_PACKAGE_LEN);
        pPackage[0] = PROTOCOL_SOH;
        // cnt wraps as a byte, so block 256 goes out as 0; byte 2 holds its bitwise complement.
        pPackage[1] = cnt;
        pPackage[2] = (byte) (~cnt);
        System.arraycopy(pSrc, pos, pPackage, 3, len);
        chksum = cal_checksum(pPackage, 3, PROTOCOL_PACKDATA_LEN);
        pPackage[PROTOCOL_PACKAGE_LEN - 1] = (byte) (chksum & 0x000000FF);
    }


    public int hs_transferData(byte pchPtr[], int len, Handler handler) {

        long rt = 0;
        int pBufPtr = 0;
        int leftlen = len;
        byte pack_data[] = new byte[PROTOCOL_PACKAGE_LEN];
        int pack_num = 1;
        int err_num = 0;
        byte receive_data[] = new byte[10];
        // The block count rounds up: 2500 bytes give two full blocks plus one of 452 bytes, three
        // in all. A len of 0 returns RES_ERR_PARAM.
        int blkcnt = len / PROTOCOL_PACKDATA_LEN;
        if (len % PROTOCOL_PACKDATA_LEN != 0) blkcnt++;

        if (blkcnt == 0) return RES_ERR_PARAM;

        if (handler != null)
            handler.obtainMessage(SPPOTAFragment.MESSAGE_PBAR_INI, blkcnt, -1, null)
                    .sendToTarget();


        do {
            if (SPPOTAFragment.mClassicConnected == false) {
                return RES_ERR_TRANSMIT;
            }

            // A failed read retries without counting, so this wait ends only on a NAK, too many
            // other bytes or a dropped link.
            rt = hs_transfer.hs_read(receive_data, 0, 1, 1);
            if (0 != rt)
                continue;

            if (receive_data[0] != PROTOCOL_NAK) {
                err_num++;
                if (err_num > PROTOCOL_ERROR_MAXNUMBER) {
                    return RES_ERR_TRANSMIT;
                }
                continue;
            }
            break;
        } while (true);

        int write_len = 0;

        pBufPtr = 0;
        pack_num = 1;

        err_num = 0;
        do {
            if (leftlen >= PROTOCOL_PACKDATA_LEN) {
                write_len = PROTOCOL_PACKDATA_LEN;
            } else {
                write_len = leftlen;
            }

            if (handler != null)
                handler.obtainMessage(SPPOTAFragment.MESSAGE_UPDATE_PBAR, pack_num, -1, null)
                        .sendToTarget();

            hs_packageData(pchPtr, pBufPtr, pack_data, (byte) pack_num, write_len);
            // The flush discards stale input so that the next read sees the reply to this block.
            hs_transfer.hs_flush();

            rt = hs_transfer.hs_write(pack_data, PROTOCOL_PACKAGE_LEN);

            if (0 != rt)
                return RES_ERR_TRANSMIT;

            do {
                if (SPPOTAFragment.mClassicConnected == false) {
                    return RES_ERR_TRANSMIT;
                }

                rt = hs_transfer.hs_read(receive_data, 0, 1, 1);
                if (0 != rt) {
                    return RES_ERR_TRANSMIT;
                } else {
                    if (receive_data[0] == PROTOCOL_ACK) {
                        pBufPtr += PROTOCOL_PACKDATA_LEN;
                        Log.i("spp_xmodem", "cnt_num" + pack_num);
                        pack_num++;
                        // leftlen drops by the bytes actually sent, so the short last block brings
                        // it to 0 and ends the transfer.
                        leftlen -= write_len;
                        err_num = 0;
                        break;
                    } else if (receive_data[0] == PROTOCOL_CAN) {
                        // After a CAN, a second CAN cancels the transfer; any other byte leaves
                        // the reply loop, and the same block is sent again.
                        rt = hs_transfer.hs_read(receive_data, 0, 1, 1);
                        if (0 != rt) {
                            return RES_ERR_TRANSMIT;
                        } else {
                            if (receive_data[0] == PROTOCOL_CAN) {
                                return RES_ERR_CANCEL;
                            }
                            break;
                        }
                    } else if (receive_data[0] == PROTOCOL_NAK) {

                        // Nothing has advanced, so the outer loop rebuilds and resends the same
                        // block.
                        err_num++;

                        break;
                    }
                }
            } while (true);


            if (leftlen <= 0) {
                // EOT is sent at most twice. A non-ACK first reply resends it, while a read
                // failure or the second reply ends the loop; RES_OK follows either way.
                int cc = 2;
                do {
                    if (SPPOTAFragment.mClassicConnected == false) {
                        return RES_ERR_TRANSMIT;
                    }

                    pack_data[0] = PROTOCOL_EOT;
                    rt = hs_transfer.hs_write(pack_data, 1);
                    if (0 != rt) {
                        return RES_ERR_TRANSMIT;
                    } else {
                        rt = hs_transfer.hs_read(receive_data, 0, 1, 0);
                        if (0 == rt) {
                            cc--;
                            if (receive_data[0] != PROTOCOL_ACK && cc > 0) {
                                continue;
                            }
                        }
                        Log.i("SPPOTAFragment", "the end of Xmodem:" + receive_data[0]);
                        break;
                    }
                } while (true);
                break;
            }


            if (err_num > PROTOCOL_ERROR_MAXNUMBER) {
                return RES_ERR_TRANSMIT;
            }

        } while (true);
        return RES_OK;
    }

}
