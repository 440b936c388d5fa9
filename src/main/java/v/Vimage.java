package v;

/**
 * A picture: ARGB pixels row after row. Draws itself scaled into an int[] frame whose top bytes
 * hold depth (Vterrain writes it), so the depth test can hide it behind nearer ground.
 */
public class Vimage extends V
{
	public int[] m_rgb;
	public int m_width, m_height;

	public Vimage(int[] rgb, int width, int height)
	{
		m_rgb = rgb;
		m_width = width;
		m_height = height;
	}

	/**
	 * Draws the picture scaled by scale with its top-left at (xf, yf) (fixed) within the clip,
	 * blended by its own alpha and by alpha. With z > 0 pixels whose depth byte is below z are
	 * skipped and drawn pixels take depth z; returns 1 when the depth test hid all of it.
	 */
	int draw(int[] rgb, int stride, int height, int x0, int y0, int x1, int y1, int xf, int yf, int scale,
			int z, int alpha)
	{
		final int w = m_width, h = m_height;
		if (w == 0 || h == 0 || scale <= 0 || alpha <= 0)
			return 0;
		if (z > 255)
			z = 255;
		final int[] src = m_rgb;
		// Source pixels per screen pixel, in fixed point: scale 65536 (twice the size) gives
		// 16384, half a source pixel.
		final long step = (1L << 30) / scale;
		final long wf = (long) w << 15;
		int seen = 0, drawn = 0;
		for (int y = y0; y < y1; y++)
		{
			// Each pixel samples the source at its centre.
			long v = (((long) y << 15) + 16384 - yf) * 32768 / scale;
			if (v < 0)
				continue;
			int sy = (int) (v >> 15);
			// Later rows only go further down the source, so none of them can hit.
			if (sy >= h)
				break;
			int row = sy * w;
			long u = (((long) x0 << 15) + 16384 - xf) * 32768 / scale;
			int p = y * stride + x0;
			for (int x = x0; x < x1; x++, p++, u += step)
			{
				if (u < 0)
					continue;
				// u only grows along the row.
				if (u >= wf)
					break;
				int c = src[row + (int) (u >> 15)];
				int a = c >>> 24;
				if (a == 0)
					continue;
				seen++;
				int d = rgb[p];
				if (z > 0)
				{
					if (d >>> 24 < z)
						continue;
					// The picture now sets the depth there, so a later one with a greater z is
					// hidden behind it.
					d = d & 0xffffff | z << 24;
				}
				drawn++;
				if (alpha < 32768)
					a = a * alpha >> 15;
				if (a >= 255)
					rgb[p] = d & 0xff000000 | c & 0xffffff;
				else
					rgb[p] = blend(d, c, a);
			}
		}
		return z > 0 && seen != 0 && drawn == 0 ? 1 : 0;
	}

	/** Mixes c into d by a / 255, keeping d's top byte. */
	static int blend(int d, int c, int a)
	{
		// The weights a and 256 - a add to 256, which >>> 8 divides out; red and blue share one
		// multiply because their bytes stay apart.
		int b = 256 - a;
		int rb = (c & 0xff00ff) * a + (d & 0xff00ff) * b >>> 8;
		int g = (c & 0xff00) * a + (d & 0xff00) * b >>> 8;
		return d & 0xff000000 | rb & 0xff00ff | g & 0xff00;
	}

	/**
	 * The picture's opaque pixels squeezed to half height and sheared left (the top by the
	 * shadow's height, the bottom by none) from (xf, yf), darkening what lies under them by
	 * darkness / 256 where the depth byte is not below z.
	 */
	public void drawShadow(int[] rgb, int stride, int height, int x0, int y0, int x1, int y1, int xf, int yf,
			int scale, int z, int darkness)
	{
		final int w = m_width, h = m_height;
		if (w == 0 || h == 0 || scale <= 0)
			return;
		if (z > 255)
			z = 255;
		final int keep = 256 - darkness;
		final int[] src = m_rgb;
		final long step = (1L << 30) / scale;
		final long wf = (long) w << 15;
		for (int y = y0; y < y1; y++)
		{
			long t = ((long) y << 15) + 16384 - yf;
			// 65536 in place of 32768 steps two source rows per screen row, which gives the half
			// height.
			long v = t * 65536 / scale;
			if (v < 0)
				continue;
			int sy = (int) (v >> 15);
			if (sy >= h)
				break;
			int row = sy * w;
			long u = (((long) x0 << 15) + 16384 - xf - t) * 32768 / scale;
			int p = y * stride + x0;
			for (int x = x0; x < x1; x++, p++, u += step)
			{
				if (u < 0)
					continue;
				if (u >= wf)
					break;
				// Pixels under half alpha cast no shadow.
				if (src[row + (int) (u >> 15)] >>> 24 < 128)
					continue;
				int d = rgb[p];
				if (d >>> 24 < z)
					continue;
				rgb[p] = d & 0xff000000 | ((d & 0xff00ff) * keep >>> 8) & 0xff00ff
						| ((d & 0xff00) * keep >>> 8) & 0xff00;
			}
		}
	}
}
