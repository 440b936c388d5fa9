package golf;

import static android.view.KeyEvent.*;
import static golf.Golf.*;
import static golf.GolfPlay.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Putting, hazards, holing out and the opponent: hole 1 of the first course. */
@RunWith(RobolectricTestRunner.class)
public class HoleJobsTest
{
  GolfPlay p = new GolfPlay();
  Golf g = p.g;

  @After
  public void close() { p.rig.close(); }

  /** A tiny putt from the flag's own point. */
  void putAtTheFlag()
  {
    p.place(g.m_flag.m_wx, g.m_flag.m_wy, g.m_flag.m_wz);
    p.club(KEYCODE_STAR);
    assertEquals(CLUBPUTTER, g.m_club);
    p.shoot(0);
  }

  @Test
  public void nearTheGreenThePutterAndFeet()
  {
    p.start(true);
    int fx = g.m_flag.m_wx, fz = g.m_flag.m_wz, x = 0, z = 0;
    double d = dist(g.m_ball, fx, fz), ux = (fx - g.m_ball.m_wx) / d, uz = (fz - g.m_ball.m_wz) / d;
    for (int side = -1; side <= 1 && x == 0; side += 2)
    { // 10 feet beside the pin, so the chip passes by the cup, with green ahead
      int px = fx - (int) (side * uz * 10 * FEET), pz = fz + (int) (side * ux * 10 * FEET);
      if (g.m_contour.getTexture(px, pz) == 2 && g.m_contour.getTexture(px + (int) (ux * 30 * FEET), pz + (int) (uz * 30 * FEET)) == 2)
      {
        x = px;
        z = pz;
      }
    }
    assertNotEquals("green beside the pin", 0, x);
    p.club(KEYCODE_POUND); // a wedge chip stays on the green
    p.place(x, g.m_contour.getHeight(x, z), z);
    p.shoot(0);
    p.waitFor("next view", () -> g.m_state == STATESWINGWAIT && g.m_strokes == 1);
    assertEquals(CLUBPUTTER, g.m_club);
    assertEquals(g.m_golferPic + 17, g.m_golfer.m_libi);
    assertEquals("Feet " + fdist(g.m_ball.m_wx - fx, g.m_ball.m_wz - fz) / FEET, text(g.m_overlayYards));
  }

  @Test
  public void outOfBoundsAndWaterCostAStrokeAndTwelveEndTheHole()
  {
    p.start(true);
    int tx = g.m_ball.m_wx, tz = g.m_ball.m_wz, a0 = g.m_aim;
    p.drag(-250, 0, () -> g.m_aim == a0 + 16000); // turn round: the tee is near the map's edge
    p.shoot(0.7);
    p.waitFor("out of bounds", () -> g.m_state == STATE_OVERHEAD_MESSAGE);
    assertEquals(2, g.m_strokes);
    assertEquals("Out of bounds", text(g.m_message));
    assertTrue(g.m_overhead.isLinked());
    p.key(KEYCODE_5);
    p.waitFor("in play", () -> g.m_state == STATESWINGWAIT && g.m_message == null && g.m_terrain.isLinked());
    assertEquals(tx, g.m_ball.m_wx);
    assertEquals(tz, g.m_ball.m_wz);
    p.shoot(0);
    p.waitFor("stroke 3", () -> g.m_state == STATESWINGWAIT && g.m_strokes == 3);

    int wx = 0, wz = 0; // well inside the pond
    for (int x = 8; x < 504 && wx == 0; x += 2)
      for (int z = 8; z < 504 && wx == 0; z += 2)
      {
        boolean in = true;
        for (int d = 0; d < 9; d++) in &= g.m_contour.getTexture(x + (d % 3 - 1) * 8 << 15, z + (d / 3 - 1) * 8 << 15) == 3;
        if (in) { wx = x << 15; wz = z << 15; }
      }
    assertNotEquals("pond", 0, wx);
    p.place(wx, g.m_contour.getHeight(wx, wz), wz);
    for (int s = 5; s <= 13; s += 2)
    {
      p.club(KEYCODE_STAR);
      p.shoot(0);
      if (s == 13) break;
      p.waitFor("sinks", () -> g.m_state == STATE_OVERHEAD_SINK);
      int want = s;
      p.waitFor("back", () -> g.m_state == STATESWINGWAIT && g.m_strokes == want);
      assertEquals(wx, g.m_ball.m_wx);
      assertEquals(wz, g.m_ball.m_wz);
    }
    p.waitFor("twelve end the hole", () -> g.m_state == STATE_SCORE);
    assertEquals(12, g.m_strokes);
    assertEquals("Scorecard", text(g.m_scoreTitle));
    assertTrue(text(g.m_scoreStrokes).endsWith("\u000112"));
  }

