package v;

import java.io.InputStream;

/**
 * A line, or a block wrapped from a text file, of text in one colour over the sprite's own
 * background. m_width and m_height follow the text.
 */
public class Vtext extends Vsprite
{
	static Vfont m_fontDefault;
	/**
	 * -1 is 0xffffffff, which is opaque white.
	 */
	static int m_textColorDefault = -1;

	Vfont m_font;
	int m_textColor;
	// The label, what shows (label plus number or field), or the wrapped rows of a file.
	String m_label = "", m_str = "";
	String[] m_rows;
	int m_textw;
	// Coverage of the text, made again at the next draw when null.
	byte[] m_mask;

	public Vtext()
	{
		m_textColor = m_textColorDefault;
		m_height = font().getHeight();
	}

	public Vtext(String s)
	{
		this();
		setText(s);
	}

	public static void setTextColorDefault(int c)
	{
		m_textColorDefault = c;
	}

	public static void setFontDefault(Vfont f)
	{
		m_fontDefault = f;
	}

	public static Vfont getFontDefault()
	{
		return m_fontDefault;
	}

	private Vfont font()
	{
		// Each text keeps the font it first used; a later setFontDefault does not change it.
		if (m_font == null)
			m_font = m_fontDefault != null ? m_fontDefault : new Vfont();
		return m_font;
	}

	public void setText(String s)
	{
		m_label = s;
		show(s);
	}

	public void setNumber(int n)
	{
		// The label stays as set, so repeated calls replace the number rather than append to it.
		show(m_label + n);
	}

	public void setField(StringBuffer sb)
	{
		show(m_label + sb);
	}

	public void setTextColor(int c)
	{
		if (c != m_textColor)
		{
			m_textColor = c;
			changed();
		}
	}

	private void show(String s)
	{
		// An unchanged line keeps its mask and checksum. Text from a file is always replaced.
		if (m_rows == null && s.equals(m_str))
			return;
		m_str = s;
		m_rows = null;
		Vfont f = font();
		// Resets the width to fit the text, which drops any room row() added for digits.
		m_width = m_textw = f.stringWidth(s);
		m_height = f.getHeight();
		changed();
	}

	/** Reads the text file and wraps it to the current m_width; m_height = rows * font height. */
	public void setFile(Vdisplay display, String name)
	{
		String text = "";
		InputStream in = display == null ? null : display.open(name);
		if (in != null)
		{
			try
			{
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				in.close();
				// On a read error the text stays empty.
				text = new String(out.toByteArray(), "UTF-8");
			}
			catch (java.io.IOException e)
			{
			}
		}
		Vfont f = font();
		// The width before the call sets the wrap; a width of 0 or less means no wrapping.
		int w = m_width;
		StringBuffer sb = new StringBuffer();
		String[] lines = text.replace("\r", "").split("\n", -1);
		int n = lines.length;
		// A final newline adds no row: "a\nb\n" gives two lines.
		if (n > 1 && lines[n - 1].length() == 0)
			n--;
		int textw = 0;
		for (int i = 0; i < n; i++)
		{
			String[] words = lines[i].split(" ");
			String row = "";
			for (int k = 0; k < words.length; k++)
			{
				String r = row.length() == 0 ? words[k] : row + " " + words[k];
				// A word wider than w still goes on a row of its own; words are never split.
				if (row.length() != 0 && w > 0 && f.stringWidth(r) > w)
				{
					sb.append(row).append('\n');
					r = words[k];
				}
				row = r;
			}
			sb.append(row).append('\n');
		}
		// Empty rows at the end are dropped, so an empty file gives no rows and height 0. Blank
		// lines in the middle stay.
		m_rows = sb.toString().split("\n");
		for (int i = 0; i < m_rows.length; i++)
		{
			int rw = f.stringWidth(m_rows[i]);
			if (rw > textw)
				textw = rw;
		}
		// A null m_str marks file text, so the next show() always replaces it.
		m_str = null;
		m_textw = textw;
		if (w <= 0)
			m_width = textw;
		m_height = m_rows.length * f.getHeight();
		changed();
	}

	/** The next render draws the old and the new rectangle again (Viewport compares m_csum). */
	private void changed()
	{
		m_mask = null;
		m_csum++;
	}

	@Override
	void draw(int[] rgb, int stride, int height, int x0, int y0, int x1, int y1)
	{
		super.draw(rgb, stride, height, x0, y0, x1, y1);
		Vfont f = font();
		if (m_mask == null)
		{
			String[] rows = m_rows;
			if (rows == null)
				rows = new String[] { m_str };
			m_mask = f.mask(rows, rows.length, m_textw);
			if (m_mask == null)
				return;
		}
		int c = m_textColor;
		int a0 = c >>> 24;
		// A colour with a zero top byte counts as opaque, so plain 0xRRGGBB values work.
		if (a0 == 0)
			a0 = 255;
		a0 = a0 * m_alpha >> 15;
		if (a0 <= 0)
			return;
		int w = m_textw;
		int tx = m_sx0, ty = m_sy0;
		int h = m_mask.length / w;
		// The text sits at the sprite's top-left and is clipped to its own width, not centred in a
		// wider sprite.
		if (x0 < tx)
			x0 = tx;
		if (y0 < ty)
			y0 = ty;
		if (x1 > tx + w)
			x1 = tx + w;
		if (y1 > ty + h)
			y1 = ty + h;
		byte[] m = m_mask;
		for (int y = y0; y < y1; y++)
		{
			int p = y * stride + x0;
			int q = (y - ty) * w + x0 - tx;
			for (int x = x0; x < x1; x++, p++, q++)
			{
				int cov = m[q] & 0xff;
				if (cov != 0)
				{
					// Coverage scales the opacity: coverage 128 at a0 255 gives 128.
					int a = cov * a0 / 255;
					rgb[p] = a >= 255 ? rgb[p] & 0xff000000 | c & 0xffffff : Vimage.blend(rgb[p], c, a);
				}
			}
		}
	}
}
