package v;

/**
 * A screen with its own pixels, and the base of the game loop. The root viewport lays its tree
 * out, finds what changed, draws that into m_rgb and hands the frame to the display; a nested one
 * (Vterrain) is laid out through renderChangeDetect and copies its pixels when drawn.
 */
public class Viewport extends Vsprite
{
	// Room kept for an ad banner: none in this build.
	public static final int ADHEIGHT = 0;

	public Vdisplay m_display;
	public int[] m_rgb;
	// Milliseconds since the previous waitMs.
	public int m_tlast;
	// The last touch (queued with '\u0005') and the pixels dragged since the game cleared them.
	public volatile int m_mousex, m_mousey, m_dragx, m_dragy;
	public volatile boolean m_pause;
	public boolean m_soundOff;

	volatile boolean m_stopped;
	long m_tprev = System.currentTimeMillis();
	// Bottom colour of the background gradient, 0 for a plain m_color.
	int m_gradient;
	// The area to draw at the next render, empty when x0 >= x1.
	int m_dx0, m_dy0, m_dx1, m_dy1;

	char[] m_keys = new char[64];
	int m_keyr, m_keyw;

	@Override
	public void setWidthHeight(int w, int h)
	{
		super.setWidthHeight(w, h);
		m_rgb = allocInt(w * h);
		m_csum++;
		// What was marked for the old size is drawn again in full.
		m_dx0 = m_dy0 = 0;
		m_dx1 = w;
		m_dy1 = h;
	}

	public void init(Vdisplay display)
	{
		m_display = display;
	}

	/** The game loop; the game overrides it. */
	public void run()
	{
		while (isRunning())
			renderWait();
	}

	public boolean isRunning()
	{
		return !m_stopped;
	}

	public void stop()
	{
		m_stopped = true;
	}

	/** Queues a key for keyGet (from the UI thread). */
	public synchronized void keyPut(char c)
	{
		int w = m_keyw + 1 & m_keys.length - 1;
		if (w != m_keyr)
		{
			m_keys[m_keyw] = c;
			m_keyw = w;
		}
	}

	/** The next queued key, '\0' when none. */
	public synchronized char keyGet()
	{
		if (m_keyr == m_keyw)
			return '\0';
		char c = m_keys[m_keyr];
		m_keyr = m_keyr + 1 & m_keys.length - 1;
		return c;
	}

	/** Sleeps about ms (0 only restarts the clock); m_tlast = ms since the previous call. */
	public void waitMs(int ms)
	{
		if (ms > 0)
			try
			{
				Thread.sleep(ms);
			}
			catch (InterruptedException e)
			{
			}
		long t = System.currentTimeMillis();
		m_tlast = ms == 0 ? 0 : (int) (t - m_tprev);
		m_tprev = t;
	}

	public void setColorGradient(int color)
	{
		m_gradient = color;
	}

	public void addCenter(Vsprite s)
	{
		s.center(0, 0, m_width, m_height);
		addTail(s);
	}

	/** True when the sprite's screen rectangle meets the screen. */
	public boolean visible(Vsprite s)
	{
		return s.m_sx0 < s.m_sx1 && s.m_sy0 < s.m_sy1 && s.m_sx1 > 0 && s.m_sy1 > 0 && s.m_sx0 < m_width
				&& s.m_sy0 < m_height;
	}

	/** Adds a rectangle to the area the shown viewport draws at its next render. */
	public void redraw(int x0, int y0, int x1, int y1)
	{
		Viewport r = root();
		if (r != this)
		{
			if (r != null)
				r.redraw(x0, y0, x1, y1);
			return;
		}
		if (x0 < 0)
			x0 = 0;
		if (y0 < 0)
			y0 = 0;
		if (x1 > m_width)
			x1 = m_width;
		if (y1 > m_height)
			y1 = m_height;
		if (x0 >= x1 || y0 >= y1)
			return;
		if (m_dx0 >= m_dx1)
		{
			m_dx0 = x0;
			m_dy0 = y0;
			m_dx1 = x1;
			m_dy1 = y1;
			return;
		}
		if (x0 < m_dx0)
			m_dx0 = x0;
		if (y0 < m_dy0)
			m_dy0 = y0;
		if (x1 > m_dx1)
			m_dx1 = x1;
		if (y1 > m_dy1)
			m_dy1 = y1;
	}

