package v;

import java.io.InputStream;

/**
 * What the engine and the game need from the platform: files, time, prefs, sound, and a place to
 * show frames.
 */
public interface Vdisplay
{
	/** The asset as a stream, a leading "/" allowed; null if there is none. */
	InputStream open(String name);

	/** Milliseconds. */
	int time();

	void exit();

	/**
	 * Returns without saying whether the page opened.
	 */
	void showUrl(String url);

	/** True when saved prefs were read into data. */
	boolean prefsRead(String name, byte[] data);

	/**
	 * Reports no failure; a lost write shows only as old or missing data at the next prefsRead.
	 */
	void prefsWrite(String name, byte[] data);

	/** The platform's PIN, "" where there is none. */
	String getPin();

	boolean isAudioSupported();

	/** Plays the sound id; false only when it can't be played. */
	boolean audio(String id);

	/** Shows a rendered frame of width x height pixels; top bytes hold depth, not alpha. */
	void show(int[] rgb, int width, int height);
}
