/*
 * Builds a 256×256 byte height grid from edge and material-colour data, smooths it, and samples it
 * bilinearly to get terrain height and slope lighting. makeHeight fills m_zcache row by row, then
 * blurs it; getHeight interpolates inside a cell; getLighting shades a texel by the height drop
 * across half a cell; draw walks screen pixels, picks a texel and lights it. makeHeight must run
 * before getHeight, and setNcolors before setFrictionRestitution.
 */
package v;

//********************************************************
// class VpolyTerrain
//********************************************************
//
// Terrain layer: height cache, textured and lit drawing,
// and per-material contact properties.
//
//   m_restitution[color]   - normal restitution per material color
//   m_friction[color]      - tangential friction per material color
//
public class VpolyTerrain extends Vpolyn
{
//********************************************************
//  Lighting
//********************************************************

  static final boolean HDOUBLE4=true,SMOOTH_SHADING=true;
  /**
   * Textures are 64×64 texels, and texture coordinates carry 14 fraction bits.
   */
  static final int TEXBITS=6,TEXSHIFT=14,TEXSIZE=1<<(TEXBITS*2);
  static final int TEXDIM=1<<TEXBITS,TEXMASK=(1<<TEXBITS)-1;
  static final int TEXFRACMASK=(1<<TEXSHIFT)-1;
  static final int ZCDBITS=3;
  static final int ZCDIA=1<<ZCDBITS;
  static final int ZCFRAC=16;
  static final int ZCR=1;
  /**
   * shade divides by 1<<15, so with smooth shading a channel moves at most half its value up or
   * down.
   */
  static final int LIGHTMAX=(SMOOTH_SHADING)?0x4000:0x8000;
  static final int LIGHTMIN=-LIGHTMAX;

//********************************************************
//  Dem
//********************************************************

  static final int ZCBITS=8,ZCSIZE=1<<(ZCBITS*2),ZCDIM=1<<ZCBITS;
  /**
   * Heights use 12 fraction bits; ZHMASK keeps the in-cell fraction used as an interpolation
   * weight.
   */
  static final int ZHS=12,ZHI=1<<ZHS,ZHMASK=ZHI-1;
  static final int LIGHTSHIFT=(SMOOTH_SHADING)?1:0;
  static final int HDIA=8,HDIABITS=3;
  /**
   * 0x8000 is half a cell in 16.16 coordinates, the offset of the second lighting sample.
   */
  static final int ZL=0x8000,WORLDDIMF=1<<24;

//********************************************************
//  Dimensions
//********************************************************

  public static final int WORLDBITS=9,WORLDDIM=1<<WORLDBITS;
  /**
   * The grid is indexed as x plus z times ZCDIM and holds unsigned heights.
   */
  public byte[] m_zcache;
  /**
   * This is the height returned outside the grid: cell zero's value in ZHS fixed point.
   */
  int m_zout;
  int [] m_friction; // tangential friction per material color
  int [] m_restitution; // normal restitution per material color

//********************************************************
//  blur
//********************************************************

  void blur(byte zc[], byte zc2[], int cbits) {
    // blur2 transposes, so the first pass smooths rows into zc2 and the second smooths columns
    // back into zc.
    int ss=ZCDIM;
    blur2(zc2,zc,ZCDIM,ss,cbits);
    blur2(zc,zc2,ZCDIM,ss,cbits);}

//********************************************************
//  blur2
//********************************************************
//
// Blurs each row of zc2 and writes it as a column of zc
// (transposed). The shift is fixed at 2; cbits is not used.
//

  void blur2(byte zc[], byte zc2[], int power2, int ss, int cbits) {
    // Inner samples use weights 1-2-1 over 4. The row ends use 3-1 over 4, so the result stays
    // within 0..255. For example, 10,20,30 gives (10+40+30)>>2=20.
    int jss1=0;
    for(int kss=0;kss<ss;kss++) {
      int v=zc2[jss1]&255,i=jss1+1,v2=zc2[i]&255;
      zc[kss]=(byte)(((v<<1)+v+v2)>>2);
      int js=kss+ss;
      jss1+=power2;
      int js1=jss1-1;
      while(i<js1) {
        i++;
        int v3=zc2[i]&255;
        zc[js]=(byte)((v+(v2<<1)+v3)>>2);js+=ss;v=v2;v2=v3;}
      int v3=zc2[js1]&255;
      zc[js]=(byte)((v2+(v3+(v3<<1)))>>2);}}

//********************************************************
//  draw
//********************************************************

  @Override
  void draw(int rgb[], int stride, int height, int x0, int y0, int x1, int y1) {
    // skip moves i from column x1 back to x0 on the next row.
    int sscale=0x40000000/m_sscale,skip=stride-(x1-x0);
    int cx=m_sx0,cy=m_sy0;m_cachey=-1;
    int x,fx,texRow;
    int texr[]=null,fy,i=y0*stride+x0;
    for(;y0<y1;y0++) {
      fy=(y0-cy)*sscale;
      // The texture row wraps with TEXMASK, so the 64×64 texture tiles.
      texRow=((fy>>TEXSHIFT)&TEXMASK)<<TEXBITS;
      fx=(x0-cx)*sscale;
      for(x=x0;x<x1;x++) {
        int tc=fx>>EXSHIFT;
        // The texture array is fetched again only when the position leaves the cached row or x
        // span.
        if(m_cachey!=fy>>(TEXSHIFT+1) || m_cachex0>tc || tc>=m_cachex1)
          texr=m_texlib.getPicture(m_texlibi[getXy2(fx,fy)]).m_rgb;
        rgb[i]=getLighting(fx,fy,texr[texRow+((fx>>TEXSHIFT)&TEXMASK)]);
        i++;fx=fx+sscale;}
      i=i+skip;}}

//********************************************************
//  getHeight
//********************************************************
//
// Bilinear interpolation of the height cache, result in ZHS fixed point.
//