	public void render()
	{
		if (m_rgb == null)
			return;
		detect();
		if (m_dx0 < m_dx1)
			paintRect(m_dx0, m_dy0, m_dx1, m_dy1);
		m_dx0 = m_dx1 = 0;
		if (m_display != null)
			m_display.show(m_rgb, m_width, m_height);
	}

	public void renderWait()
	{
		render();
		waitMs(32);
	}

	public void wipeLeftToRight()
	{
		wipe(true);
	}

	public void wipeTopToBottom()
	{
		wipe(false);
	}

	/** Draws the whole screen again in four strips, showing each. */
	private void wipe(boolean across)
	{
		if (m_rgb == null)
			return;
		detect();
		for (int i = 1; i <= 4; i++)
		{
			if (across)
				paintRect(m_width * (i - 1) >> 2, 0, m_width * i >> 2, m_height);
			else
				paintRect(0, m_height * (i - 1) >> 2, m_width, m_height * i >> 2);
			if (m_display != null)
				m_display.show(m_rgb, m_width, m_height);
		}
		m_dx0 = m_dx1 = 0;
	}

	/** Lays the tree out and marks what changed; the background changes with size and colours. */
	private void detect()
	{
		m_sscale = m_scale;
		m_sx0f = m_sy0f = m_sx0 = m_sy0 = 0;
		m_sx1 = m_width;
		m_sy1 = m_height;
		int sum = ((m_width * 31 + m_height) * 31 + m_color) * 31 + m_gradient;
		if (sum != m_csum)
		{
			m_csum = sum;
			redraw(0, 0, m_width, m_height);
		}
		detect(this);
	}

	private void detect(Vsprite p)
	{
		int ps = p.m_sscale;
		for (Vsprite s = p.m_child; s != null; s = s.m_sibling)
		{
			if (s instanceof Viewport)
			{
				// The values that make rescale put it at its ordinary place.
				int sc = fmul(ps, s.m_scale);
				if (sc < s.m_scalemin)
					sc = s.m_scalemin;
				int x = p.m_sx0f + fmul(s.m_sx, ps) + (int) ((long) s.m_width * sc >> 1);
				int y = p.m_sy0f + fmul(s.m_sy, ps) + (int) ((long) s.m_height * sc);
				((Viewport) s).renderChangeDetect(x, y, sc);
				continue;
			}
			int x0 = s.m_sx0, y0 = s.m_sy0, x1 = s.m_sx1, y1 = s.m_sy1;
			s.layout(p.m_sx0f, p.m_sy0f, ps);
			int sum = s.sum();
			if (sum != s.m_csum)
			{
				s.m_csum = sum;
				redraw(x0, y0, x1, y1);
				redraw(s.m_sx0, s.m_sy0, s.m_sx1, s.m_sy1);
			}
			detect(s);
		}
	}

	/** Background (m_color, or a gradient down to m_gradient), then the children, within the rect. */
	private void paintRect(int x0, int y0, int x1, int y1)
	{
		int[] rgb = m_rgb;
		int w = m_width;
		for (int y = y0; y < y1; y++)
		{
			int c = m_color;
			if (m_gradient != 0)
				c = bilurpRgb(c, m_gradient, (int) (((long) y << 15) / m_height));
			else if (c >>> 24 == 0)
				c = 0;
			c |= 0xff000000;
			for (int p = y * w + x0, e = p + x1 - x0; p < e; p++)
				rgb[p] = c;
		}
		for (Vsprite s = m_child; s != null; s = s.m_sibling)
			s.paint(rgb, w, m_height, x0, y0, x1, y1);
	}

	/** Places this nested viewport with rescale and marks it when it moved or changed. */
	void renderChangeDetect(int x, int y, int scale)
	{
		int x0 = m_sx0, y0 = m_sy0, x1 = m_sx1, y1 = m_sy1;
		rescale(x, y, scale);
		int sum = sum();
		if (sum != m_csum)
		{
			m_csum = sum;
			redraw(x0, y0, x1, y1);
			redraw(m_sx0, m_sy0, m_sx1, m_sy1);
		}
	}

	/** A nested viewport copies its pixels within the clip. */
	@Override
	void draw(int[] rgb, int stride, int height, int x0, int y0, int x1, int y1)
	{
		if (m_rgb == null || m_rgb == rgb)
			return;
		for (int y = y0; y < y1; y++)
			System.arraycopy(m_rgb, (y - m_sy0) * m_width + x0 - m_sx0, rgb, y * stride + x0, x1 - x0);
	}

	@Override
	public void destroy()
	{
		super.destroy();
		m_rgb = null;
	}
}
