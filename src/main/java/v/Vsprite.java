package v;

/**
 * A node of the drawing tree: a rectangle with an optional colour fill and picture, placed in its
 * parent's units, with children drawn in list order (the first one farthest back).
 */
public class Vsprite extends V
{
	// Padding of text rows inside a widget.
	public static int m_inset = 2;

	/**
	 * Children form a singly linked list from m_child through m_sibling. m_parent is null while
	 * the sprite is unlinked.
	 */
	public Vsprite m_parent, m_child, m_sibling;
	public int m_id;

	// Place (fixed, from the parent's top-left, in the parent's units) and size (pixels, unscaled).
	public int m_sx, m_sy, m_width, m_height;
	/**
	 * Scales are fixed point with 15 fraction bits, so 32768 is 1.0. m_scalemin is a floor and is
	 * 0 by default.
	 */
	public int m_scale = 32768, m_scalemin;

	// Screen rectangle after layout: fixed top-left of the picture, whole pixels right and bottom
	// exclusive, and the screen scale.
	public int m_sx0f, m_sy0f, m_sx0, m_sy0, m_sx1, m_sy1, m_sscale;
	/**
	 * When set, place() rounds the fixed top-left to the nearest whole pixel.
	 */
	public boolean m_noSubPixel;
	// The rectangle reaches left by half its screen height for the shadow Vterrain draws.
	public boolean m_shadow;

	// World place (Vterrain projects it) and depth.
	public int m_wx, m_wy, m_wz, m_sz;

	// ARGB fill, top byte opacity; picture m_libi of m_lib, -1 for none; 32768 = opaque.
	public int m_color;
	public Vilib m_lib;
	public int m_libi = -1;
	public int m_alpha = 32768;

	// Nonzero when the ground hid the picture (Vterrain).
	public int m_zclipped;
	// Checksum of what was last laid out; bumping it makes the sprite draw again.
	public int m_csum;

	public Vsprite()
	{
	}

	/** A filled rectangle. */
	public Vsprite(int x, int y, int w, int h, int color)
	{
		setXyi(x, y);
		setWidthHeight(w, h);
		m_color = color;
	}

	/** A picture added to parent. */
	public Vsprite(Vsprite parent, Vilib lib, int pic, int x, int y)
	{
		setImage(lib, pic);
		setXyi(x, y);
		parent.add(this);
	}

	// ---------------------------------------------------------------- tree

	/** Inserts s before the first child with a smaller z (after those of equal z). */
	public void add(Vsprite s)
	{
		// Unlinking first keeps s in one list only and marks its old rectangle for redraw.
		if (s.m_parent != null)
			s.off();
		Vsprite prev = null, c = m_child;
		// Children stay sorted by falling z, so a larger z is drawn first and sits farther back.
		// Example: with z 5, 3, 3, a new z 3 goes after both 3s, and a new z 4 goes between 5 and
		// the first 3.
		while (c != null && c.m_sz >= s.m_sz)
		{
			prev = c;
			c = c.m_sibling;
		}
		link(s, prev, c);
	}

	/** Appends s, front-most whatever its z. */
	public void addTail(Vsprite s)
	{
		if (s.m_parent != null)
			s.off();
		Vsprite prev = null;
		for (Vsprite c = m_child; c != null; c = c.m_sibling)
			prev = c;
		link(s, prev, null);
	}

	private void link(Vsprite s, Vsprite prev, Vsprite next)
	{
		s.m_parent = this;
		s.m_sibling = next;
		if (prev == null)
			m_child = s;
		else
			prev.m_sibling = s;
		// Makes the layout see a change, so it is drawn (and projected by Vterrain).
		s.m_csum++;
	}

	public void remove(Vsprite s)
	{
		if (s == null || s.m_parent != this)
			return;
		// This must run while s is still linked, because redraw() finds the viewport through
		// m_parent.
		s.redrawAll();
		if (m_child == s)
			m_child = s.m_sibling;
		else
			for (Vsprite c = m_child; c != null; c = c.m_sibling)
				if (c.m_sibling == s)
				{
					c.m_sibling = s.m_sibling;
					break;
				}
		s.m_parent = null;
		s.m_sibling = null;
	}

	public void removeAll()
	{
		Vsprite c = m_child;
		m_child = null;
		while (c != null)
		{
			Vsprite next = c.m_sibling;
			c.redrawAll();
			c.m_parent = null;
			c.m_sibling = null;
			c = next;
		}
	}

	/** Leaves the parent. */
	public void off()
	{
		if (m_parent != null)
			m_parent.remove(this);
	}

	public boolean isLinked()
	{
		return m_parent != null;
	}

	/** Lets the children (and a viewport's buffer) go. */
	public void destroy()
	{
		// Leaving the parent first marks the whole subtree's rectangles while it can still reach
		// the viewport.
		off();
		removeAll();
	}

