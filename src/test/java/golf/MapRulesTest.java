package golf;

import static org.junit.Assert.*;

import org.junit.Test;
import v.Assets;
import v.VpolyTerrain;
import v.Vpolyn;
import v.Vswf;
import v.Vterrain;
import v.Viewport;

/** Issue 7: SWF shapes become coloured maps; map colours give textures, friction and heights. */
public class MapRulesTest
{
  StringBuilder m_bits = new StringBuilder();

  /**
   * Appends the low n bits of v, most significant first, one '0' or '1' character per bit.
   */
  void bits(int v, int n)
  {
    while (n-- > 0) m_bits.append(v >> n & 1);
  }

  /**
   * Pads to a byte boundary first, because SWF records after a bit field start on a whole byte.
   */
  void bytes(int... b)
  {
    while (m_bits.length() % 8 != 0) m_bits.append(0);
    for (int x : b) bits(x, 8);
  }

  /**
   * Each delta is written as 10 signed bits, so a value must lie in -512..511; -500 fits.
   */
  void edge(int dx, int dy)
  {
    bits(0x38, 6); // straight edge, 10 bits
    bits(dy == 0 ? 0 : 1, 2); // only x, or only y
    bits(dy == 0 ? dx : dy, 10);
  }

  /**
   * Pads the last byte with zeros and empties the buffer, so the next record starts fresh.
   */
  byte[] take()
  {
    bytes();
    byte[] b = new byte[m_bits.length() / 8];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(m_bits.substring(i * 8, i * 8 + 8), 2);
    m_bits.setLength(0);
    return b;
  }

  /**
   * A 5-bit field size of 11, then xmin 0, xmax 1000, ymin 0, ymax 1000 twips; 11 signed bits
   * reach 1023.
   */
  void rect()
  {
    bits(11, 5);
    bits(0, 11);
    bits(1000, 11);
    bits(0, 11);
    bits(1000, 11);
  }

  /** An SWF, 1000 twips square, of one shape tag: its styles, then a 500 twip square in fill n from (x, y) down. */
  byte[] swf(int tag, int n, int x, int y, int... styles)
  {
    bytes(1, 0);
    rect();
    bytes(styles);
    bytes(0x20); // 2 fill bits, 0 line bits
    // Move to (x, y) twips with fill0, then anticlockwise round a 500 twip square.
    bits(3, 6);
    bits(10, 5);
    bits(x, 10);
    bits(y, 10);
    bits(n, 2);
    edge(0, 500);
    edge(500, 0);
    edge(0, -500);
    edge(-500, 0);
    bits(0, 6);
    byte[] shape = take();
    bytes('F', 'W', 'S', 1, 0, 0, 0, 0);
    rect();
    // Short tag header, with the tag code in the top 10 bits and the length in the low 6; the
    // shape must stay under 63 bytes, since 63 marks a long header.
    int w = tag << 6 | shape.length;
    // Frame rate 12.0 as 8.8 little endian, a frame count of 1, then the tag header low byte
    // first.
    bytes(0, 12, 1, 0, w & 255, w >> 8);
    for (byte b : shape) bits(b, 8);
    // An end tag closes the file.
    bytes(0, 0);
    return take();
  }

  @Test
  public void swfSquare()
  {
    // DefineShape: one solid red fill, no line styles.
    Assets d = new Assets();
    d.m_files.put("sq", swf(2, 1, 250, 250, 1, 0, 255, 0, 0, 0));
    Vpolyn p = new Vpolyn();
    // 1000 twips span 64 pixels: the square covers about 16..48.
    new Vswf().make(d, p, "sq", 64, 64, 256, 4, 0);
    // getRgb takes 17.15 fixed point, so 32 << 15 is pixel 32.
    assertEquals(0xff0000, p.getRgb(32 << 15, 32 << 15) & 0xffffff);
    assertEquals(0xff0000, p.getRgb(17 << 15, 45 << 15) & 0xffffff);
    assertEquals(0, p.getRgb(8 << 15, 32 << 15));
    assertEquals(0, p.getRgb(56 << 15, 32 << 15));
    assertEquals(0, p.getRgb(32 << 15, 56 << 15));
  }

  @Test
  public void swfShape3StylesWithAlphaBitmapsAndMoreColoursThanRoom()
  {
    // DefineShape3: a gradient of two RGBA colours, a bitmap, solid red and green (RGBA), one RGBA line style.
    Assets d = new Assets();
    d.m_files.put("sq3", swf(32, 3, 250, 250, 4, 0x10, 0, 2, 0, 0, 0, 255, 255, 255, 0, 0, 255, 128, 0x40, 1, 0, 0,
        0, 255, 0, 0, 255, 0, 0, 255, 0, 255, 1, 20, 0, 0, 0, 255, 255));
    Vpolyn p = new Vpolyn();
    // Room for the background and one colour: green finds none.
    new Vswf().make(d, p, "sq3", 64, 64, 256, 2, 0);
    assertEquals(0xff0000, p.getRgb(32 << 15, 32 << 15) & 0xffffff);
    assertEquals(0, p.getRgb(8 << 15, 32 << 15));
  }

  @Test
  public void swfSquareOffTheContourAndMadeAgainTaller()
  {
    // The square runs off the frame's left and ends in the contour's bottom row: about x -6..26, y 32..64.
    Assets d = new Assets();
    d.m_files.put("low", swf(2, 1, -100, 508, 1, 0, 255, 0, 0, 0));
    Vpolyn p = new Vpolyn();
    Vswf swf = new Vswf();
    swf.make(d, p, "low", 64, 48, 256, 4, 0); // the frame is taller than the contour
    assertEquals(0xff0000, p.getRgb(10 << 15, 47 << 15) & 0xffffff);
    assertEquals(0, p.getRgb(40 << 15, 47 << 15));
    // Made again at full height, the contour replaces the 48-row one; rows 47 and 63 are checked
    // in the contour and in the rendered frame.
    swf.make(d, p, "low", 64, 64, 256, 4, 0);
    Viewport v = new Viewport();
    v.setWidthHeight(64, 64);
    v.addTail(p);
    v.render();
    for (int y : new int[] {47, 63})
    {
      assertEquals(0xff0000, p.getRgb(10 << 15, y << 15) & 0xffffff);
      assertEquals(0xff0000, v.m_rgb[y * 64 + 10] & 0xffffff);
      assertEquals(0, p.getRgb(40 << 15, y << 15));
      assertEquals(0, v.m_rgb[y * 64 + 40] & 0xffffff);
    }
  }

  @Test
  public void mapColoursGiveGround() throws Exception
  {
    Golf g = new Golf();
    g.m_display = new Assets();
    g.m_terrain = new Vterrain(8, 8, false);
    g.terrainInit("c1_h1_3");
    VpolyTerrain c = g.m_contour;
    // m_friction is private, so it is read by reflection.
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
      // The height must lie within 3 << 12 of m_color scaled by 4096.
      assertEquals("height at " + w[0] + "," + w[1], c.m_color[i] << 12, c.getHeight(x, z), 3 << 12);
    }
  }
}
