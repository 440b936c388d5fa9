package v;

import java.util.Random;

/**
 * Base of the engine classes: fixed point math with 15 fraction bits (32768 = 1.0), angles of
 * 0x8000 to a full turn, random numbers and array allocation.
 */
public class V
{
	public static boolean m_atv;
	// Set from Vapp's own thread; the view reads it on its first size.
	public static volatile boolean m_gtv;
	public static float m_scaleInv = 1.0F;

	static Random m_random = new Random();

	public static int fmul(int a, int b)
	{
		// The product is taken as a long so it can't overflow before the shift: fmul(49152, 16384)
		// is 1.5 * 0.5 = 24576.
		return (int) ((long) a * b >> 15);
	}

	public static int fdiv(int a, int b)
	{
		return (int) (((long) a << 15) / b);
	}

	public static int fsin(int a)
	{
		// 0x4000 is half a turn, so fsin(0x2000) is 32768; the mask wraps any angle, negative ones
		// too.
		return (int) Math.round(Math.sin((a & 0x7fff) * Math.PI / 0x4000) * 32768);
	}

	public static int fcos(int a)
	{
		return fsin(a + 0x2000);
	}

	public static int fatan2(int y, int x)
	{
		return (int) Math.round(Math.atan2(y, x) * 0x4000 / Math.PI) & 0x7fff;
	}

	public static int fsqrtl(long v)
	{
		// Both v and the root are fixed point: fsqrtl(4 << 15) gives 65536.
		return (int) Math.sqrt((double) v * 32768);
	}

	public static int fdist(int dx, int dz)
	{
		return (int) Math.sqrt((double) dx * dx + (double) dz * dz);
	}

	public static int fran()
	{
		return m_random.nextInt(32768);
	}

	public static int franRange(int lo, int hi)
	{
		return lo + m_random.nextInt(hi - lo + 1);
	}

	public static int bilurpRgb(int c0, int c1, int f)
	{
		int c = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			int a = c0 >>> shift & 0xff;
			int b = c1 >>> shift & 0xff;
			c |= (a + ((b - a) * f >> 15) & 0xff) << shift;
		}
		return c;
	}

	public static int[] allocInt(int n)
	{
		return new int[n];
	}

	public static byte[] allocByte(int n)
	{
		return new byte[n];
	}

	public static short[] allocShort(int n)
	{
		return new short[n];
	}

	public static void deleteInt(int[] a)
	{
	}

	public static void deleteByte(byte[] a)
	{
	}
}
