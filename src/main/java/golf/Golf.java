package golf;

import v.V;
import v.Vdisplay;
import v.Vector;
import v.Vfont;
import v.Viewport;
import v.Vilib;
import v.Vmenu;
import v.Vphob;
import v.VpolyTerrain;
import v.Vpolyn;
import v.Vsprite;
import v.Vswf;
import v.Vterrain;
import v.Vtext;

public class Golf extends Viewport
{
  static final boolean CHEAT = false;
  static final boolean TREESHADOW = true;

  static final boolean OROBOT = false;

  static final String URL = "market://details?id=com.example.golf";

  static final int AIMTHRESH = 1024;
  static final int BALLMINSCALE = 16384;
  static final int BALLSCALEO = 4096;
  static final int CAMDIST = 671070;
  static final int CAMHEIGHT = 335535;
  static final int CLUBDRIVER = 0;
  static final int CLUBN = 11;
  static final int CLUBPUTTER = 10;
  static final int CLUBWEDGE = 9;
  static final int COURSEN = 4;
  static final int C_JUNGLE = 0;
  static final int C_OCEAN = 1;
  static final int C_MOUNTAIN = 2;
  static final int C_DESERT = 3;
  static final int FEET = 22369;
  static final int FLAGRAN = 6;
  static final int FORCEH4 = 58;
  static final int FORCEHEIGHT = FORCEH4 * 4; // 232
  static final int FORCEWIDTH = 40;
  static final int FTPERSEC = 22905;
  static final int GRAVITY = 736945;
  static final int HOLEN = 9;
  static final int HOLESKEW = 8;
  static final int INCHES = 1864;
  static final int MAGIC = 59;
  static final int MENUCOLORBG = 0x80008080;
  static final int MENUINSET = 2;
  static final int MPH = 33594;
  static final int POLYDIM = 512;
  static final int PREFS_HOLE = 0;
  static final int PREFS_SCORE = 2;
  static final int PREFS_COURSE = 10;
  static final int PREFS_FLAGS = 4;
  static final int PREFS_PIN = 6;
  static final int PREFS_KEY = 8;
  static final int PREFS_TOP = PREFS_KEY + 4;
  static final int PREFS_N = 40;
  static final int SCROLLAMT = 1048576;
  static final int SCROLLSHOW = 4194304;
  static final int SKYBOT = 0xff3399ff;
  static final int SKYTOP = 0xff005995;
  static final int STATEOVERHEAD = 4;
  static final int STATEOVERHEADBALLMOVE = 8;
  static final int STATESWINGWAIT = 6;
  static final int STATENEWSIZE = 1;
  static final int STATE_BALL_MOVE = 0;
  static final int STATE_NEWHOLE = 2;
  static final int STATE_OVERHEAD_SINK = STATEOVERHEAD + 1;
  static final int STATE_OVERHEAD_MESSAGE = 7;
  static final int STATE_MAIN_MENU = 9;
  static final int STATE_SCORE = 10;
  static final int STATE_FORCE_SET = 11;
  static final int STATE_SWING = 12;
  static final int STATE_PUTT = 13;
  static final int STATE_MOVE = 14;
  static final int SWINGFRAMES = 3;
  static final int TEXTCOLOR = -1;
  static final int TOPN = 7;
  static final int TRACERN = 8;
  static final int UPDOWN = FEET;
  static final int VELMIN = 932;
  static final int WINDBITS = 7;
  static final int WINDSTEP = 128;
  static final int WINDSZ = 32;
  static final int WORLDBITS = 9;
  static final int WORLDDIM = 512;
  static final int WS = 1;
  static final int YARDS = FEET * 3; // 67107
  static final int ZOOMSCALE = 49152;
  static final int ZOOMSCALEINV = 21845;

  // per club: range, loft
  final static int[] m_clubRangeLoft =
      {15434610, 1456, // 1 iron
          14428005, 1729, // 2 iron
          13421400, 2002, // 3 iron
          12414795, 2275, // 4 iron
          11408190, 2548, // 5 iron
          10401585, 2821, // 6 iron
          9394980, 3094, // 7 iron
          8388375, 3367, // 8 iron
          7381770, 3640, // 9 iron
          4026420, 5461, // wedge
          2236900, 0}; // putter

  final static String[] m_clubs =
      {"1 1i-230", "2 2i-215", "3 3i-200", "4 4i-185", "5 5i-170", "6 6i-155", "7 7i-140",
          "8 8i-125", "9 9i-110", "# PW-60", "* PT-100"};

  final static String[] m_courseName =
      {"1 Tropic Greens", "2 Royal Dunes", "3 Shining Pines", "4 Desert Fronds",
          "5 Random Hole"};

  final static String[] m_holeTerrain =
      {"h1_3", "h1_3", "h1_3", "h4_6", "h4_6", "h4_6", "h7_9", "h7_9", "h7_9", "h10_12",
          "h10_12", "h10_12", "h13_15", "h13_15", "h13_15", "h16_18", "h16_18", "h16_18"};

  final static byte[] m_par = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

  final static String[] m_opponentName = {"None", "Liz", "Chip"};

  // per course and hole: tee x,z then three pin positions x,z
  final static int[] m_holeCoords =
      {90, 446, 88, 178, 114, 162, 112, 182, 257, 151, 236, 292, 232, 315, 214, 304, 416, 423,
          396, 134, 407, 117, 424, 134, 95, 462, 115, 99, 115, 119, 90, 106, 231, 79, 258, 410, 235, 410, 232,
          410, 379, 461, 410, 132, 393, 109, 370, 122, 90, 408, 115, 192, 93, 181, 90, 204, 207, 116, 260, 326,
          239, 338, 258, 353, 393, 356, 322, 152, 346, 146, 350, 163, 88, 442, 112, 135, 91, 121, 91, 144, 225,
          167, 202, 346, 222, 357, 207, 366, 355, 448, 350, 127, 355, 90, 358, 59, 87, 449, 102, 105, 79, 94, 76,
          116, 223, 211, 262, 442, 237, 430, 236, 452, 395, 305, 403, 119, 413, 90, 395, 90, 113, 415, 108, 258,
          85, 253, 89, 268, 242, 160, 271, 380, 248, 374, 249, 390, 408, 433, 414, 168, 428, 154, 409, 140, 86,
          444, 100, 150, 92, 143, 103, 118, 226, 175, 211, 362, 205, 343, 253, 351, 353, 448, 345, 128, 355, 107,
          355, 81, 117, 362, 113, 131, 84, 122, 95, 103, 256, 176, 242, 283, 244, 256, 271, 274, 395, 460, 382,
          88, 401, 62, 412, 85, 161, 449, 159, 131, 160, 102, 150, 81, 287, 175, 296, 336, 256, 342, 263, 325,
          430, 444, 414, 148, 405, 122, 421, 122, 85, 444, 102, 152, 113, 125, 91, 146, 226, 168, 211, 362, 205,
          343, 253, 351, 353, 448, 345, 128, 355, 107, 355, 81, 143, 415, 150, 275, 151, 254, 107, 240, 254, 179,
          257, 352, 258, 407, 300, 411, 398, 320, 369, 212, 375, 196, 382, 169, 151, 321, 134, 184, 138, 159, 128,
          160, 270, 151, 266, 340, 264, 376, 290, 389, 386, 322, 370, 145, 372, 134, 372, 115};

  int m_aim;
  int m_aimdist;
  boolean m_applet;
  boolean m_bad;
  Vsprite m_ball;
  int m_ballDist;
  Vsprite m_ballShadow;
  int m_ballStopped;
  Vsprite m_ballTracer;
  Vphob m_ballp = new Vphob();
  Vector m_ballpLast = new Vector();
  Vsprite m_ballo;
  Vsprite m_balloShadow;
  int m_camdist;
  int m_camheight;
  int m_club;
  VpolyTerrain m_contour;
  Vsprite m_copyright;
  int m_course;
  boolean m_dragok;
  boolean m_eval = true;
  Vtext m_evalIn;
  Vsprite m_evalMenu;
  Vtext m_evalPin;
  Vsprite m_flag;
  Vsprite m_flago;
  int m_force;
  Vsprite m_forceControl;
  Vsprite m_forceSprite;
  Vsprite m_golfer;
  int m_golferPic = 45;
  int m_height2;
  int m_hole;
  int m_keyTries;
  Vsprite m_korea;
  Vilib m_lib;
  Vmenu m_menu;
  Vtext m_menuClub;
  boolean m_menuHide;
  Vmenu m_menuc;
  Vmenu m_menum;
  Vmenu m_menuo;
  Vtext m_message;
  boolean m_odone;
  int m_oforce;
  int m_oballx;
  int m_obally;
  int m_oballz;
  int m_opponent = 1;
  int m_oscore;
  int m_ostrokes;
  boolean m_oturn;
  Vsprite m_overhead;
  Vsprite m_overlay;
  Vtext m_overlayClub;
  Vtext m_overlayHole;
  Vtext m_overlayScore;
  Vtext m_overlayStroke;
  Vtext m_overlayWind;
  Vtext m_overlayYards;
  int m_ovx;
  int m_ovy;
  int m_pbally;
  int m_pballx;
  int m_pballz;
  int m_pbase = 45;
  boolean m_pdone;
  String m_pin;
  boolean m_preloadFail;
  byte[] m_prefs = new byte[PREFS_N];
  int m_pstrokes;
  int m_pscore;
  boolean m_random;
  boolean m_resume;
  int m_scalemin;
  int m_score;
  Vsprite m_scoreCard;
  StringBuffer m_sb = new StringBuffer();

  Vtext m_scoreHole;
  Vtext m_scoreRound;
  Vtext m_scoreScore;
  Vtext m_scoreStrokes;
  Vtext m_scoreTitle;
  Vtext m_soundMenu;
  int m_state;
  int m_statelast;
  int m_strokes;
  boolean m_sunk;
  Vswf m_swf = new Vswf();
  Vterrain m_terrain;
  String m_terrainName;
  Vsprite[] m_tracer = new Vsprite[TRACERN];
  int m_traceri;
  int m_ty0;
  Vector m_v = new Vector();
  Vtext m_wait;
  int m_width2;
  int m_windAngle;
  int m_windAngle2;
  Vpolyn m_windArrow;
  int m_windMph;
  int m_windMph2;
  Vswf m_windSwf;

  void aim(int da)
  {
    m_aim += da;
    m_aimdist = 0;
    int ds = (m_aim - m_terrain.getHeading()) & 0x7fff;
    if (ds > 0x4000) ds = 0x8000 - ds;
    if (ds > AIMTHRESH)
    {
      m_terrain.move(m_camdist);
      m_terrain.setHeading(m_aim);
      m_terrain.move(-m_camdist);
      wipeLeftToRight();
      flush();
    }
  }

  void ballHit()
  {
    int force = m_force >> 15;
    int vy = 0;

    m_state = STATE_BALL_MOVE;
    if (m_oturn) m_ballp.m_wind.set(0, 0, 0);
    else
    {
      int wind2 = fmul(m_windMph, MPH * 12);
      m_ballp.m_wind.set(fmul(wind2, fsin(m_windAngle)), 0, -fmul(wind2, fcos(m_windAngle)));
    }
    m_ballStopped = 0;

    m_strokes++;

    int pick = m_club << 1;
    int range = m_clubRangeLoft[pick];
    int loft = m_clubRangeLoft[pick + 1];
    range = (int) ((long) range * force / 200);
    int vz;
    if (loft == 0) vz = fsqrtl(range * 20);
    else
    {
      vz = fsqrtl(fmul(range, 29491) * (long) GRAVITY / fsin(loft << 1));
      vy = fmul(fsin(loft), vz);
      vz = fmul(fcos(loft), vz);
    }
    int sin0 = fsin(m_aim);
    int cos0 = fcos(m_aim);

    m_ballp.setPosition(m_ball.getWx(), m_ball.getWy(), m_ball.getWz());
    m_ballpLast.set(m_ballp.getPosition());
    m_ballp.setVelocity(fmul(sin0, vz), vy, fmul(-cos0, vz));
  }

