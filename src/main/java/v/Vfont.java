package v;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A TrueType font at one pixel size, drawn with android.graphics. '\t' moves to the next tab
 * stop, '\u0001' takes no room.
 */
public class Vfont extends V
{
	Paint m_paint;
	int m_height, m_ascent, m_tab;

	public Vfont()
	{
		setup(null, 16);
	}

	/** The asset name is a TrueType font; the number in the name is its pixel size. */
	public void open(Vdisplay display, String name)
	{
		int size = 0;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c >= '0' && c <= '9')
				size = size * 10 + c - '0';
		}
		if (size == 0)
			size = 16;
		Typeface face = null;
		InputStream in = display == null ? null : display.open(name);
		if (in != null)
		{
			// Typeface reads fonts from files only
			try
			{
				File f = File.createTempFile("vfont", ".ttf");
				f.deleteOnExit();
				FileOutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				out.close();
				face = Typeface.createFromFile(f);
			}
			catch (Exception e)
			{
			}
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
		setup(face, size);
	}

	private void setup(Typeface face, int size)
	{
		Paint p = m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (face != null)
			p.setTypeface(face);
		p.setTextSize(size);
		p.setColor(0xffffffff);
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		m_ascent = -fm.ascent;
		m_height = fm.descent - fm.ascent;
		if (m_height <= 0)
			m_height = m_ascent = size;
		// A stop leaves room for the widest first column word of the scorecard.
		m_tab = (int) Math.ceil(p.measureText("Strokes ")) + 1;
	}

	public int getHeight()
	{
		return m_height;
	}

	/** The x of tab stop i + 1. */
	public int tab(int i)
	{
		return (i + 1) * m_tab;
	}

	public int stringWidth(String s)
	{
		return (int) Math.ceil(layout(s, null, 0));
	}

	/** Measures s and, given a canvas, draws it with its top at y; returns its width. */
	private float layout(String s, Canvas c, int y)
	{
		float x = 0;
		StringBuffer run = new StringBuffer();
		int n = s.length();
		for (int i = 0; i <= n; i++)
		{
			char ch = i < n ? s.charAt(i) : '\t';
			if (ch == '\u0001')
				continue;
			if (ch != '\t')
			{
				run.append(ch);
				continue;
			}
			if (run.length() != 0)
			{
				String r = run.toString();
				if (c != null)
					c.drawText(r, x, y + m_ascent, m_paint);
				x += m_paint.measureText(r);
				run.setLength(0);
			}
			if (i < n)
				x = ((int) x / m_tab + 1) * m_tab;
		}
		return x;
	}

	/** The coverage (0..255) of rows n of text, one font height each, in a w wide mask. */
	byte[] mask(String[] rows, int n, int w)
	{
		int h = n * m_height;
		if (w <= 0 || h <= 0)
			return null;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		for (int r = 0; r < n; r++)
			layout(rows[r], c, r * m_height);
		int[] px = allocInt(w * h);
		b.getPixels(px, 0, w, 0, 0, w, h);
		b.recycle();
		byte[] m = allocByte(w * h);
		for (int i = 0; i < m.length; i++)
			m[i] = (byte) (px[i] >>> 24);
		return m;
	}
}
