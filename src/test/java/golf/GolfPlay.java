package golf;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

import com.telbevex.par3golf.Rig;
import java.util.function.BooleanSupplier;
import v.Vmenu;
import v.Vsprite;
import v.Vtext;

/** Plays Golf through Rig as a player does; shared by the job tests. */
class GolfPlay
{
  final Rig rig = new Rig();
  /**
   * The viewport under test is the Golf game itself.
   */
  final Golf g = (Golf) rig.game();

  void key(int code) { rig.key(code); }

  void waitFor(String what, BooleanSupplier cond) { rig.waitFor(what, cond); }

  /** Main menu: New Game, Opponent Liz -> Chip -> None when alone, Start Game; then idle on the tee. */
  void start(boolean alone)
  {
    waitFor("main menu", () -> g.m_menum != null && g.m_menum.isLinked() && g.m_terrain != null);
    key(KEYCODE_DPAD_CENTER);
    waitFor("new game menu", () -> !g.m_menum.isLinked());
    if (alone)
    {
      // From Start Game, three downs reach Opponent. Two presses step Liz to Chip to None, and
      // three ups return to Start Game.
      for (int i = 0; i < 3; i++) key(KEYCODE_DPAD_DOWN);
      key(KEYCODE_DPAD_CENTER);
      key(KEYCODE_DPAD_CENTER);
      for (int i = 0; i < 3; i++) key(KEYCODE_DPAD_UP);
    }
    key(KEYCODE_DPAD_CENTER);
    idle();
  }

  /** Waits until the loop idles in STATESWINGWAIT with no key pending (the aim tracer moves twice). */
  void idle()
  {
    for (int i = 0; i < 2; i++)
    {
      int d = g.m_aimdist;
      // Waits for two changes, not one, so a change already under way at the call does not count.
      waitFor("idle", () -> g.m_state == Golf.STATESWINGWAIT && g.m_aimdist != d);
    }
  }

  /** Presses 5, lets the meter fill past frac (0: as little as it gives), releases with 5. */
  void shoot(double frac)
  {
    idle();
    key(KEYCODE_5);
    // frac is a share of 6553600, so 0.7 waits until the force passes 4587520.
    waitFor("meter", () -> g.m_state == Golf.STATE_FORCE_SET && g.m_force > frac * 6553600);
    key(KEYCODE_5);
    waitFor("swing", () -> g.m_state != Golf.STATE_FORCE_SET);
  }

  /** The club menu (1), then the club's key. */
  void club(int code)
  {
    idle();
    key(KEYCODE_1);
    waitFor("club menu", () -> g.m_menuc.isLinked());
    key(code);
    waitFor("club menu gone", () -> !g.m_menuc.isLinked());
  }

  /** Puts the ball at a world point while the loop idles. */
  void place(int x, int y, int z)
  {
    idle();
    g.m_ball.setWxyz(x, y, z);
  }

  /** Drags from an open spot of the view (no button, overlay or golfer) by dx, dy, waiting for cond. */
  void drag(int dx, int dy, BooleanSupplier cond)
  {
    idle();
    rig.touch(ACTION_DOWN, 160, 100);
    // The move is sent only once m_mousex reads 0.
    waitFor("touch taken", () -> g.m_mousex == 0);
    rig.touch(ACTION_MOVE, 160 + dx, 100 + dy);
    waitFor("drag", cond);
    rig.touch(ACTION_UP, 160 + dx, 100 + dy);
  }

  /**
   * Taps the centre of the last laid-out rectangle; + binds before >>.
   */
  void tap(Vsprite s) { rig.tap(s.m_sx0 + s.m_sx1 >> 1, s.m_sy0 + s.m_sy1 >> 1); }

  static Vsprite button(Vmenu menu, char id)
  {
    for (Vsprite s = menu.m_child; s != null; s = s.m_sibling)
      if (s.m_id == id) return s;
    throw new AssertionError("no button " + id);
  }

  static int children(Vsprite p)
  {
    int n = 0;
    for (Vsprite s = p.m_child; s != null; s = s.m_sibling) n++;
    return n;
  }

  static double dist(Vsprite a, int x, int z) { return Math.hypot(a.m_wx - x, a.m_wz - z); }

  /** What a Vtext (or the Vtext in a menu button) shows. */
  static String text(Vsprite s)
  {
    // Searches direct children only, and stops at the first Vtext.
    for (Vsprite c = s.m_child; !(s instanceof Vtext) && c != null; c = c.m_sibling)
      if (c instanceof Vtext) s = c;
    // Null when s neither is a Vtext nor has one as a child. Also null for text read from a file,
    // whose m_str is null.
    return s instanceof Vtext ? (String) field(s, "m_str") : null;
  }

  /** A Vtext field that package golf can't see. */
  static Object field(Vsprite s, String name)
  {
    try {
      // Looked up on Vtext, so s must be a Vtext.
      java.lang.reflect.Field f = Vtext.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(s);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** A text anywhere on screen reads s. */
  boolean shows(String s) { return shows(g, s); }

  static boolean shows(Vsprite p, String s)
  {
    for (Vsprite c = p.m_child; c != null; c = c.m_sibling)
      if (c instanceof Vtext && s.equals(text((Vtext) c)) || shows(c, s)) return true;
    return false;
  }
}