  boolean ballMove()
  {
    flagWave();

    // move
    int sub = m_tlast;
    if (sub <= 0 || sub > 60) sub = 60;
    sub <<= 5;
    m_ballp.step(sub);
    int wx = m_ballp.m_position.m_x;
    int wy = m_ballp.m_position.m_y;
    int wz = m_ballp.m_position.m_z;
    if ((wx >> 24) != 0 || (wz >> 24) != 0)
    {
      sound("bad");
      m_strokes++;
      if (m_state == STATE_BALL_MOVE) overheadSwitch(STATEOVERHEAD);
      message("Out of bounds");
      m_ball.setWxyz(m_ballpLast.m_x, m_ballpLast.m_y, m_ballpLast.m_z);
      holeViewChange();
      m_state = STATE_OVERHEAD_MESSAGE;
      return true;
    }

    // trace
    int ground = m_contour.getHeight(wx, wz);
    Vsprite tracer = m_tracer[m_traceri];
    int trace = wy - ground; // height above ground
    if (trace > UPDOWN && m_club != CLUBWEDGE)
    {
      if (tracer == null)
      {
        tracer = new Vsprite();
        m_tracer[m_traceri] = tracer;
        tracer.setImage(m_lib, 44);
        tracer.setAlpha(16384);
        tracer.setScale(m_ball.getScale());
        tracer.m_scalemin = m_ball.m_scalemin >> 1;
      }
      tracer.setWxyz(m_ball.m_wx, m_ball.m_wy, m_ball.m_wz);
      if (!tracer.isLinked()) m_terrain.addTail(tracer);
    }
    else m_terrain.remove(tracer);
    if (++m_traceri == TRACERN) m_traceri = 0;

    // near the cup
    m_v.set(m_flag.getWx() - wx, m_flag.getWy() - wy, m_flag.getWz() - wz);
    int dist = m_v.magnitudeApprox();
    boolean ingoal = dist < FEET * 2 && (dist <= INCHES
        || distanceSquaredToLine(m_flag.m_wx, m_flag.m_wz, m_ball.m_wx, m_ball.m_wz, wx, wz) <= INCHES);

    m_ball.setWxyz(wx, wy, wz);
    m_ballShadow.setWxyz(wx, ground, wz);
    m_ballo.setXy(wx, wz);
    m_balloShadow.setXy(wx, (trace >> 1) + wz);

    if (ingoal)
    {
      if (m_ballp.m_velocity.magnitudeApprox() < 372800)
      {
        sound("incup");
        m_ballp.setVelocity(0, 0, 0);

        if (m_strokes <= m_par[m_hole] && (m_opponent == 0 || !m_oturn || !m_pdone || m_strokes <= m_pstrokes))
        {
          golfer(69);
          m_ball.off();
          m_ballShadow.off();
          render();
          m_terrain.add(m_ball);
          m_terrain.add(m_ballShadow);
          if (m_opponent != 0 && !m_oturn && !m_odone && !m_pdone) sound("music");
          waitMs(400);
        }
        if (m_oturn) m_odone = true;
        else m_pdone = true;
        if (m_opponent != 0 && (!m_odone || !m_pdone)) m_sunk = true;
        else
        {
          m_ball.off();
          m_ballShadow.off();
          m_ballTracer.off();
          m_ballo.off();
          m_balloShadow.off();
          render();
          waitMs(500);
          scoreCard();
        }
        return false;
      }
      // too fast to drop: deflect off the rim
      Vector v = m_ballp.m_velocity;
      v.m_y = 0;
      int speed = v.magnitudeApprox();
      speed -= speed >> 4;
      int ran = fran();
      v.set(fmul(ran, speed), 0, fmul(32768 - ran, speed));
    }
    int sp = dist - m_ballDist;
    if (sp > -3728 && sp < 3728)
    {
      m_ballStopped++;
      if (m_club == CLUBPUTTER && sp > 0 && dist > FEET && dist < FEET * 10) m_bad = true;
    }
    else
    {
      m_ballStopped = 0;
      m_ballDist = dist;
    }
    boolean stopped = m_ballStopped >= 20;

    Vector v = m_ballp.m_velocity;
    if (m_ballp.m_grounded && v.m_x == 0 && v.m_y == 0 && v.m_z == 0 || stopped)
    {
      int type = m_contour.getTexture(wx, wz);
      if (m_strokes >= 12)
      {
        sound("bad");
        if (m_oturn) m_odone = true;
        else m_pdone = true;
        if (m_opponent == 0) m_odone = true;
        if (m_odone && m_pdone) scoreCard();
        return false;
      }
      if (type == 3) // water
      {
        sound("water");
        m_strokes++;
        if (m_state == STATE_BALL_MOVE) overheadSwitch(STATE_OVERHEAD_SINK);
        m_ball.setWxyz(m_ballpLast.m_x, m_ballpLast.m_y, m_ballpLast.m_z);
        holeViewChange();
        m_balloShadow.setXyi(-1000, -1000);
        m_state = STATE_OVERHEAD_SINK;
        return true;
      }
    }
    return !stopped;
  }

  final void click()
  {
    if (Vmenu.m_mouse) sound("click");
  }

  void clubSelect(int wi)
  {
    if (wi < 0) wi = 0;
    else if (wi >= m_clubs.length) wi = m_clubs.length - 1;
    m_club = wi;
    m_overlayClub.setText(m_clubs[m_club].substring(2));
    if (m_club == CLUBPUTTER) m_golfer.setImage(m_golferPic + 17);
    else m_golfer.setImage(m_golferPic);
  }

  void clubSelectDistance(int dist)
  {
    int wx = m_ball.m_wx;
    int wz = m_ball.m_wz;
    int fx = m_flag.m_wx - wx >> 5; // a short way toward the pin
    int fz = m_flag.m_wz - wz >> 5;
    if (m_contour.getTexture(wx + fx, wz + fz) == 2) clubSelect(CLUBPUTTER); // on the green
    else if (dist < 4026420) clubSelect(CLUBWEDGE);
    else
    {
      for (int i = 0; i < CLUBWEDGE << 1; i += 2)
      {
        if (m_clubRangeLoft[i] < dist)
        {
          i >>= 1;
          if (i != 0) i--;
          clubSelect(i);
          return;
        }
      }
      clubSelect(8);
    }
  }

  static int distanceSquaredToLine(int sx, int sz, int ex, int ez, int px, int pz)
  {
    int dx = px - ex;
    int dz = pz - ez;
    int mag = fmul(dx, dx) + fmul(dz, dz);
    int mag2;

    if (mag == 0)
    {
      dx = sx - px;
      dz = sz - pz;
      mag = fmul(dx, dx);
      mag2 = fmul(dz, dz);
    }
    else
    {
      int inv = 1073741824 / mag;
      int u = fmul(fmul(sx - ex, dx) + fmul(sz - ez, dz), inv); // position along the segment
      if (u < 0 || u > 32768) return Integer.MAX_VALUE;
      int ix = ex + fmul(u, dx); // closest point on the segment
      int iz = ez + fmul(u, dz);
      dx = ix - sx;
      dz = iz - sz;
      mag = fmul(dx, dx);
      mag2 = fmul(dz, dz);
    }
    return mag + mag2;
  }

  void fadeIn(Vsprite sprite)
  {
    waitMs(0);
    for (int alpha = 2048; alpha < 32768 && isRunning(); alpha += m_tlast << 6)
    {
      sprite.setAlpha(alpha);
      render();
      waitMs(32);
    }
    sprite.setAlpha(32768);
  }

  void fadeOut(Vsprite sprite)
  {
    int alpha = sprite.getAlpha() - 2048;
    waitMs(0);
    for (; alpha > 0 && isRunning(); alpha -= m_tlast << 6)
    {
      sprite.setAlpha(alpha);
      render();
      waitMs(32);
    }
    sprite.setAlpha(0);
    render();
  }

  void flagWave()
  {
    Vsprite flag = m_flago;
    if (m_terrain.isLinked()) flag = m_flag;
    int pic = (m_display.time() >> 8) & 3;
    if (pic == 3) pic = 1;
    flag.setImage(34 + pic);
  }

  void flush()
  {
    if (m_oturn) return;
    while (keyGet() != '\0')
    {
    }
    m_mousex = m_mousey = m_dragx = m_dragy = 0;
  }

  void forceSet()
  {
    flagWave();
    char c = keyGet();
    if ((c == '\u0006' || c == '\b') && !m_oturn)
    {
      remove(m_forceControl);
      m_state = STATESWINGWAIT;
    }
    else
    {
      int dt = m_tlast;
      if (dt > 100) dt = 100;
      dt *= 2700;
      if (m_club != CLUBPUTTER && m_club != CLUBWEDGE) dt += dt >> 1;
      int force = m_force + dt;
      if (force > 6553600) force = 6553600;

      boolean fire;
      if (m_oturn) fire = force > m_oforce;
      else fire = keyFire(c);
      if (m_force != 0 && (m_force >= 6553600 || fire))
      {
        remove(m_forceControl);
        if (m_oturn)
        {
          m_force = m_oforce;
          fire = true;
        }

        m_bad = false;
        if (!fire)
        {
          // missed the release: pull the shot aside
          m_bad = true;
          sound("bad");
          int badr = franRange(910, 1365);
          int badf = fran() < 16384 ? -badr : badr;
          m_aim += badf;
        }
        else if (m_mousex != 0) click();
        if (m_club == CLUBPUTTER) m_state = STATE_PUTT;
        else m_state = STATE_SWING;
      }
      else
      {
        m_force = force;
        int h = force / 28248;
        m_forceSprite.setWidthHeight(FORCEWIDTH, h);
        m_forceSprite.setXyi(0, FORCEHEIGHT - h);
        m_forceSprite.setColor(0xffff8040);
      }
    }
  }

  void golferAnimate(int picfrom)
  {
    if (!isRunning()) return;
    if (m_state != STATE_BALL_MOVE && m_state != STATE_PUTT && m_state != STATE_SWING) return;
    if (m_sunk) return;
    m_golfer.setImage(picfrom);
    int wait = 96;
    if (m_ballp.m_velocity.magnitudeApprox() != 0)
    {
      for (int dt = 0; dt < 3 && (m_state != STATE_BALL_MOVE || ballMove()); dt++)
      {
        render();
        waitMs(32);
        wait -= m_tlast;
        if (wait < 0) break;
      }
    }
    else
    {
      render();
      waitMs(96);
    }
    keyGet();
    m_mousex = 0;
  }

  final void golfer(int pic)
  {
    m_golfer.setImage(m_golferPic + pic - 45);
  }

