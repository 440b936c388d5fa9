package v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telbevex.par3golf.Rig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vpanel's icons lie in its cells along the bottom of the screen. */
@RunWith(RobolectricTestRunner.class)
public class VpanelTest
{
  @Test
  public void iconsLieInCellsAlongTheBottom()
  {
    Rig rig = new Rig();
    try
    {
      Viewport screen = new Viewport();
      screen.setWidthHeight(320, 470);
      // White, so any darkening shows as a low byte below 0xff.
      screen.setColor(0xffffffff);
      Vpanel panel = new Vpanel(new Vilib(rig.view(), "golf", 0));
      // Same size as the screen, so the panel's bar ends at the screen's bottom row.
      panel.setWidthHeight(320, 470);
      panel.addIcon(24, '1');
      panel.addIcon(25, '7');
      screen.add(panel);
      screen.render();
      int i = 0;
      for (Vsprite icon = panel.m_child; icon != null; icon = icon.m_sibling, i++)
      {
        // Centred in its cell: TILEW wide, side by side, in the TILEH high bar at the bottom.
        assertEquals(i * Vpanel.TILEW + Vpanel.TILEW / 2, icon.m_sx0 + icon.m_sx1 >> 1);
        // The + binds tighter than >>, so this halves the sum of the edges.
        assertEquals(470 - Vpanel.TILEH / 2, icon.m_sy0 + icon.m_sy1 >> 1);
      }
      assertEquals(2, i);
      // The see-through bar darkens the bottom rows beyond the icons, and nothing above it.
      assertTrue((screen.m_rgb[469 * 320 + 300] & 0xff) < 0xff);
      assertEquals(0xff, screen.m_rgb[440 * 320 + 300] & 0xff);
    }
    finally
    {
      // Closed in finally so the rig is released even when an assertion fails.
      rig.close();
    }
  }
}
