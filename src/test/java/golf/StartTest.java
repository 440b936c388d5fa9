/*
 * Starts the game through a Rig and waits until the main menu and terrain exist, then checks that
 * the loading text is gone and that the frame holds more than one colour.
 */
package golf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telbevex.par3golf.Rig;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vapp shows the loading screen, then the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  Rig m_rig = new Rig();

  @After
  public void close()
  {
    m_rig.close();
  }

  /**
   * Compares each pixel's RGB with the first, ignoring alpha: false for a frame of a single colour
   * or of fewer than two pixels.
   */
  static boolean drawn(int[] rgb)
  {
    for (int i = 1; i < rgb.length; i++)
      if (((rgb[i] ^ rgb[0]) & 0xffffff) != 0) return true;
    return false;
  }

  @Test
  public void startReachesMainMenu()
  {
    Golf golf = (Golf) m_rig.game();
    m_rig.waitFor("main menu", () -> golf.m_menum != null && golf.m_menum.isLinked() && golf.m_terrain != null);
    assertEquals(Golf.STATE_MAIN_MENU, golf.m_state);
    assertFalse("loading text gone", golf.m_wait.isLinked());
    m_rig.waitFor("frame drawn", () -> drawn(golf.m_rgb));
  }
}
