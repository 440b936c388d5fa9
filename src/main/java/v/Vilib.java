package v;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.InputStream;

/**
 * A library of pictures: picture i is the asset name + i + ".png", decoded on first use.
 */
public class Vilib extends V
{
	// What a missing picture gives: no size, and pixels enough for a 64 x 64 texture lookup.
	static final Vimage EMPTY = new Vimage(new int[64 * 64], 0, 0);

	Vdisplay m_display;
	String m_name;
	int m_first;
	Vimage[] m_pics = new Vimage[0];

	public Vilib(Vdisplay display, String name, int first)
	{
		m_display = display;
		m_name = name;
		m_first = first;
	}

	public Vimage getPicture(int i)
	{
		int k = i - m_first;
		// Numbers below m_first give EMPTY and take no slot.
		if (k < 0)
			return EMPTY;
		if (k >= m_pics.length)
		{
			// Grows with 16 spare slots so the next few pictures don't copy the array again.
			Vimage[] pics = new Vimage[k + 16];
			System.arraycopy(m_pics, 0, pics, 0, m_pics.length);
			m_pics = pics;
		}
		Vimage pic = m_pics[k];
		// A missing picture is cached as EMPTY too, so it is not looked for again until
		// deletePicture.
		if (pic == null)
			m_pics[k] = pic = load(i);
		return pic;
	}

	private Vimage load(int i)
	{
		InputStream in = m_display == null ? null : m_display.open(m_name + i + ".png");
		if (in == null)
			return EMPTY;
		try
		{
			Bitmap b = BitmapFactory.decodeStream(in);
			if (b == null)
				return EMPTY;
			int w = b.getWidth(), h = b.getHeight();
			int[] rgb = allocInt(w * h);
			b.getPixels(rgb, 0, w, 0, 0, w, h);
			b.recycle();
			return new Vimage(rgb, w, h);
		}
		catch (RuntimeException e)
		{
			// A decode that throws counts as missing.
			return EMPTY;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (java.io.IOException e)
			{
			}
		}
	}

	/** Loads pictures from..to; true when all of them are there. */
	public boolean preload(int from, int to)
	{
		boolean ok = true;
		// Goes on past a missing picture so the rest still load.
		for (int i = from; i <= to; i++)
			if (getPicture(i) == EMPTY)
				ok = false;
		return ok;
	}

	public void deletePicture(int i)
	{
		int k = i - m_first;
		if (k >= 0 && k < m_pics.length)
			m_pics[k] = null;
	}

	/** Draws picture i (see Vimage.draw); nonzero when the depth test hid all of it. */
	public int drawPicture(int i, int[] rgb, int stride, int height, int x0, int y0, int x1, int y1, int xf,
			int yf, int scale, int z, int alpha)
	{
		return getPicture(i).draw(rgb, stride, height, x0, y0, x1, y1, xf, yf, scale, z, alpha);
	}
}
