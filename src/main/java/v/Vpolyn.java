package v;

public class Vpolyn
extends Vsprite{

static
final boolean CACHESTAT = false;

static
final boolean CACHEON = true;

static
final int EXROUND = 1024;

static
final int EXSHIFT = 11;

static
final int EXBITS = 4;

static
final int X0BITS = 13;

static
final int X0MAX = (1<<X0BITS)-1;

static
final int XSTEPMAX = (1<<12)-1;

static
final int EYROUND = 1<<14;

static
final int EYSHIFT = 15;

static
final int EYBITS = 0;

static
final int XSTEPSHIFT = 19;

static
final int XSTEPBITS = 13;

static
final int TMAX = 63;

static
final int TSHIFT = 13;

static
final int TBITS = 6;

public int m_colorn;
public int[] m_color;

int m_etn;
int[] m_et;
public int m_rotate;

int[] m_ybucket;
int[] m_ylast;

Vilib m_texlib;
int[] m_texlibi;

int m_cachet;
int m_cachex0;
int m_cachex1;
int m_cachen;
int m_cachey;
int m_cachehit;

int m_etgapy;
int m_etgapn;

int m_widthf;
int m_heightf;

   
public int addColor(int color){
   int i=0;
   while(i<m_colorn)
      if(m_color[i]==color)return i;
      else i++;
   if(i==m_color.length || i>TMAX)return 0;
   m_colorn++;
   m_color[i] = color;
   return i;}


// edge entry: bits 0-12 x0, bits 13-18 color index, bits 19-31 signed x step
void addEdge(int x0,int y0,int x1,int other,
             int color,boolean isx0){
   // x0 must fit its 13-bit field, so larger values are pinned to 8191 and negative ones to 0.
   if(x0>X0MAX)x0=X0MAX;
   else if(x0<0)x0=0;
   int dx=x1-x0;
   if(dx<-XSTEPMAX)dx=-XSTEPMAX;
   else if(dx>XSTEPMAX)dx=XSTEPMAX;
int i=m_ybucket[y0],
end=m_ybucket[y0+1];
if(y0+1==m_etgapy)
end-=m_etgapn;
   int et_x;
   int[] et = m_et;
   // Entries stay sorted by x0; on equal x0 a starting edge goes before any whose step is not
   // larger than dx, and other edges go after all equal ones.
   while(i<end &&((et_x = et[i]&X0MAX)<x0 ||
       et_x==x0 && (!isx0|| (dx>=(et[i]>>XSTEPSHIFT))))){
      i++;}

// The edge table keeps one free gap of m_etgapn slots at the end of bucket m_etgapy-1, so a run of
// inserts into the same row costs no shifting of later buckets.
if(m_etgapn==0){//no gap anymore, grow the array and open a new gap after this bucket
m_etgapn=1024<<1;
m_et=allocInt(m_etn+=m_etgapn);System.arraycopy(et,0,m_et,0,end);System.arraycopy(et,end,m_et,end+m_etgapn,m_etn-end-m_etgapn);//copy before and after gap, make bigger
deleteInt(et);et=m_et;
for(int j=y0+1;j<=m_height;j++)
m_ybucket[j]+=m_etgapn;}
else{
if(y0+1<m_etgapy){
//move the gap back to the end of this bucket
System.arraycopy(et,end,et,end+m_etgapn,m_ybucket[m_etgapy]-m_etgapn-end);
for(int j=y0+1;j<m_etgapy;j++)
m_ybucket[j]+=m_etgapn;}
else if(m_etgapy<y0+1){
//move the gap forward to the end of this bucket
int gap=m_ybucket[m_etgapy];
System.arraycopy(et,gap,et,gap-m_etgapn,m_ybucket[y0+1]-gap);
for(int j=m_etgapy;j<y0+1;j++)
m_ybucket[j]-=m_etgapn;
if(y0>=m_etgapy){//us behind gap, offset by m_etgapn
// Once the gap has moved past this bucket, its entries shifted down by m_etgapn, so the scan
// result and end are moved with them.
i-=m_etgapn;end-=m_etgapn;}}}
// The gap now sits right after this bucket and loses the one slot used below.
m_etgapy=y0+1;m_etgapn--;
System.arraycopy(et,i,et,i+1,end-i);
// Packs the entry as bits 0-12 x0, 13-18 color index, 19-31 step; dx is already clamped to ±4095
// so the shift keeps its sign, and color must stay below 64.
et[i] = x0|(dx<<XSTEPSHIFT)|(color<<TSHIFT);}


@Override
void draw(int[] pixels,int stride,int winHeight,int left,int top,int right,int bottom){
   int step;
   // step is the source advance per pixel in 1/32768 units, so 1073741824/m_sscale equals
   // 32768*32768/m_sscale; at scale 32768 it is exactly one cell per pixel.
   if(m_sscale==32768)
      step=32768;
   else
      step=1073741824/m_sscale;
   int p=top*stride+left;
   int skip=stride-(right-left);
   int fx0=(left-m_sx0)*step;
   int[] et=m_et;
   int fy=(top-m_sy0)*step;
   for(;top<bottom;top++){
      int Cy=fy>>EYSHIFT;
      int i=m_ybucket[Cy],
      end=m_ybucket[Cy+1];
      int rgb=m_color[0];
      int x=left;
      int fx=fx0;
      while(i<end && x<right){
         int e=et[i];
         int ex0=(e&X0MAX)<<EXSHIFT;
         int edx=e>>XSTEPSHIFT<<EXSHIFT;
         int ex1=ex0+edx;
         // An edge with a negative step is swapped so ex0<=ex1 and edx is never negative in the
         // coverage math.
         if(ex1<ex0){
            edx=-edx;
            int t=ex1;
            ex1=ex0;
            ex0=t;}
         int ecell=ex0&~0x7fff;
         //solid run up to the pixel where the edge starts
         for(;fx<ecell && x<right;fx+=step,x++){
            if(rgb!=0)
               pixels[p]=rgb;
            p++;}
         int rgb1=m_color[e>>TSHIFT&TMAX];
         int enext=ecell+32768;
         //anti-aliased pixels covered by the edge
         while(fx<ex1 && x<right){
            int cover;
            if(ex1<=enext)
               cover=(ex0&0x7fff)+(edx>>1);
            else if(fx<enext){
               int d=enext-ex0;
               cover=32768-(d*d/edx>>1);}
            else if(fx>=(ex1&~0x7fff)){
               int d=ex1&0x7fff;
               cover=d*d/edx>>1;}
            else
               cover=32768-fdiv((fx&~0x7fff)+16384-ex0,edx);
            int next=rgb1;
            if(rgb1==0)
               rgb1=pixels[p];
            int back;
            if(rgb==0)
               back=pixels[p];
            else
               back=rgb;
            pixels[p]=bilurpRgb(rgb1,back,cover);
            p++;
            fx+=step;
            x++;
            rgb1=next;}
         i++;
         rgb=rgb1;}
      // A transparent run to the row end only advances p and leaves the pixels untouched.
      if(rgb==0){
         int n=right-x;
         if(n>0)
            p+=n;}
      else
         for(;x<right;x++){
            if(rgb!=0)
               pixels[p]=rgb;
            p++;}
      fy+=step;
      p+=skip;}}


public int finish(){m_csum++;

   int i=m_ybucket[m_etgapy];//start of data after the gap
   // Closes the gap so bucket data is contiguous before drawing or lookups; the returned count
   // leaves out the unused slots.
   if(m_etgapn!=0 && m_etgapy<=m_height){
   System.arraycopy(m_et,i,m_et,i-m_etgapn,m_etn-i);//until end of data move down to close the gap
for(int j=m_etgapy;j<=m_height;j++)
m_ybucket[j]-=m_etgapn;}

// Seeds the per-row lookup cursor that getXy2 walks back and forth from.
for(int j=0;j<m_height;j++)
m_ylast[j]=m_ybucket[j];

return m_etn-m_etgapn;}


	   public int getRgb(int x, int y) {
		return m_color[getXy(x,y)];}
	   
	   public final int getXy2(int x, int y){

// return the color index at x in the bucket of y,
// and update the cached x range over which it stays the same

int Cx=x>>EXSHIFT;
int Cy=y>>EYSHIFT;
m_cachey = Cy;
m_cachex0=0;
int end = m_ybucket[Cy+1];
int[] et = m_et;
int i=m_ylast[Cy];
if(i<end){
   int et_x;
   int et_dx;
   int et_po;
   int color;
   //step back from the last position until an edge lies left of x
   while(true){
      int e=et[i];
      et_x=e&X0MAX;
      et_dx=e>>XSTEPSHIFT;
      et_po=et_x+et_dx;
      // Stops going back once the edge lies wholly left of x; reaching the first entry of the row
      // means the background color 0.
      if(Cx>=et_x && Cx>et_po){
         m_cachex0=et_dx<0?et_x:et_po;
         color=e>>TSHIFT&TMAX;
         if(++i==end){
            m_cachex1=Integer.MAX_VALUE;
            m_cachet=0;
            return 0;}
         break;}
      if(i==m_ybucket[Cy]){
         color=0;
         break;}
      i--;
      m_ylast[Cy]=i;}
   //step forward over the edges left of x
   for(;i<end;i++){
      int e=et[i];
      et_x=e&X0MAX;
      et_dx=e>>XSTEPSHIFT;
      et_po=et_x+et_dx;
      // An edge whose span contains x is placed by its interpolated x at this y, using the
      // fraction of y within the row.
      if(Cx<et_x && Cx<=et_po ||
         (Cx<et_x || Cx<et_po) && x<(et_x<<EXSHIFT)+(((y>>EYBITS)&0x7fff)*et_dx>>EXBITS))
         break;
      m_ylast[Cy]=i;
      m_cachex0=et_dx<0?et_x:et_po;
      color=e>>TSHIFT&TMAX;}
   m_cachet=color;
   m_cachex1=et_dx<0?et_po:et_x;
   return color;}
m_cachex1=Integer.MAX_VALUE;
m_cachet=0;
return 0;}
	   


	   public final int getXy(int x, int y){
   if(x<0 || x>=m_widthf || y<0 || y>=m_heightf)
      return 0;
   int Cx=x>>EXSHIFT;
   // Reuses the last answer while y stays in the same row and x inside the cached run [m_cachex0,
   // m_cachex1).
   if((y>>EYSHIFT)==m_cachey && Cx>=m_cachex0 && Cx<m_cachex1)
      return m_cachet;
   return getXy2(x,y);}
    
void init(int width,int height,int etn,int ncolors){
setNcolors(ncolors);setWidthHeight(width,height);int i=(height<<EYBITS)+1;
      if(m_ybucket!=null && m_ybucket.length>=i)
         while(i-->0)
            m_ybucket[i]=0;
      else{
      m_ybucket=allocInt(i);
      m_ylast=allocInt(i);
      m_etn=etn;
      m_et=allocInt(etn);}
      m_etgapy=height;
      // The whole table starts as one gap at the end of the last row.
      m_etgapn=m_ybucket[height]=m_etn;}


   public void line(int x0,int y0,int x1,int y1,int color0,int color1){

int y00=y0>>EYSHIFT,
y01=y1>>EYSHIFT,
dy=y01-y00;
// Spans that start and end in the same row add no edges.
if(dy==0)
   return;
int other,yend,xend;
if(dy>0){
   other=color1;
   yend=y01;
   xend=x1;}
else{
   dy=-dy;
   other=color0;
   color0=color1;
   yend=y00;
   y00=y01;
   xend=x0;
   x0=x1;}
int ex=x0>>EXSHIFT;
// Step per row in 1/32768 of a cell; e.g. 4 cells over 2 rows gives 65536, i.e. 2 cells a row.
int et_dx=(xend>>EXSHIFT)-ex<<15;
if(dy>1)
   et_dx/=dy;
int fx=ex<<15;
for(int y=y00;y<yend;y++){
   int fx1=fx+et_dx;
   if(y>=0 && y<m_height)
      addEdge(fx>>15,y,fx1>>15,other,color0,y==y00);
   fx=fx1;}
      }

public void setColor(int w,int c){
m_color[w] = c;}

void setNcolors(int ncolors){
   m_color=new int[ncolors];
   m_texlibi=new int[ncolors];
   // Index 0 is kept as the background color, so new colors start at 1.
   m_colorn=1;}


public void setTexture(int w,Vilib lib,int i){
m_texlib = lib;
m_texlibi[w]=i;}

      
@Override
public void setWidthHeight(int width, int height) {
	super.setWidthHeight(width, height);
   m_widthf = width<<15;
   m_heightf = height<<EYSHIFT;	
}
   

}
