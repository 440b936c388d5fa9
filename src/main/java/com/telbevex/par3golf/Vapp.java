/*
 * Hosts the game in a full-screen activity: it builds one Vviews for "golf.Golf", passes key
 * events and pause, resume and destroy to it, and records TV hardware in static fields on V. On
 * Fire TV it sets V.m_atv directly; otherwise it checks for Google TV on a background thread, so
 * V.m_gtv may be set after onCreate returns.
 */
package com.telbevex.par3golf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import v.V;

public class Vapp extends Activity {

  final static boolean ADMOB = false;
  Vviews m_view;

  public void onCreate( Bundle p_bundle )
  {
    super.onCreate( p_bundle );
    // Window features must be requested before setContentView adds content.
    requestWindowFeature( Window.FEATURE_NO_TITLE );
    getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

    // Amazon Fire TV devices report a model starting with "AFT"
    boolean l_atv = false;
    if( Build.MODEL.startsWith( "AFT" ) && Build.MANUFACTURER.equals( "Amazon" ) ) {
      l_atv = true;
    }
    
    m_view = new Vviews( this, "golf.Golf" );
    setContentView( m_view );

    if( l_atv ) {
      V.m_atv = true;
    }
    else
    if( Integer.parseInt( Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR ) {
      try {
        final PackageManager packageManager = this.getPackageManager();

        // Any failure while starting the lookup is swallowed, leaving V.m_gtv unchanged.
        new Thread( new Runnable() {
          public void run()
          {
            V.m_gtv = packageManager.hasSystemFeature( "com.google.android.tv" );
          }
        } ).start();
      } catch( Throwable e ) {
      }
    }

    // Volume keys then adjust music volume rather than ringer volume.
    this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
  }

  protected void onDestroy()
  { super.onDestroy();
    m_view .stop();
  }

  public boolean onKeyDown( int p_code, KeyEvent p_event )
  { return m_view .onKeyDown( p_code, p_event );
  }

  public boolean onKeyUp( int p_code, KeyEvent p_event )
  { return m_view .onKeyUp( p_code, p_event );
  }

  protected void  onPause(){ super.onPause(); m_view.pause(true); }
  protected void onResume(){ super.onResume(); m_view.pause(false); }
}
