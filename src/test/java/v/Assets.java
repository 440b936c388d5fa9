/*
 * Serves test files from m_files first, else reads the game's assets from disk; all other platform
 * calls are inert.
 */
package v;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/** A Vdisplay for engine tests: files put in m_files, else the game's assets. */
public class Assets implements Vdisplay
{
  public HashMap<String, byte[]> m_files = new HashMap<String, byte[]>();

  public InputStream open(String n)
  {
    // A leading slash is stripped, so "/c1_h1_3" and "c1_h1_3" name the same file.
    n = n.replaceFirst("^/", "");
    if (m_files.containsKey(n)) return new ByteArrayInputStream(m_files.get(n));
    try {
      // The path is relative to the working directory; a missing file gives null instead of an
      // exception.
      return new FileInputStream("src/main/assets/" + n);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Time stays 0, prefs are never found, and audio reports no support.
   */
  public int time() { return 0; }
  public void exit() {}
  public void showUrl(String u) {}
  public boolean prefsRead(String n, byte[] b) { return false; }
  public void prefsWrite(String n, byte[] b) {}
  public String getPin() { return ""; }
  public boolean isAudioSupported() { return false; }
  public boolean audio(String id) { return false; }
  public void show(int[] rgb, int w, int h) {}
}