  public final int getHeight(int x, int z) {
    // Coordinates are 16.16. The last row and column count as outside, because interpolation reads
    // the +1 neighbours.
    int cx=x>>16,cz=z>>16;
    if(cx<0 || cx>=ZCDIM-1 || cz<0 || cz>=ZCDIM-1) return m_zout;
    int ix=cx|(cz<<ZCBITS);
    byte zc[]=m_zcache;
    byte zc00=zc[ix],zc10=zc[ix+1],zc01=zc[ix+ZCDIM],zc11=zc[ix+ZCDIM+1];
    int zcv,zcx;
    // Equal corners skip the multiply, and a fully flat cell returns at once.
    if(zc00==zc10) {
      zcv=(zc00&255)<<ZHS;
      if(zc10==zc01 && zc10==zc11) return zcv;}
    else zcv=((zc00&255)<<ZHS)+((zc10&255)-(zc00&255))*((x>>4)&ZHMASK);
    if(zc01!=zc11) zcx=((zc01&255)<<ZHS)+((zc11&255)-(zc01&255))*((x>>4)&ZHMASK);
    else zcx=(zc01&255)<<ZHS;
    // The x-blended top and bottom rows are then blended along z.
    return (zcv!=zcx)?zcv+(((zcx-zcv)*((z>>4)&ZHMASK))>>ZHS):zcv;}

//********************************************************
//  getLighting
//********************************************************

  final int getLighting(int x, int z, int texel) {
    // A higher point here than down the diagonal gives a positive shade and brightens the texel. A
    // flat spot returns the texel unchanged.
    int zc=((getHeight(x,z)-getHeight(x+ZL,z+ZL))>>LIGHTSHIFT);
    return (zc!=0)?shade(texel,zc):texel;}

//********************************************************
//  getTexture
//********************************************************

  public int getTexture(int x, int z) {
    int ix=getXy(x,z);return m_texlibi[ix];}

//********************************************************
//  makeHeight
//********************************************************

  public void makeHeight() {
    byte zc[]=m_zcache;
    // The cache is allocated only on the first call; later calls overwrite it.
    if(zc==null) zc=allocByte(ZCSIZE);
    byte hh=(byte)m_color[0];int bkx=m_ybucket[0];
    int zx,ndx=0,em[]=m_et;
    // Each row starts at colour 0's height. Each edge in the row's bucket ends a run at its x
    // start and switches to that edge's material height. The remainder of the row takes the last
    // height.
    for(int cy=1;cy<=ZCDIM;cy++) {
      int cyb=m_ybucket[cy<<1];
      byte hh2=hh;
      for(zx=0;bkx<cyb;bkx++) {
        int mm=em[bkx],mmf=(mm&X0MAX)>>5;
        for(;zx<mmf;zx++,ndx++) zc[ndx]=hh2;
        hh2=(byte)m_color[(mm>>TSHIFT)&TMAX];}
      for(;zx<ZCDIM;zx++,ndx++) zc[ndx]=hh2;}
    byte zcout[]=allocByte(ZCSIZE);
    // Each blur call is two passes, so the grid is smoothed four times in all.
    blur(zc,zcout,2);blur(zc,zcout,2);
    deleteByte(zcout);m_zcache=zc;int zcv=zc[0]&255;
    m_zout=zcv<<ZHS;}

//********************************************************
//  setFrictionRestitution
//********************************************************
//
// Per-material contact properties.
//

  public void setFrictionRestitution(int color, int friction, int restitution) {
    // The colour must be below the count given to setNcolors.
    m_friction[color]=friction;m_restitution[color]=restitution;}

//********************************************************
//  setNcolors
//********************************************************

  @Override
  void setNcolors(int nc) {
    super.setNcolors(nc);
    // Fresh zeroed arrays replace the old ones, so properties set before this call are lost.
    m_friction=new int[nc];m_restitution=new int[nc];
  }

//********************************************************
//  darken
//********************************************************

  int darken(int rgb, int shade) {
    // At or below LIGHTMAX each channel is halved; the mask stops bits crossing channels. Above
    // it, channels scale by shade/32768.
    if(shade<=LIGHTMAX) return rgb>>1&0x7f7f7f;
    return ((((rgb>>16)&255)*shade>>15)<<16) | ((((rgb>>8)&255)*shade>>15)<<8) | (((rgb&255)*shade>>15));}

//********************************************************
//  shade
//********************************************************

  int shade(int rgb, int shade) {
    int r,g,b;
    // After clamping, each channel becomes c+c*shade/32768, clipped to 0..255. For example, red
    // 200 at 0x4000 gives 300, which clips to 255.
    if(shade<LIGHTMIN)shade=LIGHTMIN;else if(shade>LIGHTMAX)shade=LIGHTMAX;
    r=(rgb>>16)&255;r=r+(r*shade>>15);if(r<0)r=0;else if(r>255)r=255;
    g=(rgb>>8)&255;g=g+(g*shade>>15); if(g<0)g=0;else if(g>255)g=255;
    b=rgb&255;b=b+(b*shade>>15);      if(b<0)b=0;else if(b>255)b=255;
    return (r<<16)|(g<<8)|b;}}
