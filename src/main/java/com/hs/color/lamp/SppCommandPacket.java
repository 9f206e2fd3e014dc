/*
 * Builds the byte packets the app writes over Bluetooth SPP to the device. Every builder uses one
 * frame: byte 0 is 0x1 and bytes 1–2 hold the opcode. Byte 3 counts the bytes that follow it,
 * bytes 4–5 hold a two-byte command from the static arrays, byte 6 is a length field, and any
 * payload starts at byte 7. Memory-write builders produce 15 bytes with a 4-byte address at 7 and
 * a 4-byte value at 11; several take a register word from the caller, change some bits and write
 * it back. Each call returns a new array.
 */
package com.hs.color.lamp;

import android.util.Log;

import com.fenmedor.cardview.Utils;

public class SppCommandPacket {
	/**
	 * The builders copy the first two bytes of these public arrays at call time, so changing an
	 * array changes every packet built afterwards.
	 */
	public static  byte[] opcode={0x60,(byte)0xFD};
	public static  byte[] COMM_DRIVE_PWM_INIT={0x70,0};
	public static  byte[] COMM_DRIVE_SET_PWMPULSEWIDTH={0x71,0};
	public static  byte[] COMM_DRIVE_SET_PWMPERIOD={0x72,0};
	public static  byte[] COMM_DRIVE_SET_PWMTIME={0x73,0};
	public static  byte[] COMM_DRIVE_PWM_CTRL ={(byte) 0x80,0};
	public static  byte[] COMM_BRIDGE_TX={0x50,0};
	public static  byte[] COMM_FM_FRQ_INI={0x30,0};
	public static  byte[] COMM_FM_FRQ_SET={0x31,0};
	public static  byte[] COMM_MEM_WRITE={0x41,0};
	public static  byte[] COMM_MEM_READ={0x40,0};

