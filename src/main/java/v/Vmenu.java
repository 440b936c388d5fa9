package v;

/**
 * A menu: a column of text items, each with a char id, on a background colour; or, when m_square
 * is set, picture buttons laid along the edges of the screen for touch.
 */
public class Vmenu extends Vsprite
{
	// A touch screen (set by the view; false on a TV).
	public static boolean m_mouse;
	public static boolean m_hd;
	// Pictures of the touch buttons.
	public static Vilib m_lib;

	static int m_colorDefault;
	static final int COLORSELECTED = 0xffffff00;
	static final int ALPHAOFF = 0x5000;

	// Button size of a touch menu, 0 for a text menu.
	public int m_square;
	// Alpha of the touch buttons.
	public int m_dim = 32768;
	public Vsprite m_selected;

	// Touch buttons in order, also those erase() took off.
	Vsprite[] m_touch = new Vsprite[8];
	int m_ntouch;

	public Vmenu()
	{
		m_color = m_colorDefault;
	}

	public static void setColorDefault(int color)
	{
		m_colorDefault = color;
	}

	public Vtext add(String text)
	{
		return add(text, text.charAt(0));
	}

	public Vtext add(String text, char id)
	{
		// A row below the last, the menu growing to fit it.
		Vtext t = addBs(text);
		t.m_id = id;
		if (m_selected == null) m_selected = t;
		mark(t, t == m_selected);
		return t;
	}

	public Vtext addIcon(String text, int pic)
	{
		Vtext t = add(text);
		t.m_libi = pic;
		return t;
	}

	public void addTouch(char id, int pic)
	{
		Vsprite s = new Vsprite();
		s.setImage(m_lib, pic);
		s.m_id = id;
		s.setAlpha(m_dim);
		if (m_ntouch == m_touch.length)
		{
			Vsprite[] a = new Vsprite[m_ntouch << 1];
			System.arraycopy(m_touch, 0, a, 0, m_ntouch);
			m_touch = a;
		}
		m_touch[m_ntouch++] = s;
		addTail(s);
		if (m_selected == null) m_selected = s;
	}

	// Take the size w x h and lay the touch buttons along the left and right edges and the bottom:
	// the first at the bottom-left, then pairs (left, right) from the top down, an odd one at the
	// bottom-right; rows that do not fit go along the bottom.
	public void resize(int w, int h)
	{
		setWidthHeight(w, h);
		int sq = m_square;
		if (sq == 0) return;
		int rows = h / sq - 1;
		int n = m_ntouch - 1;
		int pairs = n >> 1;
		int low = 1;
		for (int i = 0; i <= n; i++)
		{
			Vsprite s = m_touch[i];
			if (!s.isLinked()) addTail(s);
			s.setAlpha(m_dim);
			int col = 0, row = 0;
			if (i > 0)
			{
				int p = i - 1 >> 1;
				if (p >= pairs) col = -1;
				else
				{
					row = pairs - p;
					if (row > rows)
					{
						row = 0;
						col = low;
						if ((i & 1) == 0) low++;
					}
					if ((i & 1) == 0) col = -1 - col;
				}
			}
			int x = col < 0 ? w + col * sq : col * sq;
			s.setXyi(x + (sq - s.m_width >> 1), h - (row + 1) * sq + (sq - s.m_height >> 1));
		}
	}

	// Hide every button but the first until the next resize.
	public void erase()
	{
		for (int i = 1; i < m_ntouch; i++)
			m_touch[i].off();
	}

	// Empty the menu, the items' own children too, and forget the selection.
	public void removeAllStar()
	{
		for (Vsprite s = m_child; s != null; s = s.m_sibling)
			s.removeAll();
		removeAll();
		m_selected = null;
		m_ntouch = 0;
	}

	public Vsprite getSelected()
	{
		return m_selected;
	}

	public Vtext getSelectedText()
	{
		return text(m_selected);
	}

	public void select(int id)
	{
		for (Vsprite s = m_child; s != null; s = s.m_sibling)
			if (s.m_id == id)
			{
				setSelected(s);
				return;
			}
	}

	public void selectOrdinal(int i)
	{
		Vsprite s = m_child;
		while (s != null && i-- > 0)
			s = s.m_sibling;
		if (s != null) setSelected(s);
	}

	public int selectedOrdinal()
	{
		int i = 0;
		for (Vsprite s = m_child; s != null; s = s.m_sibling, i++)
			if (s == m_selected) return i;
		return -1;
	}

	/**
	 * '\u0005' with a point: the id of the item under it (selected), '\0' if none; up and down move
	 * the selection and give '\0'; '\u0005', '\n' or ' ' give the selected id; an item's id selects
	 * it and comes back; any other key comes back unchanged.
	 */
	public char key(char c, int mx, int my)
	{
		if (c == '\u0005' && (mx > 0 || my > 0))
		{
			for (Vsprite s = m_child; s != null; s = s.m_sibling)
				if (s.pick(mx, my) || m_square == 0 && pick(mx, my) && my >= s.m_sy0 && my < s.m_sy1)
				{
					setSelected(s);
					return (char) s.m_id;
				}
			return '\0';
		}
		Vsprite sel = m_selected;
		if (c == '\u0003' || c == '\u0004')
		{
			if (m_child == null) return '\0';
			Vsprite prev = null, last = m_child;
			for (Vsprite s = m_child; s != null; s = s.m_sibling)
			{
				if (s.m_sibling == sel) prev = s;
				last = s;
			}
			if (c == '\u0003') sel = prev != null ? prev : last;
			else sel = sel != null && sel.m_sibling != null ? sel.m_sibling : m_child;
			setSelected(sel);
			return '\0';
		}
		if (c == '\u0005' || c == '\n' || c == ' ') return sel == null ? '\0' : (char) sel.m_id;
		if (c != '\0')
			for (Vsprite s = m_child; s != null; s = s.m_sibling)
				if (s.m_id == c)
				{
					setSelected(s);
					return c;
				}
		return c;
	}

	void setSelected(Vsprite s)
	{
		if (m_selected != null && m_selected != s) mark(m_selected, false);
		m_selected = s;
		mark(s, true);
	}

	// The item's Vtext: the item itself, or the text inside the button that Golf.mend made.
	static Vtext text(Vsprite s)
	{
		if (s == null || s instanceof Vtext) return (Vtext) s;
		for (Vsprite c = s.m_child; c != null; c = c.m_sibling)
			if (c instanceof Vtext) return (Vtext) c;
		return null;
	}

	// Show an item selected or not: the text in its own colour, a picture label dimmed when not.
	void mark(Vsprite s, boolean on)
	{
		if (m_square != 0) return;
		Vtext t = text(s);
		if (t != null) t.setTextColor(on ? COLORSELECTED : Vtext.m_textColorDefault);
		else if (s.m_child != null)
		{
			Vsprite label = s.m_child;
			while (label.m_sibling != null)
				label = label.m_sibling;
			label.setAlpha(on ? 32768 : ALPHAOFF);
		}
	}
}
