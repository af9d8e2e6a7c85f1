/*
 * Converts single bytes to unsigned ints, and byte arrays to ints read in little-endian order.
 */
package global;

public class MathUtil {

	private static final String TAG = MathUtil.class.getSimpleName();

	// 将byte按无符号值转为int
	public static final int byteToInt(byte b) {
		// Masking keeps only the low 8 bits, so byte -1 yields 255.
		return b & 0xff;
	}
	
	// 按小端序将byte数组转为int，空数组返回Integer.MIN_VALUE
	public static final int byteToInt(byte[] b) {
		if(b == null || b.length == 0){
			return Integer.MIN_VALUE;
		}
		int b0 = 0;
		for(int i = 0; i < b.length; i ++){
			// Byte i is weighted by 256 to the power i, so {0x01, 0x02} gives 1 + 2*256 = 514.
			b0 += byteToInt(b[i]) * (int)(Math.pow(2, 8 * i));
		}
		
		return b0;
	}
}
