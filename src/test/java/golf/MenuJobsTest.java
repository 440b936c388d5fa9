/*
 * Drives the running game in Robolectric through a Rig: every test begins at the main menu, which
 * the field initialisers wait for, then sends keys and taps and waits until game fields and menu
 * sprites reach the values it expects. The static helpers walk a menu's child and sibling list to
 * find an item by its id, read the selected item's id as a char, find the extra menu shown above
 * the game's own four, and tap an item once it has been laid out. Each test ends with close, which
 * shuts the rig unless closed is set.
 */
package golf;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static golf.GolfPlay.field;
import static golf.GolfPlay.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.telbevex.par3golf.Rig;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import v.Vmenu;
import v.Vsprite;
import v.Vtext;

/** The main menu, help and a new game; the helpers serve LifecycleJobsTest too. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest
{
  Rig r = new Rig();
  /**
   * Field initialisers run for each test instance, so each test gets a fresh Rig and blocks until
   * the main menu is up before its body runs.
   */
  Golf g = mainMenu(r);
  boolean closed;

  @After
  public void close()
  {
    // A test that sets closed has shut the rig itself, so it is not closed a second time.
    if (!closed) r.close();
  }

  static Golf mainMenu(Rig r)
  {
    Golf g = (Golf) r.game();
    // The terrain must exist as well as the linked menu, so a test that comes back here from play
    // waits until the whole menu screen is ready again.
    r.waitFor("main menu", () -> g.m_state == Golf.STATE_MAIN_MENU && g.m_menum != null && g.m_menum.isLinked()
        && g.m_terrain != null);
    return g;
  }

  static void keys(Rig r, int... codes)
  {
    for (int c : codes) r.key(c);
  }

  static Vsprite item(Vmenu m, int id)
  {
    // A linear walk of the children; it gives null when no item has the id, as for Resume on the
    // first visit.
    for (Vsprite s = m.m_child; s != null; s = s.m_sibling)
      if (s.m_id == id) return s;
    return null;
  }

  static char sel(Vmenu m)
  {
    // Gives 0 for a null menu or no selection, so a waitFor condition can call it before the menu
    // exists.
    Vsprite s = m == null ? null : m.getSelected();
    return s == null ? 0 : (char) s.m_id;
  }

  /** The menu the game shows on top besides its own four. */
  static Vmenu menu(Golf g)
  {
    Vmenu found = null;
    // Keeps the last match in sibling order and gives null when none is linked; a new game and its
    // course list are each found this way.
    for (Vsprite s = g.m_child; s != null; s = s.m_sibling)
      if (s instanceof Vmenu && s != g.m_menum && s != g.m_menu && s != g.m_menuo && s != g.m_menuc) found = (Vmenu) s;
    return found;
  }

  static void tap(Rig r, Vmenu m, int id)
  {
    // The item must be linked and have a positive screen width (m_sx1 > m_sx0) before its
    // rectangle can be tapped, so this waits for a render that lays it out.
    r.waitFor("item " + (char) id, () -> m.isLinked() && item(m, id) != null && item(m, id).m_sx1 > item(m, id).m_sx0);
    Vsprite s = item(m, id);
    // Shift binds looser than +, so these are the midpoints of the item's screen rectangle, e.g.
    // m_sx0 20 and m_sx1 60 give 40.
    r.tap(s.m_sx0 + s.m_sx1 >> 1, s.m_sy0 + s.m_sy1 >> 1);
  }

  @Test
  public void mainMenu()
  {
    Vmenu m = g.m_menum;
    // New Game is selected when the menu first opens; one press down selects Sound.
    assertEquals('N', sel(m));
    assertNull("no Resume at the first visit", item(m, 'R'));
    r.key(KEYCODE_DPAD_DOWN);
    r.waitFor("down moves", () -> sel(m) == 'S');
    r.key(KEYCODE_DPAD_CENTER);
    r.waitFor("sound off", () -> g.m_soundOff && "Sound: Off".equals(text(item(m, 'S'))));
    // Bit 0 of the PREFS_FLAGS pref holds sound off, and it is written as soon as the item is
    // toggled.
    assertEquals("saved", 1, g.prefRead(Golf.PREFS_FLAGS) & 1);
    tap(r, m, 'S');
    r.waitFor("sound on by touch", () -> !g.m_soundOff && "Sound: On".equals(text(item(m, 'S'))));
    assertEquals(0, g.prefRead(Golf.PREFS_FLAGS) & 1);

    tap(r, m, 'A');
    r.waitFor("about", () -> g.m_copyright.isLinked());
    // The pause shows that About does not close on a timer, only on a key.
    r.sleep(300);
    assertTrue("about stays until a key", g.m_copyright.isLinked() && !m.isLinked());
    r.key(KEYCODE_5);
    r.waitFor("about closes", () -> !g.m_copyright.isLinked() && m.isLinked());

    tap(r, m, 'B');
    // A one-element array lets the waitFor lambda hand back the started Intent, since it cannot
    // assign a local.
    Intent[] in = new Intent[1];
    r.waitFor("store intent", () -> (in[0] = shadowOf(r.m_app).getNextStartedActivity()) != null);
    assertEquals(Intent.ACTION_VIEW, in[0].getAction());
    assertEquals(Golf.URL, in[0].getDataString());

    // tap waits until a Resume item exists, which the first visit lacked.
    tap(r, m, 'R');
    r.waitFor("resume returns to the hole", () -> g.m_state == Golf.STATESWINGWAIT && !m.isLinked());
    // Key 9 leaves the hole for the main menu, and mainMenu waits for that screen again.
    r.key(KEYCODE_9);
    mainMenu(r);
    // Back only moves the selection to Exit; the following centre press is what finishes the app.
    r.key(KEYCODE_BACK);
    r.waitFor("back selects Exit", () -> sel(m) == 'E');
    r.key(KEYCODE_DPAD_CENTER);
    r.waitFor("exit", () -> r.m_app.isFinishing() && !g.isRunning());
  }

  @Test
  public void help()
  {
    Vmenu m = g.m_menum;
    // From New Game, two presses down pass Sound and select Help.
    keys(r, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
    r.waitFor("Help selected", () -> sel(m) == 'H');
    r.key(KEYCODE_DPAD_CENTER);
    Vtext[] h = new Vtext[1];
    r.waitFor("help text", () -> {
      // The help text is found as the Vtext taller than the game screen.
      for (Vsprite s = g.m_child; s != null; s = s.m_sibling)
        if (s instanceof Vtext && s.m_height > g.m_height) h[0] = (Vtext) s;
      return h[0] != null && h[0].m_sx1 > 0;
    });
    Vtext t = h[0];
    assertFalse(m.isLinked());
    assertTrue(text(t) == null && t.m_color == Golf.MENUCOLORBG);
    assertTrue("in its box", t.m_sx0 > 0 && t.m_sx1 < g.m_width && t.m_sy0 == 0);
    // Keys 8 and down scroll the text up off the top, so m_sy0 goes negative; key 2 brings it back
    // to 0, and 5 closes it.
    r.key(KEYCODE_8);
    r.waitFor("scrolls down", () -> t.m_sy0 < 0);
    r.key(KEYCODE_2);
    r.waitFor("scrolls up", () -> t.m_sy0 == 0);
    r.key(KEYCODE_DPAD_DOWN);
    r.waitFor("scrolls down", () -> t.m_sy0 < 0);
    r.key(KEYCODE_5);
    r.waitFor("closes to the main menu", () -> !t.isLinked() && m.isLinked());
    assertEquals(Golf.STATE_MAIN_MENU, g.m_state);
  }

  @Test
  public void newGame()
  {
    // Centre on the initially selected New Game opens the new game menu with Start selected.
    r.key(KEYCODE_DPAD_CENTER);
    Vmenu[] n = new Vmenu[1];
    r.waitFor("new game menu", () -> sel(n[0] = menu(g)) == 'S');
    assertEquals("Player: Male", text(item(n[0], 'P')));
    assertEquals("Opponent: Liz", text(item(n[0], 'O')));
    r.key(KEYCODE_DPAD_UP);
    r.waitFor("Back selected", () -> sel(n[0]) == 'B');
    r.key(KEYCODE_DPAD_CENTER);
    mainMenu(r);
    assertFalse(n[0].isLinked());

    r.key(KEYCODE_DPAD_UP);
    r.waitFor("New Game selected", () -> sel(g.m_menum) == 'N');
    r.key(KEYCODE_DPAD_CENTER);
    Vmenu old = n[0];
    // The wait needs a Vmenu other than the one just closed and with a width, so a stale menu is
    // never taken as the new one.
    r.waitFor("new game menu", () -> (n[0] = menu(g)) != null && n[0] != old && n[0].m_sx1 > 0);
    Vmenu ng = n[0];
    // Down then centre opens the course list from the new game menu.
    keys(r, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
    r.waitFor("course list", () -> (n[0] = menu(g)) != ng && n[0] != null);
    Vmenu cl = n[0];
    String[] names = {"1 Tropic Greens", "2 Royal Dunes", "3 Shining Pines", "4 Desert Fronds", "5 Random Hole", "Back"};
    Vsprite s = cl.m_child;
    for (String name : names) {
      assertEquals(name, text(s));
      s = s.m_sibling;
    }
    assertNull(s);
    // Two presses down from the first course select the item with id '3'.
    keys(r, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
    r.waitFor("course 3 selected", () -> sel(cl) == '3');
    r.key(KEYCODE_DPAD_CENTER);
    // m_course counts from 0, so course 3 is 2; choosing a course returns to the still-linked new
    // game menu.
    r.waitFor("course 3 loaded", () -> g.m_course == 2 && "c3_h1_3".equals(g.m_terrainName) && ng.isLinked()
        && !cl.isLinked());

    keys(r, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
    // Each centre on the Player item swaps between the two golfer pictures, 70 and 45, and
    // relabels it.
    r.waitFor("female", () -> g.m_golferPic == 70 && "Player: Female".equals(text(item(ng, 'P'))));
    r.key(KEYCODE_DPAD_CENTER);
    r.waitFor("male", () -> g.m_golferPic == 45 && "Player: Male".equals(text(item(ng, 'P'))));
    r.key(KEYCODE_DPAD_DOWN);
    String[] opp = {"None", "Liz", "Chip"};
    // Each centre advances the opponent: from Liz (1) to Chip (2), None (0) and back to Liz (1).
    for (int o : new int[] {2, 0, 1}) {
      r.key(KEYCODE_DPAD_CENTER);
      r.waitFor("opponent " + o, () -> g.m_opponent == o && ("Opponent: " + opp[o]).equals(text(item(ng, 'O'))));
    }
    // Three presses up from the Opponent item select Start Game.
    keys(r, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP);
    r.waitFor("Start Game selected", () -> sel(ng) == 'S');
    r.key(KEYCODE_DPAD_CENTER);
    r.waitFor("play", () -> g.m_state == Golf.STATESWINGWAIT && !ng.isLinked() && g.m_menu.isLinked());
    assertEquals(0, g.m_hole);
    assertEquals(2, g.m_course);
    assertEquals("c3_h1_3", g.m_terrainName);
    assertEquals("Hole 1", text(g.m_overlayHole));
  }
}
