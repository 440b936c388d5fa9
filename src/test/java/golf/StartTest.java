package golf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telbevex.par3golf.Rig;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: Vapp shows the loading screen, then the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  Rig m_rig = new Rig();

  @After
  public void close()
  {
    m_rig.close();
  }

  @Test
  public void startReachesMainMenu()
  {
    Golf golf = (Golf) m_rig.game();
    m_rig.waitFor("main menu", () -> golf.m_menum != null && golf.m_menum.isLinked() && golf.m_terrain != null);
    assertTrue(golf.m_state == Golf.STATE_MAIN_MENU);
    assertNotNull(golf.m_wait);
    assertFalse(golf.m_wait.isLinked());
    int[] rgb = golf.m_rgb;
    int first = rgb[0] & 0xffffff;
    boolean varied = false;
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xffffff) != first) varied = true;
    assertTrue("frame not blank", varied);
  }
}