  void help()
  {
    m_dragy = 0;
    m_menum.off();
    Vtext text = new Vtext();
    text.setColor(MENUCOLORBG);
    int w = m_width - (m_width >> 2);
    if (w > 700) w = 700;
    text.setWidthHeight(w, 0);
    text.setFile(m_display, "help.txt");
    w += 64;
    text.setWidthHeight(w, text.getHeight());

    addCenter(text);
    int mx = (text.getX() >> 15) + w - 40;

    Vsprite b1 = new Vsprite();
    b1.setImage(m_lib, 33);
    b1.setXyi(mx, 20);
    add(b1);
    Vsprite b0 = new Vsprite();
    b0.setImage(m_lib, 29);
    b0.setXyi(mx, 100);
    Vsprite b2 = new Vsprite();
    b2.setImage(m_lib, 31);
    b2.setXyi(mx, m_height - 40);

    int xc = m_width - w << 14;
    text.setXy(xc, 0);
    int dy = Vtext.getFontDefault().getHeight();
    int yb = (m_height / dy - 1) * dy << 15; // one page
    int y = 0;
    while (isRunning())
    {
      if (screenResize())
      {
        remove(text);
        b1.off();
        b0.off();
        b2.off();
        help();
        return;
      }

      if (y < 0)
      {
        if (!b0.isLinked()) add(b0);
      }
      else b0.off();
      int bottom = (y >> 15) + text.getHeight();
      if (bottom > m_height)
      {
        if (!b2.isLinked()) add(b2);
      }
      else b2.off();

      render();
      waitMs(32);

      char c = keyGet();
      if (m_mousex != 0)
      {
        if (c == '\u0005')
        {
          boolean b = m_mousex > mx - 24 && m_mousex < mx + 32;
          if (b && b0.isLinked() && m_mousey >= b0.m_sy0 && m_mousey < b0.m_sy1 + 24) c = '\u0003';
          else if (b && b2.isLinked() && m_mousey >= b2.m_sy0 - 24 && m_mousey < b2.m_sy1 + 24) c = '\u0004';
          else if (!b || m_mousey < b1.m_sy0 - 6 || m_mousey >= b0.m_sy0) c = '\0';
        }
        m_mousex = 0;
        if (c != '\0') m_dragy = 0;
      }
      if (c == '2' || c == '\u0003')
      {
        if (y < 0)
        {
          y += yb;
          if (y > 0) y = 0;
        }
        text.setXy(xc, y);
      }
      else if (c == '8' || c == '\u0004')
      {
        if (bottom > m_height) y -= yb;
        int base = m_height - text.getHeight() << 15;
        if (y < base) y = base;
        text.setXy(xc, y);
      }
      else
      {
        if (m_dragy != 0)
        {
          y += m_dragy << 15;
          int base = m_height - text.getHeight() << 15;
          if (y > 0) y = 0;
          else if (y < base) y = base;
          text.setXy(xc, y);
          m_dragx = 0;
          m_dragy = 0;
        }
        else if (c != '\0') break;
      }
    }

    remove(text);
    b1.off();
    b0.off();
    b2.off();
  }

  final void holeInit()
  {
    holeInit0();
    wipeLeftToRight();
    if (!m_menuHide && !m_menu.isLinked())
    {
      if (m_menu.m_square == 0) m_menu.select('5');
      menuShow(m_menu);
    }
    flush();
  }

  final void holeInit0()
  {
    m_overlayHole.setNumber(m_hole + 1);
    if (m_overlayStroke != null)
    {
      m_overlayStroke.setText(sbinit("Stroke ").toString());
    }

    m_strokes = 0;
    m_ostrokes = 0;

    m_bad = false;
    m_state = STATESWINGWAIT;

    {
      if (m_terrain != null)
      {
        m_terrain.removeAll();
        remove(m_terrain);
      }
      if (m_overhead != null)
      {
        m_overhead.removeAll();
        remove(m_overhead);
      }
      {
        String terrainName = (m_course == 0 ? sbinit("c1_") : m_course == 1 ? sbinit("c2_")
            : m_course == 2 ? sbinit("c3_") : sbinit("c4_")).append(m_holeTerrain[m_hole]).toString();
        if (!terrainName.equals(m_terrainName)) terrainInit(terrainName);
        else m_overhead.add(m_contour);
      }
      add(m_terrain);
    }

    {
      int sk = (m_course * HOLEN + m_hole) * HOLESKEW;
      int xb = m_holeCoords[sk]; // tee
      int zb = m_holeCoords[sk + 1];
      int xz = franRange(0, 2) << 1; // one of three pin positions
      int xe = m_holeCoords[sk + 2 + xz];
      int ze = m_holeCoords[sk + 3 + xz];
      m_ballShadow = spriteTerrain(43, xb, zb, 5592, 16384);
      m_ballShadow.setAlpha(16384);
      m_ball = spriteTerrain(44, xb, zb, 5592, (int) (V.m_scaleInv * BALLMINSCALE));
      if (m_oturn)
      {
        m_oturn = false;
        m_golferPic = m_pbase;
        m_score = m_pscore;
      }
      if (m_opponent != 0)
      {
        m_oballx = m_ball.m_wx;
        m_obally = m_ball.m_wy;
        m_oballz = m_ball.m_wz;
        m_pballx = m_oballx;
        m_pbally = m_obally;
        m_pballz = m_oballz;
        m_oturn = false;
        m_golferPic = m_pbase;
        m_odone = m_pdone = false;
      }
      m_ballTracer = spriteTerrain(44, xb, zb, 5592, 1);
      m_ballTracer.setAlpha(24576);

      int perspectiveScale = (int) (V.m_scaleInv * BALLSCALEO);
      m_balloShadow = sprite2d(m_overhead, 43, xb, zb, 0, 16384);
      m_balloShadow.setScale(perspectiveScale);
      m_balloShadow.setAlpha(16384);
      m_ballo = sprite2d(m_overhead, 44, xb, zb, 0, 16384);
      m_ballo.setScale(perspectiveScale);

      m_flag = spriteTerrain(34, xe, ze, 156583, 2048);
      m_flag.m_shadow = true;
      m_flag.m_noSubPixel = true;
      m_flago = sprite2d(m_overhead, 34, xe, ze, 0, 1365);
      m_flago.m_noSubPixel = true;
      m_flago.setScale(1365);
      m_golfer = spriteTerrain(62, xb, zb, 134214, 1);
      m_golfer.m_shadow = true;
      holeViewChange(xe << 15, ze << 15);

      if (m_course == C_JUNGLE)
      {
        spriteTerrainRot(37, -9 * FEET, -5 * FEET, 10 * FEET, 1, true);
        spriteTerrainRot(38, 8 * FEET, -3 * FEET, 2 * FEET, 1, true);
      }
      else if (m_course == C_DESERT)
      {
        spriteTerrainRot(41, -8 * FEET, -3 * FEET, 15 * FEET, 1, true);
        spriteTerrainRot(42, 8 * FEET, -4 * FEET, 5 * FEET, 1, true);
      }
      else if (m_course == C_MOUNTAIN)
      {
        spriteTerrainRot(39, -9 * FEET, -7 * FEET, 12 * FEET, 1, true);
        spriteTerrainRot(39, 9 * FEET, -7 * FEET, 12 * FEET, 1, true);
      }
      else
      { // ocean
        spriteTerrainRot(40, -11 * FEET, -7 * FEET, 12 * FEET, 1, true);
        spriteTerrainRot(40, 9 * FEET, -7 * FEET, 12 * FEET, 1, true);
      }
    }
    m_wait.off();
  }

  void holeViewChange()
  {
    int flagx = m_flag.getWx();
    int flagz = m_flag.getWz();
    m_bad = false;
    tracerOff();
    if (m_opponent != 0)
    {
      // the player farther from the pin plays next
      playerSave();
      int odist = m_odone ? -1 : fdist(flagx - m_oballx, flagz - m_oballz);
      int pdist = m_pdone ? -1 : fdist(flagx - m_pballx, flagz - m_pballz);
      boolean otturn = odist > pdist;
      if (otturn != m_oturn)
      {
        m_oturn = !m_oturn;
        if (m_oturn)
        {
          m_ball.setWxyz(m_oballx, m_obally, m_oballz);
          m_ballShadow.setWxyz(m_oballx, m_obally, m_oballz);
          m_golferPic = m_opponent == 1 ? 120 : 95;
          m_score = m_oscore;
          m_strokes = m_ostrokes;
          menuOff(m_menu);
        }
        else
        {
          m_ball.setWxyz(m_pballx, m_pbally, m_pballz);
          m_ballShadow.setWxyz(m_pballx, m_pbally, m_pballz);
          m_golferPic = m_pbase;
          m_score = m_pscore;
          m_strokes = m_pstrokes;
        }
        m_overlayStroke.setNumber(m_strokes);
        m_overlayScore.setNumber(m_score);
      }
    }
    holeViewChange(flagx, flagz);
  }

  void holeViewChange(int flagx, int flagz)
  {
    m_sunk = false;
    int x = m_ball.getWx();
    int y = m_ball.getWy();
    int z = m_ball.getWz();
    m_golfer.setWxyz(x, y, z);

    int dist = fdist(x - flagx, z - flagz);
    int pinx = m_flag.getWx();
    int pinz = m_flag.getWz();
    if (pinx != flagx || pinz != flagz) dist += fdist(pinx - flagx, pinz - flagz);
    m_terrain.setWxyz(x, y, z);
    m_terrain.lookAt(flagx, flagz);

    clubSelectDistance(dist);
    if (m_oturn)
    {
      if (m_club == CLUBWEDGE)
      {
        int r = m_display.time() & 0xf;
        r = r - 7;
        if (r == 0) r = -8;
        m_terrain.setHeading(m_terrain.getHeading() + r * 45);
      }
    }
    else
    {
      int r = m_display.time() & 0xf;
      r = r - 9;
      m_terrain.setHeading(m_terrain.getHeading() + r * 45);
    }
    m_terrain.setHeight(m_camheight);
    m_ty0 = m_terrain.m_wy;
    m_terrain.move(-m_camdist);
    m_aim = m_terrain.getHeading();
    m_state = STATESWINGWAIT;

    if (m_oturn)
    {
      // opponent's force and slope correction
      int dy = m_flag.m_wy - m_ball.m_wy;
      int dclub = m_clubRangeLoft[m_club << 1];
      if (dist > dclub)
      {
        if (m_course == 0 && m_hole == 4) m_oforce = 5898240;
        else m_oforce = franRange(5898240, 6553600);
        dy = 0;
      }
      else m_oforce = franRange(190, 210) * fdiv(dist, dclub);
      int oadd;
      if (m_club == CLUBPUTTER) oadd = fmul(dy, franRange(65536, 262144));
      else oadd = fmul(dy, franRange(0, 65536));
      m_oforce += oadd;
    }
    if (m_overlayStroke != null)
    {
      m_overlayStroke.setNumber(m_strokes + 1);
      m_overlayScore.setNumber(m_score + m_strokes);
    }
    if (m_club == CLUBPUTTER && dist < FEET * 100)
    {
      m_overlayYards.setText("Feet ");
      m_overlayYards.setNumber(dist / FEET);
    }
    else
    {
      m_overlayYards.setText("Yards ");
      m_overlayYards.setNumber(dist / YARDS);
    }
  }

  @Override
  public void init(Vdisplay display)
  {
    super.init(display);
    m_state = STATE_MAIN_MENU;
  }

  void keyDebug(char c)
  {
    if (c == '*' && m_state != STATEOVERHEAD)
    {
      if (m_strokes == 0)
      {
        m_strokes = (m_display.time() & 7) + 1;
        m_overlayStroke.setNumber(m_strokes + 1);
        m_overlayScore.setNumber(m_score + m_strokes + 1);
      }
      scoreCard();
    }
  }

