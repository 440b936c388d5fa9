/*
 * Checks the top-score table, the saved preferences and how the game follows the activity's pause,
 * resume, resize and close, all driven through a Rig. Each test starts at the main menu that
 * mainMenu waits for. play() adds New Game and Start Game and waits until the play menu is linked.
 * prefs replaces r and g with a second Rig that reads back what the first one saved.
 */
package golf;

import static android.view.KeyEvent.*;
import static golf.GolfPlay.field;
import static golf.GolfPlay.text;
import static golf.MenuJobsTest.*;
import static org.junit.Assert.*;

import com.telbevex.par3golf.Rig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import v.Vsprite;

/** Top scores, preferences and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobsTest
{
  Rig r = new Rig();
  Golf g = mainMenu(r);
  boolean closed;

  @After
  public void close()
  {
    if (!closed) r.close();
  }

  /** From the first main menu: New Game, Start Game, and wait for play. */
  void play()
  {
    keys(r, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
    r.waitFor("play", () -> g.m_state == Golf.STATESWINGWAIT && g.m_menu.isLinked());
  }

  /** Waits until the aim tracer keeps still: the loop no longer idles in play (keyPerspective). */
  void still(String p_what)
  {
    // The condition itself sleeps 300 ms, so it holds only when m_aimdist stayed the same over
    // that span; waitFor retries it until its timeout.
    r.waitFor(p_what, () -> {
      int a = g.m_aimdist;
      r.sleep(300);
      return a == g.m_aimdist;
    });
  }

  static Thread thread(Rig r)
  {
    try {
      // The view's private m_thread, read by reflection so the test can watch it end.
      java.lang.reflect.Field f = r.view().getClass().getDeclaredField("m_thread");
      f.setAccessible(true);
      return (Thread) f.get(r.view());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void topScores()
  {
    play();
    for (int s : new int[] {9, 3, 7, 2, 8, 6, 5}) {
      g.m_score = s;
      g.topInsert();
    }
    // the round is over: the scorecard waits for a key
    g.m_score = 4;
    // Setting STATE_SCORE directly puts the game at the scorecard without playing a round; still()
    // lets the loop settle before the key is sent.
    g.m_state = Golf.STATE_SCORE;
    still("scorecard");
    r.key(KEYCODE_5);
    Vsprite[] t = new Vsprite[1];
    r.waitFor("top scores", () -> {
      for (Vsprite s = g.m_child; s != null; s = s.m_sibling)
        if (s.m_child != null && "Top Scores".equals(text(s.m_child))) t[0] = s;
      return t[0] != null;
    });
    List<String> rows = new ArrayList<>();
    // The table's first child is its title; the rows follow it.
    for (Vsprite s = t[0].m_child.m_sibling; s != null; s = s.m_sibling) rows.add(text(s));
    List<String> want = new ArrayList<>();
    // With 4 inserted from the scorecard, the rows read 2 to 8 and the 9 is no longer listed.
    for (int s = 2; s <= 8; s++) want.add(s + "\t--\tTropic Greens");
    assertEquals(want, rows);
    // the new entry shows in its own colour
    Vsprite mine = t[0].m_child.m_sibling.m_sibling.m_sibling;
    // mine is the third row, the one for score 4.
    assertEquals(0xffffff00, field(mine, "m_textColor"));
    for (int i = 0; i < Golf.TOPN; i++)
      assertEquals(i + 2, g.prefRead(Golf.PREFS_TOP + 4 * i));
    r.key(KEYCODE_5);
    r.waitFor("table closes", () -> !t[0].isLinked());
  }

  @Test
  public void prefs()
  {
    keys(r, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
    r.waitFor("sound off", () -> g.m_soundOff);
    keys(r, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
    r.waitFor("new game menu", () -> sel(menu(g)) == 'S');
    keys(r, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
    r.waitFor("female, Chip", () -> g.m_golferPic == 70 && g.m_opponent == 2);
    keys(r, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
    r.waitFor("play", () -> g.m_state == Golf.STATESWINGWAIT && menu(g) == null);
    r.close();

    // A fresh activity must read back the sound, golfer and opponent saved by the first one.
    r = new Rig();
    g = mainMenu(r);
    assertTrue(g.m_soundOff);
    assertEquals("Sound: Off", text(item(g.m_menum, 'S')));
    assertEquals(70, g.m_golferPic);
    assertEquals(2, g.m_opponent);
  }

  @Test
  public void lifecycle()
  {
    play();
    r.m_controller.pause();
    assertTrue(g.m_pause);
    still("paused: the loop holds");
    // Sent while paused, the key must not change state until resume.
    r.key(KEYCODE_9);
    r.sleep(400);
    assertEquals("paused: keys wait", Golf.STATESWINGWAIT, g.m_state);
    r.m_controller.resume();
    r.waitFor("resumed: the key acts", () -> g.m_state == Golf.STATE_MAIN_MENU);
    r.key(KEYCODE_9);
    r.waitFor("play", () -> g.m_state == Golf.STATESWINGWAIT && g.m_menu.isLinked());

    // Laying the view out at 470 by 320 must resize the game, the terrain, the play menu and the
    // pixel buffer.
    r.view().layout(0, 0, 470, 320);
    r.waitFor("new size", () -> g.m_width == 470 && g.m_height == 320 && g.m_terrain.m_width == 470
        && g.m_terrain.m_height == 320 && g.m_menu.isLinked() && g.m_menu.m_width == 470);
    assertEquals(470 * 320, g.m_rgb.length);

    // Taken before close so the test can check that the loop thread ends once the activity is
    // destroyed.
    Thread loop = thread(r);
    r.close();
    closed = true;
    assertFalse(g.isRunning());
    r.waitFor("loop ends", () -> !loop.isAlive());
  }
}
