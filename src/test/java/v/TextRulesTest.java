package v;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 5: menu keys and touches, item ids, tab stops and wrapped help text. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest
{
  // As Golf.init does before it makes menus and text.
  @Before
  public void font()
  {
    Vfont f = new Vfont();
    f.open(new Assets(), "f16.bin");
    Vtext.setFontDefault(f);
  }

  @Test
  public void menuKeys()
  {
    Vmenu m = new Vmenu();
    Vtext n = m.add("New Game"), o = m.add("Options"), p = m.add("# PW-60");
    assertEquals('N', n.getId());
    assertEquals('#', p.getId());
    Viewport vp = new Viewport();
    vp.setWidthHeight(300, 300);
    vp.addTail(m);
    vp.render();
    assertEquals('O', m.key('\u0005', o.m_sx0 + 2, o.m_sy0 + o.m_sy1 >> 1));
    assertSame(o, m.getSelected());
    assertEquals('\0', m.key('\u0005', 299, 299));
    assertEquals('\0', m.key('\u0004', 0, 0));
    assertEquals('#', m.key('\n', 0, 0));
    assertEquals('\0', m.key('\u0003', 0, 0));
    assertEquals('O', m.key(' ', 0, 0));
    assertEquals('O', m.key('\u0005', 0, 0));
    assertEquals('N', m.key('N', 0, 0));
    assertSame(n, m.getSelected());
    assertEquals('2', m.key('2', 0, 0));
    assertSame(n, m.getSelected());
  }

  @Test
  public void tabStopsAndHiddenMark()
  {
    Vfont f = Vtext.getFontDefault();
    int t = f.tab(0);
    assertTrue(f.stringWidth("Strokes") < t);
    assertEquals(t + f.stringWidth("+2"), f.stringWidth("Hole 1\t\u0001+2"));
    assertEquals(f.tab(1) + f.stringWidth("3"), f.stringWidth("\t+2\t\u00013"));
  }

  @Test
  public void helpWrapsToWidth()
  {
    Vtext h = new Vtext();
    h.setWidthHeight(120, 0);
    h.setFile(new Assets(), "help.txt");
    assertTrue(h.m_rows.length > 40);
    for (String r : h.m_rows)
      assertTrue(r, h.m_font.stringWidth(r) <= 120);
    assertEquals(120, h.m_width);
    assertEquals(h.m_rows.length * h.m_font.getHeight(), h.m_height);
  }
}
