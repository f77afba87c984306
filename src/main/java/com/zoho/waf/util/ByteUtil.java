/*
 * Reads and writes primitives and strings in a byte array in big-endian order, and defines common
 * size constants. Each put method writes at a position and returns the position just past what it
 * wrote, so calls chain. The length-prefixed forms store a 4-byte length followed by the bytes,
 * matching the StartingWithLength readers. Callers size the arrays; no method grows them or checks
 * bounds beyond what Java enforces.
 */
package com.zoho.waf.util;

import java.util.logging.Logger;

public class ByteUtil 
{
	private static final Logger LOGGER = Logger.getLogger(ByteUtil.class.getName());
	
	public static final int BYTES_256 = 256;
	
	public static final int ONE_KB = 1024;
	
	public static final int ONE_MB = 1024 * 1024;
	
	/**
	 * The 1024L operand makes this and TWO_GB_IN_BYTES long arithmetic; 2 GB is 2147483648, one
	 * past Integer.MAX_VALUE.
	 */
	public static final long ONE_GB = ONE_MB * 1024L;
	
	public static final int TWO_KB = 2048;
	
	public static final int EIGHT_KB = 1024 * 8;
	
	public static final int SIXTY_FOUR_KB = ONE_KB * 64;
	
	public static final int ONE_HUNDRED_KB = 100 * ONE_KB;
	
	public static final int FIVE_ONE_TWO_KB = 512 * ONE_KB;
	
	public static final int TWO_FIFTY_SIX_KB = 256 * ONE_KB;
	
	public static final int ONE_TWENTY_EIGHT_KB = 128 * ONE_KB;
	
	public static final int ONE_AND_HALF_MB = ONE_KB * 1536;
	
	public static final int TWO_MB = 1024 * 1024 * 2;
	
	public static final int TEN_MB = 1024 * 1024 * 10;
	
	public static final int TWENTY_FIVE_MB = 1024 * 1024 * 25;
	
	public static final int THIRTY_TWO_MB = 1024 * 1024 * 32;
	
	public static final int ONE_HUNDRED_MB = 1024 * 1024 * 100;
	
	public static final int FIVE_TWELVE_MB = 1024 * 1024 * 512;
	
	public static final long TWO_GB_IN_BYTES = ONE_GB * 2;
	
	public static final int SIZE_OF_BYTE = 1; //sizeof(byte)
	
	public static final int SIZE_OF_SHORT = 2; //sizeof(short)
	
	public static final int SIZE_OF_INT = 4; //sizeof(int)
	
	public static final int SIZE_OF_LONG = 8; //sizeof(long)
	
	public static final byte[] DUMMY_BYTE = new byte[0];
	
	public static boolean getBoolean(byte b)
	{
		// Any nonzero byte is true, whereas isTrue accepts only 1.
		return b != 0;
	}
	
	public static byte getByte(byte[] b)
	{
		return getByte(b,0);
	}
	
	public static byte getByte(byte[] b,int index)
	{
		return b[index];
	}
	
	public static byte[] getByteArray(byte[] b,int index,int len)
	{
		byte[] newB = new byte[len];
		System.arraycopy(b,index,newB,0,len);
		return newB;
	}
	
	public static byte[] getByteArrayStartingWithLength(byte[] b)
	{
		return getByteArrayStartingWithLength(b,0);
	}
	
	public static byte[] getByteArrayStartingWithLength(byte[] b,int index)
	{
		// Example: {0,0,0,2,7,9} at index 0 reads length 2 and returns {7,9}.
		return getByteArray(b,index+4,getInt(b, index));
	}
	
	public static int getInt(byte[] b) throws Exception
	{
		return getInt(b,0);
	}
	
	public static int getInt(byte[] b,int index)
	{
	   // Masking with 0xff stops sign extension; bytes {0x00,0x00,0x01,0x02} give 258.
	   return (b[index] & 0xff) << 24 | (b[index+1] & 0xff) << 16
			            | (b[index+2] & 0xff) << 8 | (b[index+3] & 0xff);
	}
	