	/**
	 * Reads memory at the caller's address: 11 bytes, with byte 3 = 7 and byte 6 = 4. addr must
	 * have at most 4 bytes; a shorter one leaves zeros, and a longer one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static byte[] getReadMEMCtrlPacket(byte[] addr)
	{
		byte[] tmp = new byte[11];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 7;
		System.arraycopy(SppCommandPacket.COMM_MEM_READ, 0, tmp, 4,
				2);
	

		tmp[6] = 4;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        
		return tmp;
	}
		
	/**
	 * Writes the int tt to the caller's 4-byte address; Utils.int4_to_bytearray turns tt into
	 * bytes, which are placed at offset 11. Byte 6 is 0 in this and every other memory-write
	 * builder.
	 */
	public static byte[] getMcuCtrlPacket(byte[] addr,int tt)
	{
		byte[] data =new byte[4];
		Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	/**
	 * Same frame as getMcuCtrlPacket with a fixed address and value, so it matches
	 * getMcuCtrlPacket(addr, 0x1018) for those address bytes.
	 */
	public static byte[] geAppClkCtrlPacket()
	{
		byte[] data =new byte[4];
		byte[] addr={0x0c,0x10,0x0,0x40};
		int tt=0x1018;
		Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	
	/**
	 * Fixed-address, fixed-value write built the same way as geAppClkCtrlPacket.
	 */
	public static byte[] getHardFaultCtrlPacket()
	{
		byte[] data =new byte[4];
		byte[] addr={0x0C,(byte)0xED,0x0,(byte)0xE0};
		int tt=0x5fa0004;
		Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	/**
	 * Fixed write of 3 to the same address that getResetMCUCtrlPacket_1 uses; here the value goes
	 * through Utils.int4_to_bytearray instead of being given as literal bytes.
	 */
	public static byte[] getWatchdogCtrlPacket()
	{
		byte[] data =new byte[4];
		byte[] addr={0x1C,0x0,0x0D,0x40};
		int tt=0x3;
		Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	/**
	 * The caller's data array is decoded and then handed back to Utils.int4_to_bytearray, so after
	 * the call it holds the modified word as well as the packet.
	 */
	public static byte[] getFlashEnablePacket(byte[] data)
	{
		byte[] addr={0x10,0x10,0x0,0x40};
		int tt=Utils.bytearray_to_int4(data);
         // Clears bits 1 and 3 (mask 0x0A): 0x0F becomes 0x05.
         tt &=~(8|2);//enable flash 
	     Utils.int4_to_bytearray(tt, data);
	     Log.i("MCU", "fLASH: "+tt);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	public static byte[] getFlashDisablePacket(byte[] data)
	{
		byte[] addr={0x10,0x10,0x0,0x40};
		int tt=Utils.bytearray_to_int4(data);
         // Sets the same two bits: 0x05 becomes 0x0F.
         tt =tt|8|2;//disable flash 
	     Utils.int4_to_bytearray(tt, data);
	     Log.i("MCU", "fLASH: "+tt);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	/**
	 * Clears bit 2 of the word for the same address as the flash enable and disable packets,
	 * logging the word before and after: 0x0F becomes 0x0B.
	 */
	public static byte[] getFlashCtrlPacket_0(byte[] data)
	{
		byte[] addr={0x10,0x10,0x0,0x40};
		int tt=Utils.bytearray_to_int4(data);
         Log.i("MCU", "fLASH: "+tt);
         tt &=~(1<<2);
	     Utils.int4_to_bytearray(tt, data);
	     Log.i("MCU", "fLASH: "+tt);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); 
        System.arraycopy(data, 0, tmp, 11, data.length);
		return tmp;
	}
	public static byte[] getFlashCtrlPacket_1(byte[] data)
	{
		byte[] addr={0x10,0x10,0x0,0x40};
		int tt=Utils.bytearray_to_int4(data);
         // Sets bit 2: 0x0B becomes 0x0F.
         tt |=(1<<2);
	     Utils.int4_to_bytearray(tt, data);
	     Log.i("MCU", "fLASH: "+tt);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); 
        System.arraycopy(data, 0, tmp, 11, data.length);
		return tmp;
	}
	
	public static byte[] getRemapMCUCtrlPacket_0(byte[] data)
	{
		byte[] addr={0x3C,0x0,0x0E,0x40};
		int tt=Utils.bytearray_to_int4(data);
        
         // Sets bit 5 only: 0x0A becomes 0x2A.
         tt|=(1<<5);
	     Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	public static byte[] getRemapMCUCtrlPacket_1(byte[] data)
	{
		byte[] addr={0x3C,0x0,0x0E,0x40};
		int tt=Utils.bytearray_to_int4(data);
        
         // Clears the low four bits, then sets bits 0, 2 and 5: 0x0A goes to 0x00, then 0x05, then
         // 0x25.
         tt&=~(0XF);
         tt|=(1<<0);
         tt|=(1<<2);
         
         tt|=(1<<5);
	     Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	public static byte[] getResetMCUCtrlPacket_0(byte[] data)
	{
		byte[] addr={0x3C,0x0,0x0E,0x40};
		int tt=Utils.bytearray_to_int4(data);
        
         // Clears bit 4 only: 0x30 becomes 0x20.
         tt&=~(1<<4);
         
	     Utils.int4_to_bytearray(tt, data);
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(data, 0, tmp, 11, data.length);//data
		return tmp;
	}
	/**
	 * Takes no input: the value bytes {3,0,0,0} are copied as they stand, without Utils
	 * conversion.
	 */
	public static byte[] getResetMCUCtrlPacket_1()
	{
		byte[] addr={0x1C,0x0,0x0D,0x40};
		byte[] value={0x3,0x0,0x0,0x0};
         
		byte[] tmp = new byte[15];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 11;
		System.arraycopy(SppCommandPacket.COMM_MEM_WRITE, 0, tmp, 4,
				2);
	

		tmp[6] = 0;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        System.arraycopy(value, 0, tmp, 11, value.length);
		return tmp;
	}
	
	
	/**
	 * Reads the same address that the remap builders and getResetMCUCtrlPacket_0 write to.
	 */
	public static byte[] getReadMEMCtrlPacket()
	{
		byte[] addr={0x3C,0x0,0x0E,0x40};
		byte[] tmp = new byte[11];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 7;
		System.arraycopy(SppCommandPacket.COMM_MEM_READ, 0, tmp, 4,
				2);
	

		tmp[6] = 4;  
        System.arraycopy(addr, 0, tmp, 7, addr.length); //addr
        
		return tmp;
	}
	
	/**
	 * Produces data.length + 7 bytes; a 4-byte colour gives 11 bytes with byte 3 = 7 and byte 6 =
	 * 4. Both length bytes are cast to byte, so byte 3 holds the true count only while data has at
	 * most 252 bytes.
	 */
	public static byte[] getSendPWMCtrlPacket(byte[] data)
	{

		byte[] tmp = new byte[data.length + 7];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = (byte)(data.length+3);
		System.arraycopy(SppCommandPacket.COMM_DRIVE_PWM_CTRL, 0, tmp, 4,
				2);
	

		tmp[6] = (byte)data.length;  
	        System.arraycopy(data, 0, tmp, 7, data.length);
		return tmp;
	}

	
	/**
	 * Same layout as getSendPWMCtrlPacket but with COMM_BRIDGE_TX, carrying data as the payload.
	 */
	public static byte[] getSendSppCtrlPacket(byte[] data)
	{

		byte[] tmp = new byte[data.length + 7];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

		tmp[3] = (byte)(data.length+3);
		System.arraycopy(SppCommandPacket.COMM_BRIDGE_TX, 0, tmp, 4,
				2);
		

		tmp[6] = (byte) data.length;  
                System.arraycopy(data, 0, tmp, 7, data.length);
		return tmp;
	}
	/**
	 * Same layout again, with COMM_FM_FRQ_SET as the command.
	 */
	public static byte[] getSendFmFrqCtrlPacket(byte[] data)
	{

		byte[] tmp = new byte[data.length + 7];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = (byte)(data.length+3);
		System.arraycopy(SppCommandPacket.COMM_FM_FRQ_SET, 0, tmp, 4,
				2);
		

		tmp[6] = (byte) data.length;  
                System.arraycopy(data, 0, tmp, 7, data.length);
		return tmp;
	}

	/**
	 * Fixed 7-byte frame with COMM_FM_FRQ_INI, byte 3 = 3 and byte 6 = 0, so no payload follows.
	 */
	public static byte[] getSendFmIniCtrlPacket(byte[] data)
	{

		byte[] tmp = new byte[7];

		tmp[0] = 0x1;
		System.arraycopy(SppCommandPacket.opcode, 0, tmp, 1,
				2);

	 
		tmp[3] = 3;
		System.arraycopy(SppCommandPacket.COMM_FM_FRQ_INI, 0, tmp, 4,
			2);
			

		tmp[6] = 0; 
		return tmp;
	}

}
