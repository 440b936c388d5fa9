/*
 * Checks the fixed point helpers from V that ball flight uses: a launch for each club rolled
 * across flat ground, fatan2 against fsin and fcos, and a cross product written into one of its
 * own inputs.
 */
package v;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3: the fixed point math a shot rests on. */
public class MathRulesTest extends V
{
  // Golf.m_clubRangeLoft without the putter: range, loft per club, longest first.
  static final int[] CLUBS = {15434610, 1456, 14428005, 1729, 13421400, 2002, 12414795, 2275, 11408190,
      2548, 10401585, 2821, 9394980, 3094, 8388375, 3367, 7381770, 3640, 4026420, 5461};

  @Test
  public void longerClubCarriesFartherShortOfItsRange()
  {
    // Flat terrain of one colour (20) with friction 9830 and restitution 2048, its heights made
    // once.
    VpolyTerrain flat = new VpolyTerrain();
    flat.init(512, 512, 16, 64);
    flat.finish();
    flat.setColor(0, 20);
    flat.setFrictionRestitution(0, 9830, 2048);
    flat.makeHeight();
    Vphob.setGravity(-736945);
    int z0 = 500 << 15, last = Integer.MAX_VALUE;
    for (int c = 0; c < CLUBS.length; c += 2) {
      int range = CLUBS[c], loft = CLUBS[c + 1];
      // As Golf.ballHit at full force, aimed along -z.
      int vz = fsqrtl(fmul(range, 29491) * (long) 736945 / fsin(loft << 1));
      Vphob ball = new Vphob();
      ball.setGround(flat);
      ball.setPosition(256 << 15, 20 << 12, z0);
      ball.setVelocity(0, fmul(fsin(loft), vz), -fmul(fcos(loft), vz));
      // Frames of 32 ms, each two slices of 512; at rest as Golf's ballMove: 20 frames moving < 3728.
      int carry = -1, d = 0, still = 0;
      for (int f = 0; f < 2000 && still < 20; f++) {
        for (int k = 0; k < 2; k++) {
          ball.step(512);
          // The carry is taken at the first ground contact and kept thereafter.
          if (ball.m_grounded && carry < 0) carry = z0 - ball.m_position.m_z;
        }
        int d2 = z0 - ball.m_position.m_z;
        // After landing, still counts frames in a row moving less than 3728 and resets on any
        // larger move; 20 counts as at rest.
        still = carry >= 0 && Math.abs(d2 - d) < 3728 ? still + 1 : 0;
        d = d2;
      }
      String club = "club " + c / 2;
      assertEquals(club + " at rest", 20, still);
      // Each club must carry over half its range and less than the longer club before it.
      assertTrue(club + " carries " + carry, carry > range / 2 && carry < last);
      assertTrue(club + " rests at " + d, d >= carry && d < range);
      // With no wind or sideways push, x must not move at all.
      assertEquals(club + " flies straight", 256 << 15, ball.m_position.m_x);
      last = carry;
    }
  }

  /**
   * Each angle must fall in 0..0x7fff. r scales the vector's length to 32768, so fsin and fcos of
   * the angle must equal y / r and x / r within 12, in every quadrant and on every axis.
   */
  @Test
  public void fatan2AgreesWithSinCos()
  {
    int[][] xy = {{3, 4}, {-3, 4}, {-3, -4}, {3, -4}, {0, 7}, {-7, 0}, {0, -7}, {7, 0},
        {1 << 24, -(1 << 23)}, {-(1 << 24), 1 << 24}, {-1000, -1}};
    for (int[] p : xy) {
      int a = fatan2(p[1], p[0]);
      double r = Math.hypot(p[0], p[1]) / 32768;
      String at = "fatan2(" + p[1] + ", " + p[0] + ") = " + a;
      assertTrue(at, a >= 0 && a <= 0x7fff);
      assertEquals(at, p[1] / r, fsin(a), 12);
      assertEquals(at, p[0] / r, fcos(a), 12);
    }
  }

  /**
   * crossProduct must give the same result when its output is its first or its second input; the
   * expected value comes from a copy, and all three components are non-zero.
   */
  @Test
  public void crossProductMayTakeItself()
  {
    Vector a = new Vector(), b = new Vector(), copy = new Vector(), want = new Vector();
    a.set(32768, -16384, 8192);
    b.set(-4096, 24576, 32768);
    copy.set(a);
    want.crossProduct(copy, b);
    a.crossProduct(a, b);
    b.crossProduct(copy, b);
    for (Vector v : new Vector[] {a, b})
      assertArrayEquals(new int[] {want.m_x, want.m_y, want.m_z}, new int[] {v.m_x, v.m_y, v.m_z});
    assertTrue(want.m_x != 0 && want.m_y != 0 && want.m_z != 0);
  }
}