	public static byte[] getIntAsByteArray(int value)
	{
		byte[] b= new byte[4];
		putInt(b,0,value);
		return b;
	}
	
	public static long getLong(byte[] b)
	{
		return getLong(b,0);
	}
	
	public static long getLong(byte[] b,int index)
	{
		// The top byte needs no mask because its sign-extended bits are shifted out past bit 63.
		return ((long)b[index] << 56) | ((b[index+1] & 0xffL) << 48) | ((b[index+2] & 0xffL) << 40)
				| ((b[index+3] & 0xffL) << 32) | ((b[index+4] & 0xffL) << 24) | ((b[index+5] & 0xffL) << 16)
				| ((b[index+6] & 0xffL) << 8) | (b[index+7] & 0xffL);
	}
	
	public static short getShort(byte[] b)
	{
		return getShort(b,0);
	}
	
	public static short getShort(byte[] b,int index)
	{
		// The sign-extended high bits of b[index] << 8 are dropped by the short cast.
		return (short)((b[index] << 8) | (b[index+1] & 0xff));
	}
	
	public static String getString(byte[] b,int index,int len)
	{
		// Decodes with the platform default charset, the same one that putString and
		// putStringWithLength encode with.
		return new String(b,index,len);
	}
	
	public static String getStringStartingWithLength(byte[] b)
	{
		return getStringStartingWithLength(b,0);
	}

	
	public static String getStringStartingWithLength(byte[] b,int index)
	{
		return getString(b,index+4,getInt(b, index));
	}
	
	public static boolean isEmpty(byte[] bytes) 
	{
		return (bytes == null) || (bytes.length == 0);
	}
	
	public static boolean isJSON(byte[] msg)
	{
		if(msg!=null && msg.length>0)
		{
			// Only a leading '{' counts; a leading '[' or whitespace returns false.
			return isJSONByte(msg[0]);
		}
		return false;
	}
	
	public static boolean isJSONByte(byte value)
	{
		return value=='{';
	}
	
	public static boolean isTrue(byte b)
	{
		return b==1;
	}
	
	public static int putByte(byte[] b,int position,byte value)
	{
		b[position]=value;
		position++;
		return position;
	}
	
	public static int putByteArray(byte[] dest,int position,byte[] src)
	{
		System.arraycopy(src,0,dest,position,src.length);
		position+=src.length;
		return position;
	}
	
	public static int putByteArrayWithLength(byte[] dest, int position, byte[] src)
	{
		// dest must hold 4 + src.length bytes from position, and the length prefix is written
		// first.
		position = putInt(dest,position,src.length);
		System.arraycopy(src,0,dest,position,src.length);
		position+=src.length;
		return position;
	}
	
	public static int putInt(byte[] b,int position,int value)
	{
		for(int i=24;i>=0;i-=8)
		{
			b[position]= (byte)(value >> i);
			position++;
		}
		return position;
	}
	
	public static int putLong(byte[] b,int position,long value)
	{
		for(int i=56;i>=0;i-=8)
		{
			b[position]=(byte)(value >> i);
			position++;
		}
		return position;
	}
	
	public static int putShort(byte[] b,int position,int value)
	{
		// Writes the low 16 bits of value as two bytes, high byte first.
		for(int i=8;i>=0;i-=8)
		{
			b[position]=(byte)(value >> i);
			position++;
		}
		return position;
	}
	
	public static int putString(byte[] b,int position,String value)
	{
		return putByteArray(b,position,value.getBytes());
	}

	public static int putStringWithLength(byte[] b, int position, String value) 
	{
		byte[] bytes = value.getBytes();
		// The prefix is the encoded byte count, which can exceed value.length() for characters
		// that need several bytes.
		position = putInt(b,position,bytes.length);
		position = putByteArray(b,position,bytes);
		return position;
	}

}