  void keyMove()
  {
    for (char c = keyGet(); c != '\0'; c = keyGet())
    {
      if (c == '\u0001' || c == '4')
      {
        m_terrain.setHeading(m_terrain.getHeading() - 512);
      }
      else if (c == '\u0002' || c == '6')
      {
        m_terrain.setHeading(m_terrain.getHeading() + 512);
      }
      else if (c == '\u0004' || c == '8')
      {
        m_terrain.move(-32768);
      }
      else if (c == '\u0003' || c == '2')
      {
        m_terrain.move(+32768);
      }
      else if (c == '\u0006' || c == '\b')
      {
        m_state = STATESWINGWAIT;
      }
    }
  }

  void keyOverhead()
  {
    wind();
    if (m_oturn) return;
    while (true)
    {
      char c = keyGet();

      if (m_menuo.m_square != 0 && m_menuHide && c == '\u0005' && m_mousex > 0 && m_menuo.pick(m_mousex, m_mousey))
      {
        m_menuo.select('9');
        c = '0';
      }
      if (!m_menuHide)
      {
        if (!m_menuo.isLinked())
        {
          m_menuo.select('9');
          menuShow(m_menuo);
        }
        if (c == '\u0005' && m_mousex > 0 && m_overlay.pick(m_mousex, m_mousey)) c = '0';

        c = menuKey(m_menuo, c);
        if (c == '9' || c == '\u0006')
        {
          menuOff(m_menuo);
        }
        else if (c == '0')
        {
          menuHide(m_menuo);
          c = '\0';
        }
      }
      Vsprite ov = m_overhead;
      if (m_dragx != 0 || m_dragy != 0)
      {
        ov.addXy(m_dragx << 15, m_dragy << 15);
        overheadScrollChange();
        m_dragx = m_dragy = 0;
      }
      if (c == '\0') break;
      int scale = ov.getScale();
      switch (c)
      {
        case '\u0002':
        case '6':
          ov.addXy(-SCROLLAMT, 0);
          overheadScrollChange();
          break;
        case '\u0006':
        case '\b':
        case '7':
        case '9':
          m_state = STATESWINGWAIT;
          m_menuHide = false;
          perspectiveSwitch();
          return;
        case '\u0001':
        case '4':
          ov.addXy(SCROLLAMT, 0);
          overheadScrollChange();
          break;
        case '\u0004':
        case '8':
          ov.addXy(0, -SCROLLAMT);
          overheadScrollChange();
          break;
        case '\u0003':
        case '2':
          ov.addXy(0, SCROLLAMT);
          overheadScrollChange();
          break;
        case '0':
          m_menuHide = false;
          menuShow(m_menuo);
          break;
        case '+':
        case '1':
          if (scale < 131072) overheadZoom(ZOOMSCALE);
          break;
        case '-':
        case '3':
          if (scale > 4096) overheadZoom(ZOOMSCALEINV);
          break;
      }
    }
    // idle: show the aim line moving out from the ball
    flagWave();
    if (m_aimdist >= 40 * FEET) m_aimdist = 0;
    int dt = m_tlast;
    if (dt < 0 || dt > 100) dt = 100;
    m_aimdist += dt * INCHES;
    int x = m_ball.getWx() + fmul(fsin(m_aim), m_aimdist);
    int z = m_ball.getWz() - fmul(fcos(m_aim), m_aimdist);
    m_ballo.setXy(x, z);
  }

  void keyPerspective()
  {
    wind();
    int square = m_menu.m_square;
    while (true)
    {
      char c;
      if (m_oturn)
      {
        if (m_state == STATESWINGWAIT)
        {
          menuOff(m_menu);
          c = '\u0005';
        }
        else c = '\0';
        m_mousex = 0;
      }
      else c = keyGet();
      if (c == '\u0005' && m_mousex > 0)
      {
        m_dragok = false;
        if (square != 0 && m_menuHide && m_menu.pick(m_mousex, m_mousey))
        {
          click();
          m_menu.off();
          m_menu.select('9');
          c = '0';
        }
        else if (!m_menuHide && m_overlay.pick(m_mousex, m_mousey)) c = '0';
        else
        {
          if (m_menuHide || square != 0
              && (m_mousey < m_menu.m_child.m_sy0 || m_mousex > square && m_mousex < m_width - square && m_mousey < m_height
                  - square)
              || square == 0 && (m_mousex < m_menu.m_sx0 || m_mousey < m_menu.m_sy0))
          {
            m_dragok = true;
            if (m_golfer.pick(m_mousex, m_mousey))
            {
              if (square != 0) menuOff(m_menu);
              c = '5';
            }
          }
        }
      }
      if (!m_oturn)
      {
        if (!m_menuHide)
        {
          if (!m_menu.isLinked())
          {
            if (square == 0) m_menu.select('5');
            menuShow(m_menu);
          }
          c = menuKey(m_menu, c);
          if (keyFire(c)) menuOff(m_menu);
          else if (c == '0')
          {
            menuHide(m_menu);
            c = '\0';
          }
        }
        else if (square != 0)
        {
          if (m_menu.isLinked())
          {
            if (keyFire(c)) menuOff(m_menu);
          }
          else if (!keyFire(c))
          {
            addTail(m_menu);
            menuHidePos(m_menu);
          }
        }
        if (c == '\0')
        {
          if (m_dragx != 0)
          {
            if (m_dragok) aim(m_dragx * -64);
          }
          else if (m_dragy == 0)
          {
            // idle: move the tracer out along the aim
            if (m_aimdist >= 12 * FEET) m_aimdist = 0;
            int dt = m_tlast;
            if (dt < 0 || dt > 100) dt = 100;
            m_aimdist += dt * 621;
            int x = m_ball.getWx() + fmul(fsin(m_aim), m_aimdist);
            int z = m_ball.getWz() - fmul(fcos(m_aim), m_aimdist);
            if (!m_ballTracer.isLinked()) m_terrain.add(m_ballTracer);
            int ty = m_contour.getHeight(x, z);
            m_ballTracer.setWxyz(x, ty + FEET / 3, z);
            flagWave();
            return;
          }
          else if (m_dragok)
          {
            int ty = m_terrain.getWy() + m_dragy * (UPDOWN / 2);
            if (ty < m_ty0) ty = m_ty0;
            m_terrain.setWxyz(m_terrain.getWx(), ty, m_terrain.getWz());
            wipeLeftToRight();
          }
          m_dragx = m_dragy = 0;
        }
      }

      switch (c)
      {
        case '\u0002':
        case '6':
          aim(128);
          break;
        case '\u0003':
        case '2':
          m_terrain.setWxyz(m_terrain.getWx(), m_terrain.getWy() + UPDOWN, m_terrain.getWz());
          wipeLeftToRight();
          break;
        case '\u0005':
        case '5':
        case ' ':
        case '\n':
        {
          m_aimdist = 0;
          m_ballTracer.off();
          int y = m_height - 8;
          if (y > m_ball.m_sy1) y = m_ball.m_sy1;
          y -= FORCEHEIGHT;
          m_forceControl.setXyi((m_width >> 1) + (m_width >> 2) - 20, y);
          add(m_forceControl);
          m_ballp.setVelocity(0, 0, 0);
          m_force = 0;
          waitMs(0);
          forceSet();
          m_state = STATE_FORCE_SET;
          return;
        }
        case '\u0006':
        case '\b':
        case '9':
          menuOff(m_menu);
          m_state = STATE_MAIN_MENU;
          return;
        case '\u0001':
        case '4':
          aim(-128);
          break;
        case '1':
          menuOff(m_menu);
          menuClub();
          if (!m_menuHide)
          {
            if (m_menu.m_square == 0) m_menu.select('5');
            menuShow(m_menu);
          }
          break;
        case '\u0004':
        case '8':
        {
          int ty = m_terrain.getWy() - UPDOWN;
          if (ty < m_ty0) ty = m_ty0;
          m_terrain.setWxyz(m_terrain.getWx(), ty, m_terrain.getWz());
          wipeLeftToRight();
          break;
        }
        case '0':
          if (m_menuHide)
          {
            m_menuHide = false;
            menuShow(m_menu);
          }
          break;
        case '7':
          menuOff(m_menu);
          overheadSwitch(STATEOVERHEAD);
          return;
      }
    }
  }

  boolean keyPressed()
  {
    char c = keyGet();
    return c != '\0' && c != '\u0003' && c != '\u0004' && c != '\u0001' && c != '\u0002';
  }

  void mcenter(Vtext item, String text)
  {
    item.setText(text);
    if (m_menum.m_square == 0) return;
    Vsprite menu = item.m_parent;
    if (menu == null) return;
    Vsprite title = menu.m_child;
    if (title == null) return;
    item.setXyi(title.m_width - item.m_width >> 1, item.m_sy >> 15);
  }

  void mend(Vmenu menu, boolean any)
  {
    if (Vmenu.m_mouse && m_width > 176 && m_height > 176 || any)
    {
      boolean small = m_height <= 160 || m_width <= 176;
      boolean large = m_height > 360 && m_width > 360;
      Vsprite selected = menu.getSelected();
      Vsprite ch0 = menu.m_child;
      menu.m_child = null;
      menu.m_color = 0;
      int id = Vmenu.m_hd ? 20 : large ? 22 : 21;
      int sh = m_height > m_width && Vmenu.m_mouse ? m_width : m_height;
      int dy = (sh - ADHEIGHT << 15) / menu.m_height;
      if (dy > 81920) dy = 81920;

      // rebuild each item on a button background
      for (Vsprite ch = ch0; ch != null;)
      {
        Vsprite sprite = new Vsprite();
        sprite.m_id = ch.m_id;
        menu.addTail(sprite);
        if (ch == selected)
        {
          menu.m_selected = sprite;
          selected = null;
        }

        Vsprite icon = new Vsprite();
        icon.setImage(m_lib, id);
        int w = icon.m_width;
        menu.m_width = icon.m_width;
        sprite.m_width = w;
        sprite.m_height = icon.m_height;
        int sy = fmul(dy, ch.m_sy);
        sprite.setXy(0, sy);
        menu.m_height = (sy >> 15) + icon.m_height;

        Vsprite nch = ch.m_sibling;
        int pic = ch.m_libi;
        int nudge;
        if (pic != -1)
        {
          int alpha = ch.m_alpha;
          ch.m_parent = null;
          int id3 = ch.m_id;
          ch = new Vsprite();
          ch.m_id = id3;
          ch.setImage(m_lib, pic);
          ch.m_alpha = alpha;
          nudge = 0;
        }
        else nudge = small ? 1 : 0;
        ch.setXyi(w - ch.m_width >> 1, (icon.m_height - ch.m_height + 1 >> 1) + nudge);
        icon.setZ(1);
        sprite.add(icon);
        ch.m_parent = null;
        sprite.add(ch);
        ch = nch;
      }
    }
  }

  void menuAbout()
  {
    m_copyright.setColor(MENUCOLORBG);
    addCenter(m_copyright);
    render();
    while (!keyPressed() && isRunning())
    {
      if (screenResize())
      {
        remove(m_copyright);
        addCenter(m_copyright);
        renderWait();
      }
      waitMs(32);
    }
    remove(m_copyright);
  }

