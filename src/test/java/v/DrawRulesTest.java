/*
 * Checks the sprite tree and drawing rules: insertion by z, screen rects and picking under a
 * scaled parent, the depth test held in each pixel's top byte, alpha blending, partial redraws,
 * change detection in the terrain, and a nearly flat polygon edge.
 */
package v;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: drawing order, screen rects, the depth test and blending, and redrawing what changed. */
public class DrawRulesTest
{
  static Vsprite at(int z)
  {
    Vsprite s = new Vsprite();
    s.setZ(z);
    return s;
  }

  /**
   * Each child adds its m_sz, with "?" where its parent link does not point back.
   */
  static String order(Vsprite p)
  {
    String o = "";
    for (Vsprite s = p.m_child; s != null; s = s.m_sibling)
      o += s.m_sz + (s.m_parent == p ? " " : "? ");
    return o;
  }

  /**
   * add places a sprite before lower z and after equal z; addTail appends whatever its z. Adding
   * the tail again moves it to just after back, the other z 9.
   */
  @Test
  public void addByZAndAddTail()
  {
    Vsprite p = new Vsprite(), back = at(9), tail = at(9);
    p.add(at(5));
    p.add(at(5));
    p.addTail(at(0));
    p.add(back);
    p.add(at(5));
    p.add(at(7));
    p.addTail(tail);
    assertEquals("9 7 5 5 5 0 9 ", order(p));
    p.add(tail);
    assertEquals("9 9 7 5 5 5 0 ", order(p));
    assertSame(tail, back.m_sibling);
  }

  /**
   * Scale 65536 doubles: child x 5..15 under a parent at 10 gives 10 + 2 * 5 = 20 to 10 + 2 * 15 =
   * 40. The right and bottom edges are exclusive for pick, and its third argument widens the test
   * by that many pixels.
   */
  @Test
  public void rectAndPickUnderScaledParent()
  {
    Viewport vp = new Viewport();
    vp.setWidthHeight(100, 100);
    Vsprite parent = new Vsprite(), child = new Vsprite(5, 5, 10, 10, 0xff00ff00);
    parent.setXyi(10, 10);
    parent.setScale(65536);
    parent.addTail(child);
    vp.addTail(parent);
    vp.render();
    assertArrayEquals(new int[] {20, 20, 40, 40, 65536},
        new int[] {child.m_sx0, child.m_sy0, child.m_sx1, child.m_sy1, child.m_sscale});
    assertTrue(child.pick(20, 39) && child.pick(39, 20) && child.pick(41, 18, 2));
    assertFalse(child.pick(40, 30) || child.pick(30, 19) || child.pick(42, 30, 2));
    assertEquals(0xff00, vp.m_rgb[39 * 100 + 39] & 0xffffff);
    assertEquals(0, vp.m_rgb[40 * 100 + 40] & 0xffffff);
  }

  /**
   * Each pixel's top byte holds depth: a picture at 0x80 is hidden by ground at 0x10 and covers
   * sky at 0xff. When every pixel is hidden the call returns non-zero; with one drawn, it returns
   * 0.
   */
  @Test
  public void depthTestAndAlpha()
  {
    Vilib lib = new Vilib(null, "", 0);
    lib.m_pics = new Vimage[] {new Vimage(new int[] {-1, -1}, 2, 1), new Vimage(new int[] {0x80ffffff}, 1, 1)};
    // Ground nearer than z (depth 0x10) on the left, sky (0xff) on the right.
    int[] rgb = {0x10000000, 0xff000000};
    assertEquals(0, lib.drawPicture(0, rgb, 2, 1, 0, 0, 2, 1, 0, 0, 32768, 0x80, 32768));
    assertEquals(0x10000000, rgb[0]);
    assertEquals(0xffffff, rgb[1] & 0xffffff);
    rgb[1] = 0x10000000;
    assertNotEquals(0, lib.drawPicture(0, rgb, 2, 1, 0, 0, 2, 1, 0, 0, 32768, 0x80, 32768));
    assertEquals(0x10000000, rgb[1]);
    // Half of white over black, by the call's alpha and by the picture's own.
    rgb[0] = 0xff000000;
    // 16384 is half of the full 32768, so white over black gives about 0x80 in each channel, as
    // does the picture's own 0x80 alpha.
    lib.drawPicture(0, rgb, 2, 1, 0, 0, 1, 1, 0, 0, 32768, 0, 16384);
    lib.drawPicture(1, rgb, 2, 1, 1, 0, 2, 1, 32768, 0, 32768, 0, 32768);
    for (int c : rgb)
      for (int s = 0; s < 24; s += 8)
        assertEquals(Integer.toHexString(c), 0x80, c >> s & 0xff, 3);
  }

