package trial.utils;

/*
 * fixed point numbers on longs, with 16 fraction bits
 */
public class FixedMath
{
	/*
	 * makes a fixed point number from a sign, a whole part and a fraction in ten-thousandths
	 */
	public static long toFixed(int sign, int whole, int fraction)
	{
		long value = ((long)whole << 16) + ((long)fraction << 16) / 10000;
		if (sign < 0)
			return -value;
		return value;
	}
	
	/*
	 * the whole part of a fixed point number
	 */
	public static int toInt(long value)
	{
		return (int)(value >> 16);
	}
}