  boolean menuCheck()
  {
    char c = keyGet();
    m_mousex = m_dragx = m_dragy = 0;
    if (c == '\u0005' || c == '\u0006' || c == '\b' || c == '0' || c == '5' || c == '9')
    {
      int state = m_state;
      Vsprite ball = m_ball;
      m_state = STATE_MAIN_MENU;
      while (isRunning())
      {
        screenResize();
        menuMain();
        renderWait();
        if (m_state != STATE_MAIN_MENU) break;
      }
      if (m_state == STATE_NEWHOLE || m_ball != ball) return true; // the menu set up a new hole
      m_state = state;
      return false;
    }
    return false;
  }

  int menuChoice(final String[] names, int wo, Vmenu omenu, String title)
  {
    omenu.off();
    Vtext on = omenu.getSelectedText();
    Vmenu menu = new Vmenu();
    for (int i = 0; i < names.length; i++)
    {
      char c = (char) ('1' + i);
      menu.add(names[i], c);
      if (i == wo) menu.select(c);
    }
    mend(menu, true);
    addCenter(menu);
    while (isRunning())
    {
      int wn = menuKey(menu, keyGet());
      if (wn == 0)
      {
        render();
        waitMs(32);
        continue;
      }
      wn -= '1';
      if (wo != wn && wn >= 0 && wn < names.length)
      {
        menuChoiceSet(on, title, names[wn]);
        wo = wn;
      }
      break;
    }
    menu.removeAllStar();
    menu.off();
    addCenter(omenu);
    return wo;
  }

  void menuChoiceSet(Vtext on, String title, String name)
  {
    mcenter(on, title + ": " + name);
  }

  void menuClub()
  {
    m_menuc.selectOrdinal(m_club);
    menuShow(m_menuc);
    while (isRunning())
    {
      if (screenResize()) menuShow(m_menuc);
      render();
      waitMs(32);
      char c = menuKey(m_menuc, keyGet());
      if (c == '\0') continue;
      if (c != '0') clubSelect(m_menuc.selectedOrdinal());
      break;
    }
    menuOff(m_menuc);
  }

  void menuEval()
  {
    addCenter(m_evalMenu);
    StringBuffer sb = sbinit("_");
    m_evalIn.setField(sb);
    int i = 0;
    while (isRunning())
    {
      if (screenResize())
      {
        remove(m_evalMenu);
        addCenter(m_evalMenu);
      }

      char c = keyGet();
      if (c == '\u0005' && m_mousex != 0)
      {
        // map a touched arrow to its key
        int k = 0;
        for (Vsprite arrow = m_evalMenu.m_child; arrow != null; arrow = arrow.m_sibling)
        {
          int id = arrow.m_libi;
          if (id != -1 && arrow.pick(m_mousex, m_mousey, 16))
          {
            if (id == 26) k = 1;
            else if (id == 27) k = 2;
            else if (id == 28) k = 5;
            else if (id == 29) k = 3;
            else if (id == 31) k = 4;
          }
        }
        m_mousex = 0;
        c = (char) k;
      }

      boolean up = c == '\u0003';
      if (up || c == '\u0004')
      {
        // replace the last digit with the next or previous one
        if (i > 0)
        {
          i--;
          int ic = sb.charAt(i);
          sb.deleteCharAt(i);
          if (up)
          {
            if (ic == '9') c = '0';
            else c = (char) (ic + 1);
          }
          else
          {
            if (ic == '0') c = '9';
            else c = (char) (ic - 1);
          }
        }
        else c = '0';
      }
      else if (c == '\u0002') c = '0';
      if (c >= '0' && c <= '9')
      {
        if (i == 6)
        {
          sb.deleteCharAt(0);
          i--;
        }
        sb.insert(i, c);
        i++;
        m_evalIn.setField(sb);
      }
      else if (c == '\u0001' || c == 0x7f || c == '\b')
      {
        if (i > 0)
        {
          i -= 1;
          sb.deleteCharAt(i);
          m_evalIn.setField(sb);
        }
      }
      else if (c == '\u0005' || c == '\n')
      {
        if (i > 1)
        {
          sb.deleteCharAt(i);
          int key = Integer.parseInt(sb.toString());
          if (key == prefRead(PREFS_KEY)) m_keyTries++;
          else
          {
            m_keyTries = 1;
            prefWrite(PREFS_KEY, key);
          }
          prefSave();
        }
        break;
      }
      else if (c == '\u0006') break;

      render();
      waitMs(32);
    }
    remove(m_evalMenu);
    if (!eval())
    {
      m_menum.removeAllStar();
      m_menum.setWidthHeight(0, 0);
      menuMakeMain(m_menum);
      m_menum.select('N');
    }
    else if (m_keyTries != 0)
    {
      Vsprite dialog = new Vsprite();
      dialog.setColor(MENUCOLORBG);
      dialog.addCenterBs("The key and PIN");
      dialog.addCenterBs("do not agree.");
      dialog.addCenterBs("Both must match");
      dialog.addCenterBs("purchase info.");
      addCenter(dialog);
      render();
      while (!keyPressed() && isRunning())
      {
        if (screenResize()) break;
        waitMs(32);
      }
      remove(dialog);
      dialog.removeAll();
    }
  }

  void menuHide(Vmenu menu)
  {
    m_menuHide = true;
    if (menu.m_square != 0)
    {
      menu.erase();
      menuHidePos(menu);
    }
    else menu.off();
    m_overlay.off();
  }

  void menuHidePos(Vmenu menu)
  {
    int hide = menu.m_square;
    int ry = menu.m_child.m_sx >> 15;
    menu.m_child.setXyi(ry, 0);
    menu.setWidthHeight(hide, hide);
    menu.setXyi(0, m_height - hide - ry);
  }

  char menuKey(Vmenu menu, char c)
  {
    char m = menu.key(c, m_mousex, m_mousey);
    if (m_mousex != 0 || m_mousey != 0)
    {
      if (m != '\0') click();
      m_mousex = 0;
      m_mousey = 0;
      render();
    }
    return m;
  }

  void menuMain()
  {
    boolean hide = true;
    if (!m_menum.isLinked())
    {
      boolean mh = m_terrain == null;
      if (mh)
      {
        // first start: title screen while loading
        setColor(SKYTOP);
        setColorGradient(SKYBOT);
        Vsprite back = new Vsprite();
        back.setImage(m_lib, 0);
        add(back);
        int h = m_height - m_copyright.getHeight();
        if (m_height > 240) h -= 150;
        m_copyright.setXyi(m_width - m_copyright.getWidth() >> 1, h);
        addTail(m_copyright);
        back.center(0, 0, m_width, h);
        addTail(m_wait = new Vtext("Loading..."));
        m_wait.center(0, h - m_wait.m_height + 4, m_width, h);

        render();
        waitMs(0);
        sound("music");
        m_lib.deletePicture(0);
        removeAll();
        setColor(0);
        setColorGradient(0);
        sizeInit();
        m_hole = prefRead(PREFS_HOLE);
        int scores = prefRead(PREFS_SCORE);
        m_oscore = scores >> 8;
        m_score = scores & 0xff;
        m_course = prefRead(PREFS_COURSE);
        m_hole = 0;
        m_score = 0;
        m_oscore = 0;
        holeInit0();
        m_menum.select('R');
        m_state = STATE_MAIN_MENU;
        waitMs(500);
        flush();
      }
      if (m_resume == (m_hole == 0 && m_strokes == 0 && mh))
      {
        m_resume = !m_resume;
        m_menum.removeAllStar();
        m_menum.setWidthHeight(0, 0);
        menuMakeMain(m_menum);
        if (m_resume) m_menum.select('R');
        else m_menum.select('N');
      }
      addCenter(m_menum);
    }
    char c = menuKey(m_menum, keyGet());
    if (c == '\b' && m_menum.getSelected().getId() != 'E')
    {
      m_menum.select('E');
      c = '\0';
    }
    if (c == '\u0006' || c == '\b' || c == '9')
    {
      m_state = STATESWINGWAIT;
      m_menuHide = false;
    }
    else if (c == 'E')
    {
      m_display.exit();
      hide = false;
    }
    else if (c == 'H')
    {
      help();
      hide = false;
    }
    else if (c == 'N')
    {
      m_menum.off();
      m_random = false;
      hide = menuNewGame();
    }
    else if (c == 'A')
    {
      remove(m_menum);
      menuAbout();
      hide = false;
    }
    else if (c == 'B')
    {
      if (URL != null) m_display.showUrl(URL);
      hide = false;
    }
    else if (c == 'R')
    {
      m_state = STATESWINGWAIT;
      m_menuHide = false;
    }
    else
    {
      if (c == 'S') soundOn(m_soundOff);
      hide = false;
    }
    if (hide)
    {
      m_menum.off();
      render();
      setColor(0);
      setColorGradient(0);
    }
  }

