package com.telbevex.par3golf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import v.V;
import v.Vdisplay;
import v.Viewport;
import v.Vmenu;

/**
 * The view that starts the engine: it makes the viewport from its class name, runs its game loop
 * on a thread, shows its frames and hands it keys, touches, files, prefs and sounds.
 */
public class Vviews extends View implements Vdisplay, Runnable
{
  Viewport m_viewport;
  Thread m_thread;
  Bitmap m_bitmap;
  int[] m_frame;
  int m_fwidth, m_fheight;
  int m_lastx, m_lasty;
  SoundPool m_pool;
  HashMap<String, Integer> m_sounds = new HashMap<String, Integer>();

  public Vviews( Context p_context, String p_name )
  {
    super( p_context );
    try {
      m_viewport = (Viewport) Class.forName( p_name ).newInstance();
    } catch( Exception e ) {
      throw new RuntimeException( e );
    }
    m_pool = new SoundPool( 4, AudioManager.STREAM_MUSIC, 0 );
    // A sound plays as soon as its first load completes.
    m_pool.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener() {
      public void onLoadComplete( SoundPool p_pool, int p_id, int p_status )
      {
        if( p_status == 0 ) p_pool.play( p_id, 1, 1, 0, 0, 1 );
      }
    } );
  }

  protected void onSizeChanged( int p_w, int p_h, int p_ow, int p_oh )
  {
    synchronized( this ) {
      m_bitmap = Bitmap.createBitmap( p_w, p_h, Bitmap.Config.ARGB_8888 );
    }
    if( m_thread == null ) {
      Vmenu.m_mouse = !V.m_atv && !V.m_gtv;
      m_viewport.setWidthHeight( p_w, p_h );
      m_viewport.init( this );
      m_thread = new Thread( this );
      m_thread.start();
    }
    else m_viewport.setWidthHeight( p_w, p_h );
  }

  public void run()
  {
    m_viewport.run();
  }

  public synchronized void show( int[] p_rgb, int p_width, int p_height )
  {
    int n = p_width * p_height;
    if( m_frame == null || m_frame.length != n ) m_frame = new int[n];
    // The top bytes hold depth, so the frame is made opaque.
    for( int i = 0; i < n; i++ ) m_frame[i] = p_rgb[i] | 0xff000000;
    m_fwidth = p_width;
    m_fheight = p_height;
    postInvalidate();
  }

  protected synchronized void onDraw( Canvas p_canvas )
  {
    if( m_frame == null || m_bitmap == null ) return;
    int w = Math.min( m_fwidth, m_bitmap.getWidth() );
    int h = Math.min( m_fheight, m_bitmap.getHeight() );
    m_bitmap.setPixels( m_frame, 0, m_fwidth, 0, 0, w, h );
    p_canvas.drawBitmap( m_bitmap, 0, 0, null );
  }

  public boolean onKeyDown( int p_code, KeyEvent p_event )
  {
    char c = key( p_code );
    if( c == '\0' ) return false;
    m_viewport.keyPut( c );
    return true;
  }

  public boolean onKeyUp( int p_code, KeyEvent p_event )
  {
    return key( p_code ) != '\0';
  }

  static char key( int p_code )
  {
    if( p_code >= KeyEvent.KEYCODE_0 && p_code <= KeyEvent.KEYCODE_9 ) return (char) ('0' + p_code - KeyEvent.KEYCODE_0);
    switch( p_code ) {
      case KeyEvent.KEYCODE_DPAD_LEFT: return '\u0001';
      case KeyEvent.KEYCODE_DPAD_RIGHT: return '\u0002';
      case KeyEvent.KEYCODE_DPAD_UP: return '\u0003';
      case KeyEvent.KEYCODE_DPAD_DOWN: return '\u0004';
      case KeyEvent.KEYCODE_DPAD_CENTER: return '\u0005';
      case KeyEvent.KEYCODE_MENU: return '\u0006';
      case KeyEvent.KEYCODE_ENTER: return '\n';
      case KeyEvent.KEYCODE_BACK: return '\b';
      case KeyEvent.KEYCODE_DEL: return (char) 0x7f;
      case KeyEvent.KEYCODE_STAR: return '*';
      case KeyEvent.KEYCODE_POUND: return '#';
      case KeyEvent.KEYCODE_SPACE: return ' ';
    }
    return '\0';
  }

  public boolean onTouchEvent( MotionEvent p_event )
  {
    int x = (int) p_event.getX();
    int y = (int) p_event.getY();
    if( p_event.getAction() == MotionEvent.ACTION_DOWN ) {
      m_viewport.m_mousex = x;
      m_viewport.m_mousey = y;
      m_viewport.keyPut( '\u0005' );
    }
    else if( p_event.getAction() == MotionEvent.ACTION_MOVE ) {
      m_viewport.m_dragx += x - m_lastx;
      m_viewport.m_dragy += y - m_lasty;
    }
    m_lastx = x;
    m_lasty = y;
    return true;
  }

  public void pause( boolean p_pause )
  {
    m_viewport.m_pause = p_pause;
  }

  public void stop()
  {
    m_viewport.stop();
  }

  public InputStream open( String p_name )
  {
    if( p_name.startsWith( "/" ) ) p_name = p_name.substring( 1 );
    try {
      return getContext().getAssets().open( p_name );
    } catch( IOException e ) {
      return null;
    }
  }

  public int time()
  {
    return (int) System.currentTimeMillis();
  }

  public void exit()
  {
    m_viewport.stop();
    final Activity activity = (Activity) getContext();
    activity.runOnUiThread( new Runnable() {
      public void run()
      {
        activity.finish();
      }
    } );
  }

  public void showUrl( final String p_url )
  {
    final Activity activity = (Activity) getContext();
    activity.runOnUiThread( new Runnable() {
      public void run()
      {
        try {
          activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( p_url ) ) );
        } catch( ActivityNotFoundException e ) {
        }
      }
    } );
  }

  public boolean prefsRead( String p_name, byte[] p_data )
  {
    try {
      FileInputStream in = getContext().openFileInput( p_name );
      try {
        int n = 0;
        for( int r; n < p_data.length && (r = in.read( p_data, n, p_data.length - n )) > 0; n += r ) {
        }
      } finally {
        in.close();
      }
      return true;
    } catch( IOException e ) {
      return false;
    }
  }

  public void prefsWrite( String p_name, byte[] p_data )
  {
    try {
      FileOutputStream out = getContext().openFileOutput( p_name, Context.MODE_PRIVATE );
      try {
        out.write( p_data );
      } finally {
        out.close();
      }
    } catch( IOException e ) {
    }
  }

  public String getPin()
  {
    return "";
  }

  public boolean isAudioSupported()
  {
    return true;
  }

  public boolean audio( String p_id )
  {
    Integer id = m_sounds.get( p_id );
    if( id != null ) {
      m_pool.play( id.intValue(), 1, 1, 0, 0, 1 );
      return true;
    }
    try {
      AssetFileDescriptor fd = getContext().getAssets().openFd( p_id + ".wav" );
      m_sounds.put( p_id, Integer.valueOf( m_pool.load( fd, 1 ) ) );
      fd.close();
      return true;
    } catch( IOException e ) {
      return false;
    }
  }
}