  @Test
  public void holedBallShowsScorecardThenTheNextCourse()
  {
    p.start(true);
    putAtTheFlag();
    p.waitFor("scorecard", () -> g.m_state == STATE_SCORE && g.m_scoreCard.isLinked());
    assertEquals(1, g.m_strokes);
    assertEquals("Eagle!", text(g.m_scoreTitle));
    String[][] lines = {{"Hole 1", "-2"}, {"Strokes", "1"}, {"Round", "-2"}, {"Score", "1"}};
    String[] got = {text(g.m_scoreHole), text(g.m_scoreStrokes), text(g.m_scoreRound), text(g.m_scoreScore)};
    for (int i = 0; i < 4; i++)
      assertTrue(got[i], got[i].startsWith(lines[i][0]) && got[i].endsWith("\t\u0001" + lines[i][1]));
    p.rig.sleep(500); // the putt's last frames still take a key
    p.key(KEYCODE_5);
    p.waitFor("top scores", () -> !g.m_scoreCard.isLinked() && p.shows("Top Scores"));
    p.key(KEYCODE_5);
    p.waitFor("about", () -> g.m_copyright.isLinked() && !p.shows("Top Scores"));
    p.key(KEYCODE_5);
    p.waitFor("next course", () -> g.m_state == STATESWINGWAIT && !g.m_copyright.isLinked() && g.m_course == 1);
    p.idle(); // the hole is set up after its state
    assertEquals(0, g.m_hole);
    assertEquals("c2_h1_3", g.m_terrainName);
    assertEquals(0, g.m_strokes);
  }

  @Test
  public void lizPlaysTheFartherBallAndScoresBeside()
  {
    p.start(false);
    assertEquals(1, g.m_opponent);
    int tx = g.m_ball.m_wx, tz = g.m_ball.m_wz;
    p.shoot(0);
    p.waitFor("Liz's turn", () -> g.m_oturn);
    p.waitFor("Liz shot by herself", () -> !g.m_oturn && g.m_state == STATESWINGWAIT && g.m_ostrokes > 0);
    int fx = g.m_flag.m_wx, fz = g.m_flag.m_wz;
    assertTrue("her ball moved", g.m_oballx != tx || g.m_oballz != tz);
    assertTrue("mine is farther", dist(g.m_ball, fx, fz) > Math.hypot(g.m_oballx - fx, g.m_oballz - fz));
    assertEquals(1, g.m_strokes);

    p.idle();
    g.m_oballx = fx; // both balls to the cup
    g.m_obally = g.m_flag.m_wy;
    g.m_oballz = fz;
    int os = g.m_ostrokes + (g.m_odone ? 0 : 1); // she putts unless she holed out already
    putAtTheFlag();
    p.waitFor("both holed", () -> g.m_state == STATE_SCORE);
    assertEquals(os, g.m_ostrokes);
    assertEquals("Birdie!", text(g.m_scoreTitle));
    assertTrue(text(g.m_scoreStrokes).endsWith("\t\u00012\t\u0001" + g.m_ostrokes));
    assertEquals(2, text(g.m_scoreHole).split("\u0001", -1).length - 1);
  }

  @Test
  public void noOpponentChosenInHerTurnGivesTheBallBack()
  {
    p.start(false);
    p.shoot(0);
    p.waitFor("Liz's swing ends", () -> g.m_oturn && g.m_state == STATE_BALL_MOVE && g.m_golfer.m_libi == g.m_golferPic + 16);
    p.rig.sleep(500); // the swing's last frame still takes a key
    p.key(KEYCODE_5);
    p.waitFor("main menu", () -> g.m_menum.isLinked());
    MenuJobsTest.tap(p.rig, g.m_menum, 'N');
    v.Vmenu[] n = new v.Vmenu[1];
    p.waitFor("new game menu", () -> (n[0] = MenuJobsTest.menu(g)) != null);
    for (int o : new int[] {2, 0})
    {
      MenuJobsTest.tap(p.rig, n[0], 'O');
      p.waitFor("opponent " + o, () -> g.m_opponent == o);
    }
    MenuJobsTest.tap(p.rig, n[0], 'B');
    p.idle();
    assertFalse("the player's turn", g.m_oturn);
    assertEquals("the ball on hole 1's tee", m_holeCoords[g.m_course * HOLEN * HOLESKEW] << 15, g.m_ball.m_wx);
    assertEquals(m_holeCoords[g.m_course * HOLEN * HOLESKEW + 1] << 15, g.m_ball.m_wz);
    assertEquals(0, g.m_strokes);
    assertEquals(g.m_pbase, g.m_golferPic);
    p.shoot(0);
    p.waitFor("the player's shot", () -> g.m_state == STATESWINGWAIT && g.m_strokes == 1);
  }
}
