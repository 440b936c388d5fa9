/*
 * Plays hole 1 alone through GolfPlay: each test calls start, sends keys, taps or drags, and waits
 * on fields of the Golf object it shares. The tests show that aiming turns the view only past a
 * threshold, that keys raise and lower the camera and pick a club, and that two presses of 5 make
 * a shot whose flight and roll are sampled on every check. They also drive the overhead map,
 * change the wind and read its push on the ball, and hide, show and drag the touch controls.
 * Headings are masked to 15 bits and speeds carry 15 fraction bits.
 */
package golf;

import static android.view.KeyEvent.*;
import static golf.GolfPlay.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import v.Vector;

/** A shot, the overhead map, wind and touch controls: one game alone on hole 1. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest
{
  GolfPlay p = new GolfPlay();
  Golf g = p.g;

  @After
  public void close() { p.rig.close(); }

  /**
   * Waits for the exact aim after each key, so every step of 128 is checked on its own.
   */
  void aimKey(int code, int want)
  {
    p.key(code);
    p.waitFor("aim " + want, () -> g.m_aim == want);
  }

  @Test
  public void shotAimsLiftsPicksClubAndStopsNearerThePin()
  {
    p.start(true);
    int a0 = g.m_aim, h0 = g.m_terrain.getHeading(), tx = g.m_ball.m_wx, tz = g.m_ball.m_wz;
    // Eight steps of 128 (1024 in all) leave the view heading unchanged; the ninth, at 1152, turns
    // the heading to the aim, masked to 15 bits.
    for (int i = 1; i <= 8; i++) aimKey(KEYCODE_6, a0 + 128 * i);
    assertEquals("view holds within AIMTHRESH", h0, g.m_terrain.getHeading());
    aimKey(KEYCODE_6, a0 + 128 * 9);
    p.waitFor("view turns past AIMTHRESH", () -> g.m_terrain.getHeading() == (a0 + 1152 & 0x7fff));
    p.idle();
    // Steps back down to the starting aim before testing the camera height.
    for (int i = 8; i >= 0; i--) aimKey(KEYCODE_4, a0 + 128 * i);
    p.idle();
    int y0 = g.m_terrain.m_wy;
    // Key 2 raises the camera by exactly UPDOWN and key 8 lowers it by the same amount.
    p.key(KEYCODE_2);
    p.waitFor("camera up", () -> g.m_terrain.m_wy == y0 + Golf.UPDOWN);
    p.key(KEYCODE_8);
    p.waitFor("camera down", () -> g.m_terrain.m_wy == y0);

    // The starting club must differ from index 8, or picking the 9 iron would show nothing.
    assertNotEquals(8, g.m_club);
    p.club(KEYCODE_9);
    assertEquals("9 iron", 8, g.m_club);
    p.idle();
    // The first 5 starts the force meter; once it is past two thirds of FORCEHEIGHT, the second 5
    // hits the ball.
    p.key(KEYCODE_5);
    p.waitFor("meter fills", () -> g.m_state == Golf.STATE_FORCE_SET && g.m_forceSprite.m_height > Golf.FORCEHEIGHT * 2 / 3);
    p.key(KEYCODE_5);
    // Until the ball has risen 10 feet, seen[0] keeps the greatest height above ground; after
    // that, the first sample under a foot records where it landed.
    int[] seen = new int[3]; // highest above ground, where it came down
    p.waitFor("ball at rest", () -> {
      Vector b = g.m_ballp.m_position;
      int h = b.m_y - g.m_contour.getHeight(b.m_x, b.m_z);
      // Samples taken before the stroke counts 1 are ignored, so the tee position is never
      // recorded as a landing.
      if (g.m_strokes != 1) return false;
      if (seen[0] < 10 * Golf.FEET) seen[0] = Math.max(seen[0], h);
      else if (seen[1] == 0 && h < Golf.FEET)
      {
        seen[1] = b.m_x;
        seen[2] = b.m_z;
      }
      return g.m_state == Golf.STATESWINGWAIT;
    });
    assertTrue("flew", seen[0] >= 10 * Golf.FEET);
    // The ball must have rolled more than 3 feet from where it first came down.
    assertTrue("rolled", seen[1] != 0 && dist(g.m_ball, seen[1], seen[2]) > 3 * Golf.FEET);
    int fx = g.m_flag.m_wx, fz = g.m_flag.m_wz;
    // The ball must end at least 40 yards nearer the flag than the tee was.
    assertTrue("nearer the pin", dist(g.m_ball, fx, fz) < Math.hypot(tx - fx, tz - fz) - 40 * Golf.YARDS);
    // The camera stands m_camdist from the ball, within a 2 percent tolerance.
    assertEquals("camera behind the ball", g.m_camdist, dist(g.m_terrain, g.m_ball.m_wx, g.m_ball.m_wz), g.m_camdist / 50);
    assertEquals(g.m_ball.m_wx, g.m_golfer.m_wx);
    assertEquals("Stroke 2", text(g.m_overlayStroke));
  }

  @Test
  public void overheadMapScrollsZoomsReturnsAndFollowsTheBall()
  {
    p.start(true);
    p.key(KEYCODE_7);
    p.waitFor("overhead", () -> g.m_state == Golf.STATEOVERHEAD && g.m_overhead.isLinked() && g.m_menuo.isLinked());
    int x0 = g.m_overhead.getX(), y0 = g.m_overhead.getY(), s0 = g.m_overhead.getScale();
    // Scrolling right lowers the map's X offset, and scrolling up raises its Y.
    p.key(KEYCODE_6);
    p.waitFor("scroll right", () -> g.m_overhead.getX() < x0);
    int x1 = g.m_overhead.getX();
    p.key(KEYCODE_DPAD_LEFT);
    p.waitFor("scroll left", () -> g.m_overhead.getX() > x1);
    p.key(KEYCODE_2);
    p.waitFor("scroll up", () -> g.m_overhead.getY() > y0);
    int y1 = g.m_overhead.getY();
    p.key(KEYCODE_8);
    p.waitFor("scroll down", () -> g.m_overhead.getY() < y1);
    // Key 1 zooms in and key 3 zooms out; key 9 returns to the 3D view.
    p.key(KEYCODE_1);
    p.waitFor("zoom in", () -> g.m_overhead.getScale() > s0);
    p.key(KEYCODE_3);
    p.waitFor("zoom out", () -> g.m_overhead.getScale() < s0);
    p.key(KEYCODE_9);
    p.waitFor("back", () -> g.m_state == Golf.STATESWINGWAIT && g.m_terrain.isLinked() && !g.m_overhead.isLinked());

    // aim just inside AIMTHRESH, with the crosswind: the ball leaves the still view sideways
    p.idle();
    int a0 = g.m_aim;
    // The sign of the wind's sine relative to the view heading picks the side, so the aim turns
    // 1024 toward it.
    boolean right = Golf.fsin(g.m_windAngle - g.m_terrain.getHeading()) >= 0;
    for (int i = 1; i <= 8; i++) aimKey(right ? KEYCODE_6 : KEYCODE_4, a0 + (right ? 128 : -128) * i);
    p.shoot(0.8);
    // While the ball moves, the game shows the overhead map, then returns to the 3D view once the
    // ball stops.
    p.waitFor("overhead follows the ball", () -> g.m_state == Golf.STATEOVERHEADBALLMOVE);
    assertTrue(g.m_overhead.isLinked());
    p.waitFor("view again", () -> g.m_state == Golf.STATESWINGWAIT && g.m_terrain.isLinked() && !g.m_overhead.isLinked());
  }

  @Test
  public void windDriftsShowsAndPushesTheBall()
  {
    p.start(true);
    int m0 = g.m_windMph, a0 = g.m_windAngle;
    // Both the speed and the angle must have drifted before the overlay is checked.
    p.waitFor("wind drifts", () -> g.m_windMph != m0 && g.m_windAngle != a0);
    // The speed is rounded to whole mph (+16384 >> 15) and the target chosen to differ: a wind of
    // 6.4 mph rounds to 6 and gives 3. The angle is turned a quarter (0x4000), masked to 15 bits.
    int mph = ((g.m_windMph + 16384 >> 15) == 6 ? 3 : 6) << 15, angle = g.m_windAngle + 0x4000 & 0x7fff;
    p.waitFor("overlay and arrow follow", () -> {
      // Both the current and the second value are overwritten whenever drift moves them a quarter
      // mph or 512 away, and the wait rechecks until the overlay catches up.
      if (Math.abs(g.m_windMph - mph) > 8192) g.m_windMph = g.m_windMph2 = mph;
      if (Math.abs(g.m_windAngle - angle) > 512) g.m_windAngle = g.m_windAngle2 = angle;
      return text(g.m_overlayWind).equals("Wind " + (mph >> 15))
          && g.m_windArrow.m_rotate == (g.m_windAngle + g.m_terrain.getHeading() & 0x7c00);
    });
    // m_textw is read by reflection; the arrow must start at or right of where the number's text
    // ends.
    int digitEnd = g.m_overlayWind.m_sx0 + (Integer) field(g.m_overlayWind, "m_textw");
    assertTrue("arrow beside the number, not on it", g.m_windArrow.m_sx0 >= digitEnd);
    p.shoot(0);
    p.waitFor("hit", () -> g.m_strokes == 1 && g.m_state != Golf.STATESWINGWAIT);
    // At the hit, the ball's wind vector is fmul(m_windMph, MPH * 12), with x along the sine and z
    // along the minus cosine of the wind angle, and y 0.
    int w = Golf.fmul(g.m_windMph, Golf.MPH * 12);
    assertNotEquals(0, w);
    assertEquals(Golf.fmul(w, Golf.fsin(g.m_windAngle)), g.m_ballp.m_wind.m_x);
    assertEquals(0, g.m_ballp.m_wind.m_y);
    assertEquals(-Golf.fmul(w, Golf.fcos(g.m_windAngle)), g.m_ballp.m_wind.m_z);
  }

  @Test
  public void touchButtonsHideShowAndDrag()
  {
    p.start(true);
    // The on-screen 5 button starts the swing like the key, and Back puts it off.
    p.tap(button(g.m_menu, '5'));
    p.waitFor("swing button sets force", () -> g.m_state == Golf.STATE_FORCE_SET);
    p.key(KEYCODE_BACK);
    p.waitFor("swing put off", () -> g.m_state == Golf.STATESWINGWAIT && g.m_menu.isLinked());
    p.idle();
    p.tap(button(g.m_menu, '7'));
    p.waitFor("above", () -> g.m_state == Golf.STATEOVERHEAD && g.m_menuo.isLinked());
    int s0 = g.m_overhead.getScale();
    p.tap(button(g.m_menuo, '1'));
    p.waitFor("in", () -> g.m_overhead.getScale() > s0);
    p.tap(button(g.m_menuo, '3'));
    p.waitFor("out", () -> g.m_overhead.getScale() < s0);
    p.tap(button(g.m_menuo, '9'));
    p.waitFor("menu button returns", () -> g.m_state == Golf.STATESWINGWAIT && g.m_terrain.isLinked() && g.m_menu.isLinked());

    p.idle();
    // Tapping the overlay hides the menu to one child, one m_square wide; tapping the menu brings
    // back all six.
    p.tap(g.m_overlay);
    p.waitFor("menu hides", () -> g.m_menuHide && !g.m_overlay.isLinked() && children(g.m_menu) == 1
        && g.m_menu.m_sx1 - g.m_menu.m_sx0 == g.m_menu.m_square);
    p.tap(g.m_menu);
    p.waitFor("menu back", () -> !g.m_menuHide && g.m_overlay.isLinked() && children(g.m_menu) == 6);

    int a0 = g.m_aim, y0 = g.m_terrain.m_wy;
    // A 20 pixel drag left turns the aim by 1280, 64 per pixel, and the view heading follows.
    p.drag(-20, 0, () -> g.m_aim == a0 + 1280 && g.m_terrain.getHeading() == (a0 + 1280 & 0x7fff));
    // A 30 pixel drag down raises the camera by half of UPDOWN per pixel.
    p.drag(0, 30, () -> g.m_terrain.m_wy == y0 + 30 * (Golf.UPDOWN / 2));
  }
}