  /**
   * Moving the sprite redraws its old and new places from the background, but leaves the changed
   * far pixel alone; a render with nothing changed writes no pixel.
   */
  @Test
  public void renderRedrawsOnlyWhatChanged()
  {
    Viewport vp = new Viewport();
    vp.setWidthHeight(40, 40);
    vp.setColor(0xff000080);
    Vsprite s = new Vsprite(2, 2, 4, 4, 0xffff0000);
    vp.addTail(s);
    vp.render();
    int[] rgb = vp.m_rgb;
    assertEquals(0xff0000, rgb[3 * 40 + 3] & 0xffffff);
    assertEquals(0x80, rgb[30 * 40 + 30] & 0xffffff);
    rgb[35 * 40 + 35] = 0x123456;
    s.setXyi(10, 2);
    vp.render();
    assertEquals("old place cleared", 0x80, rgb[3 * 40 + 3] & 0xffffff);
    assertEquals("new place drawn", 0xff0000, rgb[3 * 40 + 11] & 0xffffff);
    assertEquals("far pixel untouched", 0x123456, rgb[35 * 40 + 35]);
    rgb[3 * 40 + 12] = 0x123456;
    vp.render();
    assertEquals("nothing changed, nothing drawn", 0x123456, rgb[3 * 40 + 12]);
  }

  /**
   * The terrain moves 4096 along x and back 4096 along z, so a check on the summed change would
   * see none, yet it must still redraw; the sprite's equal and opposite move must still give a new
   * m_sz.
   */
  @Test
  public void terrainRedrawsWhenOneAxisGainsWhatAnotherLoses()
  {
    Vterrain t = new Vterrain(8, 8, true);
    Vsprite s = new Vsprite();
    t.addTail(s);
    t.setWxyz(1 << 22, 0, 1 << 23);
    s.setWxyz(1 << 22, 0, 1 << 22);
    t.renderChangeDetect(0, 0, 32768);
    t.m_render = false;
    t.setWxyz((1 << 22) + 4096, 0, (1 << 23) - 4096);
    t.renderChangeDetect(0, 0, 32768);
    assertTrue("the ground is drawn again", t.m_render);
    int z = s.m_sz;
    s.setWxyz((1 << 22) + 65536, 0, (1 << 22) - 65536);
    t.renderChangeDetect(0, 0, 32768);
    assertNotEquals("the sprite is placed again", z, s.m_sz);
  }

  /**
   * Coordinates carry 15 fraction bits, so 16384 samples the middle of row 0. Red fills from the
   * nearly flat edge to the edge at 500, so x 100 lies outside it and x 450 inside.
   */
  @Test
  public void nearlyLevelEdgeKeepsItsDirection()
  {
    Vpolyn p = new Vpolyn();
    p.init(512, 4, 64, 4);
    p.addColor(0xff0000);
    // Red from an edge that runs 390 pixels right within row 0, to a vertical edge at 500.
    p.line(10 << 15, 0, 400 << 15, 1 << 15, 1, 0);
    p.line(500 << 15, 0, 500 << 15, 1 << 15, 0, 1);
    p.finish();
    assertEquals(0, p.getRgb(100 << 15, 16384));
    assertEquals(0xff0000, p.getRgb(450 << 15, 16384));
  }
}