  void menuMake()
  {
    Vmenu menu;

    Vmenu.m_hd = V.m_atv || V.m_scaleInv > 1.0F || m_width >= 1080 && m_height >= 1080;
    Vsprite.m_inset = MENUINSET;
    Vtext.setTextColorDefault(TEXTCOLOR);
    // size of the touch buttons, 0 for a text menu
    int square;
    if (Vmenu.m_mouse)
    {
      Vmenu.m_mouse = true;
      if (m_width >= 176 && m_height >= 176)
      {
        if (Vmenu.m_hd) square = 128;
        else if (m_width >= 294 && m_height >= 294) square = 72;
        else square = 48;
      }
      else square = 0;
    }
    else square = 0;

    if (m_display.prefsRead("par3golf", m_prefs))
    {
      int flags = prefRead(PREFS_FLAGS);

      if ((flags & 1) != 0) m_soundOff = true;
      if ((flags & 2) != 0) m_golferPic = 70;
      else m_golferPic = 45;
      m_pbase = m_golferPic;
      m_opponent = (flags >> 4) & 0x3;
      if (m_opponent > 2) m_opponent = 2;

      m_resume = m_hole != 0;
    }

    int pin = prefRead(PREFS_PIN);
    if (pin == 0)
    {
      pin = m_display.time() & 0xffff;
      prefWrite(PREFS_PIN, pin);
    }
    String pins = m_display.getPin();
    if (pins.length() == 0)
    {
      pins = String.valueOf(pin);
    }
    m_pin = pins;

    Vfont font = new Vfont();
    boolean landscape = m_height <= 176 || m_width <= 176;
    if (Vmenu.m_hd) font.open(m_display, "f48.bin");
    else if (landscape) font.open(m_display, "f10.bin");
    else if (m_width > 360 && m_height > 360) font.open(m_display, "f25.bin");
    else if (m_width >= 320 && m_height >= 320) font.open(m_display, "f16.bin");
    else font.open(m_display, "f13.bin");
    Vtext.setFontDefault(font);
    Vmenu.setColorDefault(MENUCOLORBG);
    Vtext.setTextColorDefault(TEXTCOLOR);
    m_lib = new Vilib(m_display, "golf", 0);
    Vmenu.m_lib = m_lib;

    menuMakeMain(new Vmenu());

    // game

    m_menu = menu = new Vmenu();
    if (square != 0)
    {
      menu.m_square = square;
      Vmenu.m_lib = m_lib;
      menu.m_color = 0;
      menu.m_dim = 24576;
      menu.addTouch('9', 23);
      menu.addTouch('1', 24);
      menu.addTouch('7', 25);
      menu.addTouch('4', 26);
      menu.addTouch('6', 27);
      menu.addTouch('5', 28);
    }
    else
    {
      menu.add("1 Club");
      menu.addIcon("4 Left", 26);
      menu.add("5 Swing");
      menu.addIcon("6 Right", 27);
      menu.add("7 Above");
      menu.add("9 Back");
      mend(menu, false);
    }

    m_menuo = menu = new Vmenu();
    if (square != 0)
    {
      menu.m_square = square;
      Vmenu.m_lib = m_lib;
      menu.m_color = 0;
      menu.m_dim = 28672;
      menu.addTouch('9', 23);
      menu.addTouch('2', 29);
      menu.addTouch('1', 30);
      menu.addTouch('8', 31);
      menu.addTouch('3', 32);
      menu.addTouch('4', 26);
      menu.addTouch('6', 27);
    }
    else
    {
      menu.add("1 In");
      menu.add("3 Out");
      menu.addIcon("2 Up", 29);
      menu.addIcon("8 Down", 31);
      menu.addIcon("4 Left", 26);
      menu.addIcon("6 Right", 27);
      menu.add("9 Back");
      mend(menu, false);
    }

    menu = m_menuc = new Vmenu();
    for (int c = 0; c < CLUBN; c++)
      menu.add(m_clubs[c]);

    Vsprite widget = m_scoreCard = new Vsprite();
    widget.setWidthHeight(font.tab(0) * 4 + 4, 0);
    widget.setColor(MENUCOLORBG);
    m_scoreTitle = widget.addBs("");
    m_scoreHole = widget.addBs("");
    m_scoreStrokes = widget.addBs("");
    m_scoreRound = widget.addBs("");
    m_scoreScore = widget.addBottom("", 4);

    widget = m_overlay = new Vsprite();
    widget.setXyi(2, 2);
    widget.setColor(MENUCOLORBG);
    m_overlayHole = widget.addBottom("Hole ", 2);
    m_overlayStroke = widget.addBottom("Par 3 -", 2);
    m_overlayScore = widget.addBottom("Score ", 3);
    m_overlayYards = widget.addBottom("Yards ", 3);
    m_overlayClub = widget.addBs("PT-100");
    m_overlayWind = widget.addBottom("Wind ", 2);
    m_windArrow = new Vpolyn();
    m_windArrow.m_rotate = 0x4000;
    m_windSwf = new Vswf();
    int wzi = Vmenu.m_hd ? WINDSZ << 1 : WINDSZ;
    m_windArrow.setWidthHeight(wzi, wzi);
    m_windArrow.setXy(m_overlayWind.getX() + (m_overlayWind.getWidth() - 10 << 15),
        m_overlayWind.getY() - (wzi - m_overlayWind.getHeight() << 14));
    widget.addTail(m_windArrow);
    wind();

    widget = m_forceControl = new Vsprite();
    widget.add(m_forceSprite = new Vsprite());
    widget.add(new Vsprite(0, 0, FORCEWIDTH, FORCEH4, 0x80e0e0e0));
    widget.add(new Vsprite(0, FORCEH4, FORCEWIDTH, FORCEH4, 0x80a0a0a0));
    widget.add(new Vsprite(0, 2 * FORCEH4, FORCEWIDTH, FORCEH4, 0x80606060));
    widget.add(new Vsprite(0, 3 * FORCEH4, FORCEWIDTH, FORCEH4, 0x80202020));

    widget = m_evalMenu = new Vsprite();
    widget.setColor(MENUCOLORBG);
    widget.setWidthHeight(font.stringWidth("www.golfgame.example") + (Vsprite.m_inset << 1), 0);
    widget.addCenterBs("Trial Version");
    widget.addCenterBs("1 of 18 Holes");
    widget.addCenterBs("PIN: " + m_pin);
    m_evalIn = widget.addCenterBottom("Enter key: ", 7);
    if (Vmenu.m_mouse)
    {
      // arrow buttons for entering the key by touch
      int y = widget.m_height + 16;
      widget.m_height = y + 128;
      Vsprite w = widget;
      int xm = (widget.m_width >> 1) - 4;
      new Vsprite(w, m_lib, 29, xm, y + 8);
      new Vsprite(w, m_lib, 31, xm, y + 128 - 24);
      new Vsprite(w, m_lib, 28, xm, y + 54);
      new Vsprite(w, m_lib, 26, 24, y + 54);
      new Vsprite(w, m_lib, 27, widget.m_width - 24 - 8, y + 54);
    }

    m_copyright = widget = new Vsprite();
    widget.m_width = font.stringWidth("Copyright 2025 Example Games");
    widget.addCenterBs("Par 3 Golf Lite 2.1.6");
    widget.addCenterBs("Plays first hole");
    widget.addCenterBs("Buy full version for more");
    widget.addCenterBs("Copyright 2025 Example Games");
    widget.addCenterBs("All rights reserved");
    widget.addCenterBs("support@golfgame.example");
  }

  void menuMakeMain(Vmenu menu)
  {
    m_menum = menu;
    menu.add("New Game");
    if (m_resume) menu.add("Resume");
    if (m_display.isAudioSupported())
    {
      if (m_soundOff) m_soundMenu = menu.add("Sound: Off");
      else m_soundMenu = menu.add("Sound: On");
    }
    menu.add("Help");
    menu.add("About");
    if (URL != null) menu.add("Buy Full Version");
    menu.add("Exit");
    mend(menu, true);
  }

  boolean menuNewGame()
  {
    int od = m_opponent;
    Vmenu menu = new Vmenu();
    menu.add("Start Game");
    menu.select('S');
    menu.add("Course");
    if (m_golferPic == 45) menu.add("Player: Male");
    else menu.add("Player: Female");
    menuChoiceSet(menu.add("Opponent: None"), "Opponent", m_opponentName[m_opponent]);
    menu.add("Back");
    mend(menu, true);
    addCenter(menu);
    while (true)
    {
      if (screenResize())
      {
        menu.off();
        addCenter(menu);
      }
      char c = menuKey(menu, keyGet());
      if (!isRunning()) c = '9';
      if (c == '\u0006' || c == '\b' || c == '9') break;
      else if (c == 'S')
      {
        if (!m_random) m_hole = 0;
        m_oscore = 0;
        m_score = 0;
        m_state = STATE_NEWHOLE;
        if (m_oturn)
        {
          m_oturn = false;
          m_golferPic = m_pbase;
          m_score = m_pscore;
          m_strokes = m_pstrokes;
        }
        prefSave();
        menu.off();
        menu.removeAllStar();
        m_menuHide = false;
        sound("music");
        return true;
      }
      else if (c == 'B') break;
      else if (c == 'C')
      {
        menu.off();
        Vmenu courses = new Vmenu();
        for (int i = 0; i <= COURSEN; i++)
          courses.add(m_courseName[i]);
        courses.select(m_course + '1');
        courses.add("Back");
        mend(courses, true);
        addCenter(courses);
        while (isRunning())
        {
          if (screenResize())
          {
            courses.off();
            addCenter(courses);
          }
          char cc = menuKey(courses, keyGet());
          render();
          waitMs(32);

          int ic = cc - '1';
          if (ic >= 0 && ic <= COURSEN)
          {
            if (ic != m_course)
            {
              m_course = ic;
              m_hole = 0;
              m_random = ic == COURSEN; // last entry picks a random course
              if (m_random) m_course = franRange(0, 3);
              holeInit0();
              wipeLeftToRight();
              m_state = STATE_MAIN_MENU;
            }
            break;
          }
          else if (cc == '\u0006' || cc == '0' || cc == 'B')
          {
            break;
          }
        }
        courses.off();
        courses.removeAllStar();
        addCenter(menu);
      }
      else if (c == 'O')
      {
        m_opponent++;
        if (m_opponent >= 3) m_opponent = 0;
        menuChoiceSet(menu.getSelectedText(), "Opponent", m_opponentName[m_opponent]);
      }
      else if (c == 'P')
      {
        Vtext menuItem = menu.getSelectedText();
        if (m_golferPic == 45)
        {
          m_golferPic = 70;
          mcenter(menuItem, "Player: Female");
        }
        else
        {
          m_golferPic = 45;
          mcenter(menuItem, "Player: Male");
        }
        m_pbase = m_golferPic;
        prefSave();
        if (m_golfer != null)
        {
          if (m_club == CLUBPUTTER) m_golfer.setImage(m_golferPic + 17);
          else m_golfer.setImage(m_golferPic);
        }
      }
      renderWait();
    }
    if (od != m_opponent) holeInit0();
    menu.off();
    menu.removeAllStar();
    return false;
  }

  void menuOff(Vmenu menu)
  {
    menu.off();
    m_overlay.off();
  }

  void menuShow(Vmenu menu)
  {
    if (m_oturn) return;
    if (menu.m_width != 0) menu.off();
    int square = menu.m_square;
    if (!menu.isLinked())
    {
      if (square != 0) menu.resize(m_width, m_height - m_overlay.m_height + 16);
      addTail(menu);
    }
    menu.setXyi(square == 0 ? m_width - menu.m_width : 0, m_height - menu.m_height);
    addTail(m_overlay);
  }

  void message(String text)
  {
    m_message = new Vtext(text);
    addCenter(m_message);
  }

  void overheadOff()
  {
    setColor(0);
    menuOff(m_menuo);
    remove(m_overhead);
  }

  void overheadScrollChange()
  { // keep the map on screen, centered where it is smaller than the screen
    Vsprite overhead = m_overhead;
    int scale = overhead.getScale();
    int x = overhead.getX();
    int y = overhead.getY();
    int w = POLYDIM * scale;
    int h = w;
    int x1 = x + w;
    int y1 = y + h;
    int width = m_width << 15;
    int height = m_height << 15;
    if (x > 0 && x1 > width)
    {
      x1 -= x;
      x = 0;
    }
    if (x1 < width && x < 0)
    {
      x += width - x1;
      x1 = width;
    }
    if (x >= 0 && x1 <= width) x = width - (x1 - x) >> 1;
    if (y > 0 && y1 > height)
    {
      y1 -= y;
      y = 0;
    }
    if (y1 < height && y < 0)
    {
      y += height - y1;
      y1 = height;
    }
    if (y >= 0 && y1 <= height) y = height - (y1 - y) >> 1;
    overhead.setXy(x, y);
    if (x != m_ovx || y != m_ovy)
    {
      m_ovx = x;
      m_ovy = y;
    }
  }

  void overheadSwitch(int state)
  {
    setColor(0xff051a56);
    m_state = state;
    m_ballo.setXy(m_ball.getWx(), m_ball.getWz());
    remove(m_terrain);
    add(m_overhead);

    m_ovx--;
    overheadView();

    if (!m_menuHide && state == STATEOVERHEAD)
    {
      if (m_menuo.m_square == 0) m_menuo.select('9');
      menuShow(m_menuo);
    }
    else if (m_state == STATEOVERHEAD && m_menuo.m_square != 0 && !m_menuo.isLinked())
    {
      addTail(m_menuo);
      menuHide(m_menuo);
    }
    if (m_width <= 480) m_overlay.off();
    wipeTopToBottom();
    waitMs(0);
  }