	// ---------------------------------------------------------------- place and look

	public void setXy(int x, int y)
	{
		m_sx = x;
		m_sy = y;
	}

	public void setXyi(int x, int y)
	{
		// Turns whole pixels into fixed point: 3 becomes 98304.
		setXy(x << 15, y << 15);
	}

	public void addXy(int dx, int dy)
	{
		setXy(m_sx + dx, m_sy + dy);
	}

	public int getX()
	{
		return m_sx;
	}

	public int getY()
	{
		return m_sy;
	}

	public void setWidthHeight(int w, int h)
	{
		m_width = w;
		m_height = h;
	}

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	/** Centres it in the pixel rectangle. */
	public void center(int x0, int y0, int x1, int y1)
	{
		// The shift rounds toward minus infinity, so a sprite wider than the rectangle starts left
		// of x0. Example: x0 0, x1 100 and width 40 give x 30.
		setXyi(x0 + (x1 - x0 - m_width >> 1), y0 + (y1 - y0 - m_height >> 1));
	}

	public void setScale(int scale)
	{
		m_scale = scale;
	}

	public int getScale()
	{
		return m_scale;
	}

	public void setScaleMin(int scale)
	{
		m_scalemin = scale;
	}

	/** Depth; does not reorder. */
	public void setZ(int z)
	{
		m_sz = z;
	}

	public void setWxyz(int x, int y, int z)
	{
		m_wx = x;
		m_wy = y;
		m_wz = z;
	}

	public int getWx()
	{
		return m_wx;
	}

	public int getWy()
	{
		return m_wy;
	}

	public int getWz()
	{
		return m_wz;
	}

	public void setColor(int color)
	{
		m_color = color;
	}

	public void setImage(Vilib lib, int i)
	{
		m_lib = lib;
		setImage(i);
	}

	/** Picture i of the same library; the size follows the picture. */
	public void setImage(int i)
	{
		m_libi = i;
		if (m_lib != null && i >= 0)
		{
			Vimage p = m_lib.getPicture(i);
			m_width = p.m_width;
			m_height = p.m_height;
		}
	}

	public void setAlpha(int alpha)
	{
		m_alpha = alpha;
	}

	public int getAlpha()
	{
		return m_alpha;
	}

	public void setId(int id)
	{
		m_id = id;
	}

	public int getId()
	{
		return m_id;
	}

	public boolean pick(int x, int y)
	{
		return pick(x, y, 0);
	}

	public boolean pick(int x, int y, int margin)
	{
		// Uses the last laid-out screen rectangle, whose right and bottom are exclusive. margin
		// widens every side.
		return x >= m_sx0 - margin && x < m_sx1 + margin && y >= m_sy0 - margin && y < m_sy1 + margin;
	}

	// ---------------------------------------------------------------- widget rows

	public Vtext addBs(String text)
	{
		return row(new Vtext(text), 0, false);
	}

	public Vtext addCenterBs(String text)
	{
		return row(new Vtext(text), 0, true);
	}

	/** A row with room for digits more characters after the label. */
	public Vtext addBottom(String label, int digits)
	{
		return row(new Vtext(label), digits, false);
	}

	public Vtext addCenterBottom(String label, int digits)
	{
		return row(new Vtext(label), digits, true);
	}

	private Vtext row(Vtext t, int digits, boolean center)
	{
		int w = t.m_width + digits * t.m_font.stringWidth("0");
		// The row keeps the digits' room in its own width until its text changes.
		t.m_width = w;
		// The widget grows to the widest row plus an inset on each side, and never shrinks here.
		if (w + (m_inset << 1) > m_width)
			m_width = w + (m_inset << 1);
		// The first row starts one inset down. Later rows start at the previous height, which
		// already ends in an inset.
		int y = m_height == 0 ? m_inset : m_height;
		// Centring uses the width at this moment, so rows added earlier keep their x when a wider
		// row widens the widget.
		t.setXyi(center ? m_width - w >> 1 : m_inset, y);
		m_height = y + t.m_height + m_inset;
		addTail(t);
		return t;
	}

	// ---------------------------------------------------------------- layout and drawing

	/** Lays this sprite out under a parent whose picture's top-left is (px, py) at screen scale ps. */
	void layout(int px, int py, int ps)
	{
		int s = fmul(ps, m_scale);
		// The floor applies after the parent's scale is combined in, so a small parent cannot
		// shrink this below m_scalemin.
		if (s < m_scalemin)
			s = m_scalemin;
		place(px + fmul(m_sx, ps), py + fmul(m_sy, ps), s);
	}

