/*
 * Opens assets and prefs through the view a Rig builds: a missing asset gives null, an unknown
 * picture is empty and draws nothing, and a pref is absent until written and reads back byte for
 * byte.
 */
package v;

import static org.junit.Assert.*;

import com.telbevex.par3golf.Rig;
import com.telbevex.par3golf.Vviews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: missing assets and prefs through the real view. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest
{
  @Test
  public void missingAssetsAndFirstPrefs() throws Exception
  {
    Rig rig = new Rig();
    try {
      Vviews d = rig.view();
      assertNull(d.open("none.png"));
      // The leading slash form opens an existing asset.
      d.open("/c1_h1_3").close();
      Vilib lib = new Vilib(d, "golf", 0);
      // Picture 300 gives an image of width and height 0, and drawing it returns 0.
      Vimage none = lib.getPicture(300);
      assertEquals(0, none.m_width | none.m_height);
      assertTrue(lib.getPicture(44).m_width > 0);
      assertFalse(lib.preload(44, 145));
      int[] rgb = new int[4];
      assertEquals(0, lib.drawPicture(300, rgb, 2, 2, 0, 0, 2, 2, 0, 0, 32768, 0, 32768));
      byte[] b = new byte[3];
      // The pref is absent at first; once written, all three bytes come back, the -1 included.
      assertFalse(d.prefsRead("rulestest", b));
      d.prefsWrite("rulestest", new byte[] {7, -1, 0});
      assertTrue(d.prefsRead("rulestest", b));
      assertArrayEquals(new byte[] {7, -1, 0}, b);
    } finally {
      rig.close();
    }
  }
}