  void overheadView()
  { // fit ball and flag on screen
    int x1 = m_flag.getWx();
    int z1 = m_flag.getWz();
    int x2 = m_ball.getWx();
    int z2 = m_ball.getWz();
    if (x1 > x2)
    {
      int i = x2;
      x2 = x1;
      x1 = i;
    }
    if (z1 > z2)
    {
      int i = z2;
      z2 = z1;
      z1 = i;
    }
    int winbuf = 1048576;
    x1 -= winbuf;
    x2 += winbuf;
    z1 -= winbuf;
    z2 += winbuf;
    int w = x2 - x1;
    int h = z2 - z1;
    int width = m_width;
    int height = m_height;
    w >>= 15;
    w = (width << 15) / w;
    int sh = (height << 15) / (h >> 15);
    if (sh < w) w = sh;
    if (w > 131072) w = 131072;
    else if (w < m_scalemin) w = m_scalemin;
    int mul = fmul(w, (x1 + x2) >> 1) >> 15;
    int mulz = fmul(w, (z1 + z2) >> 1) >> 15;
    m_overhead.setXyi((width >> 1) - mul, (height >> 1) - mulz);
    m_overhead.setScale(w);

    if (m_state == STATEOVERHEADBALLMOVE)
    {
      m_overhead.remove(m_ballo);
      m_overhead.remove(m_balloShadow);
      overheadScrollChange();
      m_overhead.add(m_balloShadow);
      m_overhead.add(m_ballo);
    }
    else overheadScrollChange();
  }

  void overheadZoom(int amt)
  {
    // zoom about the screen center
    Vsprite ov = m_overhead;
    int scale = ov.getScale();
    int s2 = 1073741824 / scale;
    int x = (m_width >> 1) - (ov.getX() >> 15);
    int y = (m_height >> 1) - (ov.getY() >> 15);
    x = x * s2;
    y = y * s2;
    scale = fmul(amt, scale);
    if (scale < m_scalemin) scale = m_scalemin;
    ov.setScale(scale);
    x = (m_width << 14) - fmul(x, scale);
    y = (m_height << 14) - fmul(y, scale);
    ov.setXy(x, y);
    overheadScrollChange();
  }

  void perspectiveSwitch()
  {
    overheadOff();
    tracerOff();
    add(m_terrain);
    wipeLeftToRight();
    if (!m_menuHide) menuShow(m_menu);
    else if (m_menu.m_square != 0 && !m_menu.isLinked())
    {
      addTail(m_menu);
      menuHidePos(m_menu);
    }
    flush();
  }

  void playerSave()
  {
    if (m_oturn)
    {
      m_oballx = m_ball.getWx();
      m_obally = m_ball.getWy();
      m_oballz = m_ball.getWz();
      m_ostrokes = m_strokes;
      m_oscore = m_score;
    }
    else
    {
      m_pballx = m_ball.getWx();
      m_pbally = m_ball.getWy();
      m_pballz = m_ball.getWz();
      m_pstrokes = m_strokes;
      m_pscore = m_score;
    }
  }

  int prefRead(int key)
  {
    byte[] prefs = m_prefs;
    return (prefs[key] & 0xff) + ((prefs[key + 1] & 0xff) << 8);
  }

  void prefSave()
  {
    int f = m_soundOff ? 1 : 0;
    if (m_golferPic == 70) f |= 2;
    f |= m_opponent << 4;
    if (m_random) prefWrite(PREFS_HOLE, 0);
    else prefWrite(PREFS_HOLE, m_hole);
    prefWrite(PREFS_COURSE, m_course);
    int v = m_score;
    if (v > 255) v = 255;
    prefWrite(PREFS_SCORE, m_opponent != 0 ? v | (m_oscore << 8) : v);
    prefWrite(PREFS_FLAGS, f);

    m_display.prefsWrite("par3golf", m_prefs);
  }

  void prefWrite(int key, int value)
  {
    byte[] prefs = m_prefs;
    prefs[key] = (byte) value;
    prefs[key + 1] = (byte) (value >> 8);
  }

  void preload(int f, int t)
  {
    if (!m_preloadFail && !m_lib.preload(f, t)) m_preloadFail = true;
  }

  @Override
  public void run()
  {
    if (m_lib == null) menuMake();
    while (isRunning())
    {
      screenResize();
      switch (m_state)
      {
        case STATE_BALL_MOVE:
        {
          if (m_bad) golfer(68);

          if (menuCheck()) break;
          boolean ok = m_ball.m_zclipped == 0 && m_ball.m_sx1 > 0 && m_ball.m_sx0 < m_width && m_ball.m_sy0 > -20
              || m_ballShadow.m_zclipped == 0 && visible(m_ballShadow);
          if (!ok) overheadSwitch(STATEOVERHEADBALLMOVE);
          else if (!ballMove() && m_state != STATE_SCORE)
          {
            holeViewChange();
            wipeLeftToRight();
          }
          break;
        }
        case STATENEWSIZE:
          sizeInit();
          m_state = STATE_NEWHOLE;
          continue;
        case STATE_NEWHOLE:
          holeInit();
          break;
        case STATEOVERHEAD:
          keyOverhead();
          break;
        case STATE_OVERHEAD_SINK:
        {
          int alpha = m_ballo.getAlpha() - 512;
          if (alpha >= 0)
          {
            m_ballo.setAlpha(alpha);
            m_ballo.setXy(m_ballo.getX(), m_ballo.getY() + 2048);
          }
          else
          {
            m_ballo.setAlpha(32768);
            m_state = STATESWINGWAIT;
            perspectiveSwitch();
          }
          break;
        }
        case STATESWINGWAIT:
          keyPerspective();
          break;
        case STATE_OVERHEAD_MESSAGE:
          if (keyGet() != '\0')
          {
            remove(m_message);
            m_message = null;
            m_state = STATESWINGWAIT;
            m_menuHide = false;
            perspectiveSwitch();
          }
          break;
        case STATEOVERHEADBALLMOVE:
          if (menuCheck()) break;
          if (!ballMove())
          {
            if (m_state != STATE_SCORE)
            {
              holeViewChange();
              m_terrain.renderTerrain();
              m_state = STATESWINGWAIT;
              perspectiveSwitch();
            }
            break;
          }
          if (!visible(m_ballo) && !visible(m_balloShadow)) overheadView();
          break;
        case STATE_MAIN_MENU:
          menuMain();
          break;
        case STATE_SCORE:
          if (keyPressed())
          {
            remove(m_scoreCard);
            topInsert();
            topShow();
            m_hole = 0;
            m_score = 0;
            m_oscore = 0;
            menuAbout();
            if (++m_course == COURSEN) m_course = 0;
            m_state = STATE_NEWHOLE;
            flush();
            continue;
          }
          break;
        case STATE_FORCE_SET:
          forceSet();
          break;
        case STATE_SWING:
        {
          int pic = m_golferPic - 1;
          int from = pic + 2;
          int to = pic + 17;
          preload(from, to);
          golferAnimate(from);
          golferAnimate(pic + 3);
          golferAnimate(pic + 4);
          golferAnimate(pic + 5);
          golferAnimate(pic + 6);
          golferAnimate(pic + 7);
          golferAnimate(pic + 8);
          sound("swing");
          golferAnimate(pic + 9);
          golferAnimate(pic + 10);
          if (!isRunning()) break;
          ballHit();
          golferAnimate(pic + 11);
          golferAnimate(pic + 12);
          golferAnimate(pic + 13);
          golferAnimate(pic + 14);
          golferAnimate(pic + 15);
          golferAnimate(pic + 16);
          golferAnimate(to);
          break;
        }
        case STATE_PUTT:
        {
          m_bad = false;
          int pic = m_golferPic + 16;
          int pic2 = pic + 2;
          int fin = pic + 6;
          preload(pic2, fin);
          golferAnimate(pic2);
          sound("hit");
          ballHit();
          golferAnimate(pic + 3);
          golferAnimate(pic + 4);
          golferAnimate(pic + 5);
          golferAnimate(fin);
          break;
        }
        case STATE_MOVE:
          keyMove();
          break;
      }
      render();
      waitMs(32);
    }
  }

  private final StringBuffer sbinit(String s)
  {
    m_sb.setLength(0);
    m_sb.append(s);
    return m_sb;
  }

  private final void sbSigned(int v)
  {
    m_sb.append('\u0001');
    if (v < 0)
    {
      m_sb.append('-');
      v = -v;
    }
    else m_sb.append('+');
    m_sb.append(v);
  }

  private final void sbTab2()
  {
    m_sb.append('\t');
    Vfont font = Vtext.getFontDefault();
    if (font.stringWidth(m_sb.toString()) < font.tab(0) * 2) m_sb.append('\t');
  }

  private final void sbUnsigned(int v)
  {
    m_sb.append('\u0001');
    m_sb.append(v);
  }

  void scoreCard()
  {
    byte par = m_par[m_hole];
    if (m_opponent != 0 && m_oturn)
    {
      playerSave();
      m_oturn = false;
      m_golferPic = m_pbase;
      m_score = m_pscore;
      m_strokes = m_pstrokes;
    }
    int under = par - m_strokes;
    scoreCard0(under == 0 ? "Par" : under == 1 ? "Birdie!" : under == 2 ? "Eagle!" : under == 3 ? "Double Eagle!"
        : "Scorecard");
    m_score += m_strokes;
    m_oscore += m_ostrokes;
    render();
    m_odone = false;
    m_pdone = false;
    m_state = STATE_SCORE;
    if (++m_hole == HOLEN)
    {
      topInsert();
      m_hole = 0;
      m_oscore = 0;
      m_score = 0;
    }
    prefSave();
    sound("music");
  }

  private final void scoreCard0(String title)
  {
    byte par = m_par[m_hole];
    boolean two = m_opponent != 0;
    if (two && m_oturn)
    {
      playerSave();
      m_oturn = false;
      m_score = m_pscore;
      m_strokes = m_pstrokes;
    }
    m_scoreTitle.setText(title);
    m_scoreTitle.setXyi(m_scoreCard.getWidth() - m_scoreTitle.getWidth() >> 1, 0);

    StringBuffer sb = sbinit("Hole ");
    sb.append(m_hole + 1);
    sbTab2();
    if (!two) sb.append('\t');
    sbSigned(m_strokes - par);
    if (two)
    {
      sb.append('\t');
      sbSigned(m_ostrokes - par);
    }
    m_scoreHole.setText(sb.toString());

    sb = sbinit("Strokes");
    sbTab2();
    if (!two) sb.append('\t');
    sbUnsigned(m_strokes);
    if (two)
    {
      sb.append('\t');
      sbUnsigned(m_ostrokes);
    }
    m_scoreStrokes.setText(sb.toString());

    sb = sbinit("Round");
    sbTab2();
    if (!m_random)
    {
      int pars = 0;
      for (int i = 0; i <= m_hole; i++)
        pars += m_par[i];
      if (!two) sb.append('\t');
      sbSigned(m_score + m_strokes - pars);
      if (two)
      {
        sb.append('\t');
        sbSigned(m_oscore + m_ostrokes - pars);
      }
    }
    m_scoreRound.setText(sb.toString());

    sb = sbinit("Score");
    sbTab2();
    if (!two) sb.append('\t');
    sbUnsigned(m_score + m_strokes);
    if (two)
    {
      sb.append('\t');
      sbUnsigned(m_oscore + m_ostrokes);
    }
    m_scoreScore.setText(sb.toString());
    addCenter(m_scoreCard);
    m_scoreCard.m_sy = 131072;
  }

