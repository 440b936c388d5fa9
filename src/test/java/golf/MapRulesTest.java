package golf;

import static org.junit.Assert.*;

import org.junit.Test;
import v.Assets;
import v.VpolyTerrain;
import v.Vpolyn;
import v.Vswf;
import v.Vterrain;

/** Issue 7: SWF shapes become coloured maps; map colours give textures, friction and heights. */
public class MapRulesTest
{
  StringBuilder m_bits = new StringBuilder();

  void bits(int v, int n)
  {
    while (n-- > 0) m_bits.append(v >> n & 1);
  }

  void bytes(int... b)
  {
    while (m_bits.length() % 8 != 0) m_bits.append(0);
    for (int x : b) bits(x, 8);
  }

  void edge(int dx, int dy)
  {
    bits(0x38, 6); // straight edge, 10 bits
    bits(dy == 0 ? 0 : 1, 2); // only x, or only y
    bits(dy == 0 ? dx : dy, 10);
  }

  byte[] take()
  {
    bytes();
    byte[] b = new byte[m_bits.length() / 8];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(m_bits.substring(i * 8, i * 8 + 8), 2);
    m_bits.setLength(0);
    return b;
  }

  void rect()
  {
    bits(11, 5);
    bits(0, 11);
    bits(1000, 11);
    bits(0, 11);
    bits(1000, 11);
  }

  @Test
  public void swfSquare()
  {
    // DefineShape: id, bounds, one solid red fill, no line styles, 1 fill bit, 0 line bits.
    bytes(1, 0);
    rect();
    bytes(1, 0, 255, 0, 0, 0, 0x10);
    // Move to (250, 250) twips with fill1, then clockwise round a 500 twip square.
    bits(5, 6);
    bits(10, 5);
    bits(250, 10);
    bits(250, 10);
    bits(1, 1);
    edge(500, 0);
    edge(0, 500);
    edge(-500, 0);
    edge(0, -500);
    bits(0, 6);
    byte[] shape = take();
    bytes('F', 'W', 'S', 1, 0, 0, 0, 0);
    rect();
    bytes(0, 12, 1, 0, 2 << 6 | shape.length, 0);
    for (byte x : shape) bits(x, 8);
    bytes(0, 0);
    Assets d = new Assets();
    d.m_files.put("sq", take());
    Vpolyn p = new Vpolyn();
    // 1000 twips span 64 pixels: the square covers about 16..48.
    new Vswf().make(d, p, "sq", 64, 64, 256, 4, 0);
    assertEquals(0xff0000, p.getRgb(32 << 15, 32 << 15) & 0xffffff);
    assertEquals(0xff0000, p.getRgb(17 << 15, 45 << 15) & 0xffffff);
    assertEquals(0, p.getRgb(8 << 15, 32 << 15));
    assertEquals(0, p.getRgb(56 << 15, 32 << 15));
    assertEquals(0, p.getRgb(32 << 15, 56 << 15));
  }

  @Test
  public void mapColoursGiveGround() throws Exception
  {
    Golf g = new Golf();
    g.m_display = new Assets();
    g.m_terrain = new Vterrain(8, 8, false);
    g.terrainInit("c1_h1_3");
    VpolyTerrain c = g.m_contour;
    java.lang.reflect.Field f = VpolyTerrain.class.getDeclaredField("m_friction");
    f.setAccessible(true);
    int[] friction = (int[]) f.get(c);
    // Tee and first pin of course 1 (Golf.m_holeCoords), a corner; texture and friction per terrainInit.
    int[][] want = {{90, 446, 1, 9830}, {88, 178, 2, 9830}, {8, 8, 4, 19660}};
    for (int[] w : want) {
      int x = w[0] << 15, z = w[1] << 15, i = c.getXy(x, z);
      assertEquals("texture at " + w[0] + "," + w[1], w[2], c.getTexture(x, z));
      assertEquals("friction at " + w[0] + "," + w[1], w[3], friction[i]);
      assertTrue(c.m_color[i] > 0);
      assertEquals("height at " + w[0] + "," + w[1], c.m_color[i] << 12, c.getHeight(x, z), 3 << 12);
    }
  }
}