	/** Puts the bottom centre at the fixed screen point (x, y), at screen scale max(scale, m_scalemin). */
	public void rescale(int x, int y, int scale)
	{
		if (scale < m_scalemin)
			scale = m_scalemin;
		// Long products avoid int overflow, which width times a scale near 32768 reaches from
		// 65536 pixels. Example: width 100 at scale 32768 starts 50 pixels left of x.
		place(x - (int) ((long) m_width * scale >> 1), y - (int) ((long) m_height * scale), scale);
	}

	private void place(int x, int y, int s)
	{
		if (m_noSubPixel)
		{
			// Adding half a pixel and clearing the 15 fraction bits rounds: 1.5 pixels (49152)
			// becomes 2, and 1.25 (40960) becomes 1.
			x = x + 16384 & ~0x7fff;
			y = y + 16384 & ~0x7fff;
		}
		m_sscale = s;
		m_sx0f = x;
		m_sy0f = y;
		m_sx0 = x >> 15;
		m_sy0 = y >> 15;
		// Whole pixels of the scaled size only, so a scaled table never sees a row past its end.
		m_sx1 = m_sx0 + (int) ((long) m_width * s >> 15);
		// Example: height 10 at scale 49152 (1.5) covers 15 rows, and at scale 40000 it covers 12.
		m_sy1 = m_sy0 + (int) ((long) m_height * s >> 15);
		// This runs after m_sx1 and m_sy1 are set, so the shadow widens only the rectangle. The
		// picture still starts at m_sx0f.
		if (m_shadow)
			m_sx0 -= m_sy1 - m_sy0 >> 1;
	}

	/** Sum of what a draw depends on, besides what redraw() reports. */
	int sum()
	{
		// Overflow simply wraps. Only whether a library is set counts, not which library it is.
		int h = m_sx0f;
		h = h * 31 + m_sy0f;
		h = h * 31 + m_sx0;
		h = h * 31 + m_sx1;
		h = h * 31 + m_sy1;
		h = h * 31 + m_sscale;
		h = h * 31 + m_color;
		h = h * 31 + m_libi;
		h = h * 31 + m_alpha;
		return h * 31 + (m_lib == null ? 0 : 1);
	}

	/** The viewport at the top of the tree, null when the top is not one. */
	Viewport root()
	{
		Vsprite t = this;
		while (t.m_parent != null)
			t = t.m_parent;
		return t instanceof Viewport ? (Viewport) t : null;
	}

	/** Marks the current screen rectangle to be drawn again. */
	public void redraw()
	{
		Viewport r = root();
		if (r != null)
			r.redraw(m_sx0, m_sy0, m_sx1, m_sy1);
	}

	void redrawAll()
	{
		redraw();
		for (Vsprite c = m_child; c != null; c = c.m_sibling)
			c.redrawAll();
	}

	/** Draws this sprite within its own rectangle and the clip, then its children within the clip. */
	void paint(int[] rgb, int stride, int height, int x0, int y0, int x1, int y1)
	{
		int a = x0 > m_sx0 ? x0 : m_sx0;
		int b = y0 > m_sy0 ? y0 : m_sy0;
		int c = x1 < m_sx1 ? x1 : m_sx1;
		int d = y1 < m_sy1 ? y1 : m_sy1;
		// Children get the caller's clip, not this sprite's rectangle, so they can show outside
		// it.
		if (a < c && b < d)
			draw(rgb, stride, height, a, b, c, d);
		// A viewport draws its own children.
		if (this instanceof Viewport)
			return;
		for (Vsprite s = m_child; s != null; s = s.m_sibling)
			s.paint(rgb, stride, height, x0, y0, x1, y1);
	}

	/** The colour fill and the picture, within the clip (already cut to this sprite). */
	void draw(int[] rgb, int stride, int height, int x0, int y0, int x1, int y1)
	{
		// Fill opacity is the top byte scaled by m_alpha: a top byte of 128 at m_alpha 16384 gives
		// 64. Only 255 at full m_alpha overwrites, and that keeps the destination's top byte.
		int a = (m_color >>> 24) * m_alpha >> 15;
		if (a > 0)
		{
			int c = m_color;
			for (int y = y0; y < y1; y++)
			{
				int p = y * stride + x0;
				for (int e = p + x1 - x0; p < e; p++)
					rgb[p] = a >= 255 ? rgb[p] & 0xff000000 | c & 0xffffff : Vimage.blend(rgb[p], c, a);
			}
		}
		// The picture is placed from the fixed top-left, so the shadow's shift of m_sx0 does not
		// move it.
		if (m_lib != null && m_libi >= 0 && m_alpha > 0)
			m_lib.drawPicture(m_libi, rgb, stride, height, x0, y0, x1, y1, m_sx0f, m_sy0f, m_sscale, 0, m_alpha);
	}
}