  private final boolean screenResize()
  {
    boolean resized = false;
    while (true)
    {
      if (m_width != m_width2 || m_height != m_height2)
      {
        if (m_terrain == null || m_width2 == 0 || m_height2 == 0) return false;
        resized = true;
        Vmenu menu = m_menu;
        if (menu.isLinked()) menu.off();
        else
        {
          menu = m_menuo;
          if (menu.isLinked()) menu.off();
          else menu = null;
        }
        m_menum.off();
        m_menuc.off();
        m_overlay.off();
        super.setWidthHeight(m_width2, m_height2);
        m_terrain.setWidthHeight(m_width2, m_height2);
        sizeInit2();
        if (m_width2 > m_height2) m_overhead.setScale(m_width2 * 64);
        else m_overhead.setScale(m_height2 * 64);
        overheadScrollChange();
        if (menu != null && menu.m_square != 0)
        {
          if (m_menuHide)
          {
            menuShow(menu);
            menuHide(menu);
          }
          else
          {
            m_overlay.off();
            menuShow(menu);
          }
        }
      }
      // wait here while paused
      if (!m_pause || !isRunning()) return resized;
      render();
      waitMs(32);
    }
  }

  @Override
  public void setWidthHeight(int width, int height)
  {
    if ((width & 1) != 0) width++;
    m_scalemin = width << 6;
    int smin = height << 6;
    if (smin < m_scalemin) m_scalemin = smin;
    if (m_width != 0)
    {
      // applied later by screenResize
      m_width2 = width;
      m_height2 = height;
    }
    else
    {
      m_width2 = width;
      m_height2 = height;
      super.setWidthHeight(width, height);
    }
  }

  void sizeInit()
  {
    if (m_terrain != null)
    {
      remove(m_terrain);
      m_terrain.destroy();
    }
    m_terrain = new Vterrain(m_width, m_height, true);
    m_terrainName = null;
    sizeInit2();
    m_terrain.setZ(8388607);
  }

  void sizeInit2()
  {
    int height = m_height;
    m_terrain.move(m_camdist);
    m_camdist = CAMDIST;
    int min = m_width < height ? m_width : height;
    int horizon = height >> 2;
    int zoom = 15728640 / min;
    if (zoom < 32768) zoom = 32768;
    m_camheight = fmul(CAMHEIGHT * horizon / 200, zoom);
    int dist = fmul(CAMDIST, zoom);
    m_camdist = dist > 1677675 ? 1677675 : dist;
    m_terrain.setHeight(m_camheight);
    m_ty0 = m_terrain.m_wy;
    m_terrain.move(-m_camdist);
    m_terrain.setHorizon(horizon);
    m_terrain.setSkyGradient(SKYTOP, SKYBOT);
  }

  void sound(String id)
  {
    if (!m_soundOff && isRunning() && !m_display.audio(id)) m_soundOff = true;
  }

  void soundOn(boolean on)
  {
    m_soundOff = !on;

    Vtext item = m_soundMenu;
    if (item != null)
    {
      if (on) item.setText("Sound: On");
      else item.setText("Sound: Off");
    }
    prefSave();
  }

  Vsprite sprite2d(Vsprite parent, int pic, int x, int z, int id, int scaleMin)
  {
    Vsprite sprite = new Vsprite();
    sprite.setImage(m_lib, pic);
    sprite.setXyi(x, z);
    sprite.setId(id);
    sprite.setScaleMin(scaleMin);
    parent.add(sprite);
    return sprite;
  }

  Vsprite spriteTerrain(int pic, int wx, int wz, int size, int scaleMin)
  {
    Vsprite sprite = new Vsprite();
    spriteTerrainf(sprite, pic, wx << 15, wz << 15, size, scaleMin);
    return sprite;
  }

  void spriteTerrainf(Vsprite sprite, int pic, int wx, int wz, int size, int scaleMin)
  {
    sprite.setImage(m_lib, pic);
    int height = sprite.getHeight();
    if (height == 0) return;
    sprite.setScale(fdiv(size, height << 15));
    sprite.setScaleMin(scaleMin);
    sprite.setWxyz(wx, m_contour.getHeight(wx, wz), wz);
    m_terrain.add(sprite);
  }

  Vsprite spriteTerrainRot(int pic, int dx, int dz, int size, int scaleMin, boolean shadow)
  {
    // place relative to the ball in the camera's frame
    int x1 = m_ball.getWx();
    int z1 = m_ball.getWz();
    int rx = m_terrain.rotateX(dx, dz) + x1;
    int rz = z1 + m_terrain.rotateZ(dx, dz);
    Vsprite sprite = new Vsprite();
    spriteTerrainf(sprite, pic, rx, rz, size, scaleMin);
    sprite.m_shadow = shadow;
    return sprite;
  }

  void terrainInit(String terrainName)
  {
    if (terrainName.equals(m_terrainName)) return;
    m_terrainName = terrainName;
    VpolyTerrain contour = m_contour;
    if (contour == null) contour = new VpolyTerrain();
    else contour.off();
    m_ballp.setGround(contour);
    Vphob.setGravity(-GRAVITY);
    m_contour = contour;
    m_terrain.m_contour = contour;
    m_terrain.m_lib = m_lib;
    contour.setZ(8388607);
    int width = m_width;
    int height = m_height;
    m_swf.make(m_display, contour, terrainName, POLYDIM, POLYDIM, 16900, 64, 0);
    // map each drawing color to a texture and its physics
    int colors[] = contour.m_color;
    for (int i = 0; i < contour.m_colorn; i++)
    {
      int val = colors[i];
      int r = (val >> 16) & 0xff;
      int g = (val >> 8) & 0xff;
      int b = val & 0xff;
      int type;
      int restitution = 2048;
      int friction = 32768;
      if (r == 0 && g == 0 && b != 0)
      { // water
        type = 3;
        restitution = 0;
      }
      else if (r == 0 && g != 0 && b == 0)
      {
        type = 1;
        b = g;
        friction = 9830;
      }
      else if (r != 0 && g == 0 && b == 0)
      {
        friction = 19660;
        type = m_course + 4;
        b = r;
      }
      else if (r == 0 && g != 0 && b != 0)
      { // green
        type = 2;
        friction = 9830;
      }
      else if (r != 0 && g == 0 && b != 0)
      {
        type = m_course + 8;
        friction = 16384;
      }
      else if (r != 0 && g != 0 && b == 0)
      {
        friction = 22937;
        type = m_course + 12;
        b = r;
      }
      else
      {
        type = m_course + 16;
        friction = 16384;
      }
      contour.setTexture(i, m_lib, type);
      contour.setColor(i, b);
      contour.setFrictionRestitution(i, friction, restitution);
    }
    contour.makeHeight();
    Vsprite mesh = m_overhead = new Vsprite();
    mesh.setZ(8388607);
    contour.setScale(32768);
    mesh.add(contour);
    if (width > height) mesh.setScale(width * 64);
    else mesh.setScale(height * 64);
  }

  void topInsert()
  {
    if (m_random) return;
    int key = m_oscore << 8 | m_score;
    int course = m_course;
    for (int i = 0; i < TOPN; i++)
    {
      int pref = PREFS_TOP + (i << 2);
      int sa = prefRead(pref);
      int ca = prefRead(pref + 2);

      if ((key & 0xff) > (sa & 0xff) && sa != 0) continue;
      prefWrite(pref, key);
      prefWrite(pref + 2, course);
      key = sa;
      course = ca;
      // shift the rest down
      for (int j = i + 1; j < TOPN; j++)
      {
        int pref2 = PREFS_TOP + (j << 2);
        sa = prefRead(pref2);
        ca = prefRead(pref2 + 2);
        prefWrite(pref2, key);
        prefWrite(pref2 + 2, course);
        key = sa;
        course = ca;
      }
      break;
    }
  }

  void topShow()
  {
    if (m_random)
    {
      m_random = false;
      return;
    }
    Vtext on;
    Vsprite menu = new Vsprite();
    menu.setColor(MENUCOLORBG);
    menu.setWidthHeight(Vtext.getFontDefault().stringWidth("\t\tDesertFronds"), 0);
    menu.addCenterBs("Top Scores");
    StringBuffer sb = m_sb;
    for (int i = 0; i < TOPN; i++)
    {
      int pref = PREFS_TOP + (i << 2);
      int pp = prefRead(pref);
      int opars = pp >> 8;
      int pars = pp & 0xff;
      if (pars == 0)
      {
        menu.addBs("--\t--\t--");
        continue;
      }
      int course = prefRead(pref + 2);
      sb.setLength(0);
      sb.append(pars);
      sb.append('\t');
      if (opars == 0) sb.append("--");
      else sb.append(opars);
      sb.append('\t');
      if (course < 0 || course >= COURSEN) course = 0;
      sb.append(m_courseName[course].substring(2));
      on = menu.addBs(sb.toString());
      if (pars == m_score && opars == m_oscore && course == m_course) on.setTextColor(0xffffff00);
    }
    addCenter(menu);
    menu.m_sy = 131072;
    while (isRunning())
    {
      if (screenResize())
      {
        menu.off();
        addCenter(menu);
      }
      char c = keyGet();
      if (c == '\u0005' || c == '\u0006' || c == '\b' || c == '\n' || c == '5' || c == ' ') break;
      renderWait();
    }
    menu.off();
    menu.removeAll();
  }

  void tracerOff()
  {
    for (int i = 0; i < TRACERN; i++)
    {
      Vsprite sprite = m_tracer[i];
      if (sprite != null) sprite.off();
    }
  }

  void wind()
  {
    // drift speed and direction toward targets, picking new targets when reached
    int dm = m_windMph2 - m_windMph >> WINDBITS;
    if (dm == 0) m_windMph2 = m_display.time() & 0x3ffff;
    else if (dm > 0) m_windMph += WINDSTEP;
    else m_windMph -= WINDSTEP;
    int da = m_windAngle2 - m_windAngle >> WINDBITS;
    if (da == 0) m_windAngle2 = m_display.time() & 0x7fff;
    else if (da > 0) m_windAngle += 2;
    else m_windAngle -= 2;

    m_overlayWind.setNumber(m_windMph + 16384 >> 15);
    int angle = m_windAngle;
    if (m_state != STATEOVERHEAD && m_terrain != null) angle += m_terrain.getHeading();
    angle &= 0x7c00;
    if (angle != m_windArrow.m_rotate)
    {
      m_windArrow.m_rotate = angle;
      int wzi = Vmenu.m_hd ? WINDSZ << 1 : WINDSZ;
      m_windSwf.make(m_display, m_windArrow, "arrow", wzi, wzi, 48, 2, angle);
    }
  }

  private final boolean yesNo(final String yes)
  {
    boolean is = false;
    Vmenu menu = new Vmenu();
    menu.add(yes);
    char yesc = yes.charAt(0);
    menu.select(yesc);
    menu.add("No, Continue", 'Z');
    mend(menu, true);
    addCenter(menu);
    while (isRunning())
    {
      if (screenResize())
      {
        menu.off();
        addCenter(menu);
      }
      char c = menu.key(keyGet(), m_mousex, m_mousey);
      if (c == yesc)
      {
        is = true;
        break;
      }
      else if (c == 'Z') break;
      render();
      waitMs(32);
    }
    menu.off();
    menu.removeAll();
    return is;
  }

  void dispose()
  {
  }

  boolean eval()
  {
    return false;
  }

  int evalHash(int pin)
  {
    return pin >> 11 & 0x1f | pin << 5 & 0xffff;
  }

  // select, '5', space or enter
  final boolean keyFire(char c)
  {
    return c == '\u0005' || c == '5' || c == ' ' || c == '\n';
  }

  void playerLoad()
  {
  }
}
