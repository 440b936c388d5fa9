/*
 * A screen-wide strip, TILEH tall and pinned to the bottom edge, that holds icon sprites placed
 * left to right in TILEW-wide slots.
 */
package v;

public class Vpanel extends Vsprite
{
	public static final int TILEW=54;

	public static final int TILEH=24;

	int m_icx;

	Vilib m_lib;

	Vfont m_font;
	int m_statush;

	public void addIcon(int pic,int id)
	{
		Vsprite vs=new Vsprite();
		vs.setAlpha(1<<14);
		vs.setImage(m_lib,pic);
		// Centers the icon in the next slot: a 40-wide image in the first slot gets
		// x=(54-40)>>1=7.
		vs.setXyi(m_icx+((TILEW-vs.m_width)>>1),m_statush+((TILEH-vs.m_height)>>1));
		m_icx+=TILEW;
		vs.setId(id);
		add(vs);
	}

	@Override
	public void setWidthHeight(int screenWidth,int screenHeight)
	{
		m_width=screenWidth;
		m_height=TILEH;
		setXyi(0,screenHeight-m_height);
	}

	public Vpanel(Vilib lib)
	{
		m_lib=lib;
		m_color=1<<30;
		m_font=Vtext.getFontDefault();
		m_statush=0;
		setZ(-1000);
	}
}
