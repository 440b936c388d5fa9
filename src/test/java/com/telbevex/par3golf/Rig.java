/*
 * Drives the Vapp activity under Robolectric so tests can play as a user would. The constructor
 * builds and starts the activity, key and touch hand events straight to the activity and its view,
 * and waitFor polls a condition while running the main looper's queued work. Tests read game state
 * through game() and view() after waiting. close pauses, stops and destroys the activity, so it
 * comes last.
 */
package com.telbevex.par3golf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import v.Viewport;

/** Starts Vapp under Robolectric, sends keys and touches as a player does, and waits for the game. */
public class Rig
{
  public ActivityController<Vapp> m_controller;
  public Vapp m_app;

  public Rig()
  {
    // setup() takes the activity through create, start and resume, so m_view exists before any
    // test step.
    m_controller = Robolectric.buildActivity( Vapp.class ).setup();
    m_app = m_controller.get();
  }

  public Viewport game()
  {
    return m_app.m_view.m_viewport;
  }

  public Vviews view()
  {
    return m_app.m_view;
  }

  public void key( int p_code )
  {
    m_app.onKeyDown( p_code, new KeyEvent( KeyEvent.ACTION_DOWN, p_code ) );
    m_app.onKeyUp( p_code, new KeyEvent( KeyEvent.ACTION_UP, p_code ) );
  }

  public void touch( int p_action, int p_x, int p_y )
  {
    MotionEvent e = MotionEvent.obtain( 0, 0, p_action, p_x, p_y, 0 );
    m_app.m_view.onTouchEvent( e );
    e.recycle();
  }

  public void tap( int p_x, int p_y )
  {
    touch( MotionEvent.ACTION_DOWN, p_x, p_y );
    touch( MotionEvent.ACTION_UP, p_x, p_y );
  }

  /** Polls until the condition holds, failing after the timeout; runs the UI thread's posts meanwhile. */
  public void waitFor( String p_what, BooleanSupplier p_cond )
  {
    // Sixty seconds, so a stalled game fails the test instead of hanging it.
    long end = System.currentTimeMillis() + 60000;
    while( !p_cond.getAsBoolean() ) {
      if( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + p_what );
      shadowOf( Looper.getMainLooper() ).idle();
      try {
        Thread.sleep( 20 );
      } catch( InterruptedException e ) {
        throw new AssertionError( e );
      }
    }
    // One more idle after the condition holds runs work that its change posted.
    shadowOf( Looper.getMainLooper() ).idle();
  }

  public void sleep( int p_ms )
  {
    long end = System.currentTimeMillis() + p_ms;
    // Goes through waitFor rather than Thread.sleep so the main looper keeps running in the
    // meantime.
    waitFor( "time", () -> System.currentTimeMillis() >= end );
  }

  public void close()
  {
    m_controller.pause().stop().destroy();
  }
}
