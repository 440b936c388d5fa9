/*
 * Renders a height-field landscape into an int pixel buffer by marching one ray for each pair of
 * screen columns, then draws sprites projected from world coordinates on top. renderChangeDetect
 * folds camera position, heading, horizon and size into a checksum and sets m_render when it
 * changes; draw and renderTerrain read that flag to decide whether the terrain must be recast. The
 * heading is kept as 15-bit fixed-point cosine and sine in m_hcos and m_hsin, which the ray setup,
 * move, rotateX, rotateZ and sprite projection all share. setSkyGradient must run before any
 * terrain pass, because it allocates m_sky and m_skywrite, which drawTerrain reads for every
 * column.
 */
package v;

public class Vterrain extends Viewport {

    static final boolean ZGH = true;
    static final int ZMAG = 4;
    static final int ZHS = 12;
    static final int ZHB = 4;
    static final int ZBSHIFT = 1;
    static final int ZDSHIFT = 5;
    /**
     * Distance at which a ray stops marching; since 8175 >> 5 is 255, the distance stored in a
     * pixel's top byte always fits in one byte.
     */
    static final int ZMAX = 8176;
    /**
     * Rays start this many step units out from the camera, so ground nearer than that is never
     * sampled.
     */
    static final int ZSKIP = 256;
    static final int LPEAK = 0;
    /**
     * Cap on the adaptive step multiplier used while a ray is above the ground.
     */
    static final int ZSTEPMAX = 32;
    static final int m_D = 1024;
    static final boolean SMOOTH = true;
    static final int TEXSHIFT = 13;
    static final int TEXFRACMASK = (1 << TEXSHIFT) - 1;
    public static final int COLINC = 2;
    static final int LIGHTSHIFT = 1;

    public VpolyTerrain m_contour;
    /**
     * Horizon screen row, plus the heading's cosine and sine with 1 << 15 meaning 1.0, so a new
     * instance starts at cosine 1 and sine 0.
     */
    public int m_horizon, m_hcos = 1 << 15, m_hsin;
    int m_heading;
    public Vilib m_lib;
    int[] m_sky;
    int[] m_texi;
    /**
     * Per column, the topmost row that terrain reached in the last pass drawn from row 0; it lets
     * later passes skip rays and limit sky refills.
     */
    short[] m_skywrite;
    /**
     * Set when the cached terrain image in m_rgb is stale and must be recast.
     */
    boolean m_render;

    /**
     * Without offscreen rendering the retained m_rgb buffer is released, so draw paints terrain
     * straight into the target every time.
     */
    public Vterrain(int width, int height, boolean offscreen) {
        setWidthHeight(width, height);

        if (!offscreen && m_rgb != null) {
            deleteInt(m_rgb);
            m_rgb = null;
        }
    }

    @Override
    void renderChangeDetect(final int x, final int y, final int scale) {
        // Several fields are folded into one checksum, each weighted apart, so that changes of
        // two fields do not cancel out.
        final int csum = (((((m_wx * 31 + m_wy) * 31 + m_wz) * 31 + m_heading) * 31 + m_horizon) * 31 + m_width)
                * 31 + m_height;
        if (csum != m_csum) {
            m_csum = csum;
            m_render = true;
            rescale(x, y, scale);
            // Marks the sprites' old screen area dirty; their checksums are refreshed below so the
            // next call does not treat them as moved.
            redraw(m_sx0, m_sy0, m_sx1, m_sy1); // Clear old stuff
            Vsprite o;
            for (o = m_child; o != null; o = o.m_sibling) {
                o.m_csum = ((o.m_wx * 31 + o.m_wy) * 31 + o.m_wz) * 31 + o.m_libi;
                setScreenCoords(o);
            }
        } else {
            Vsprite o2;
            for (o2 = m_child; o2 != null; o2 = o2.m_sibling) {
                final int csum2 = ((o2.m_wx * 31 + o2.m_wy) * 31 + o2.m_wz) * 31 + o2.m_libi;
                if (csum2 != o2.m_csum) {
                    o2.m_csum = csum2;
                    // Both the old and the new rectangle are repainted, so the sprite leaves no
                    // trace at its former place.
                    o2.redraw();
                    setScreenCoords(o2);
                    o2.redraw();
                }
            }
        }
    }

    public void renderTerrain() {
        if (m_render && m_rgb != null) {
            m_render = false;
            drawTerrain(m_rgb, m_width, m_height, 0, 0, m_width, m_height);
        }
    }

    @Override
    void draw(final int[] rgb, final int rw, final int rh, final int sx0, final int sy0, final int sx1,
            final int sy1) {
        if (m_rgb != null) {
            if (m_render) {
                // A partial region only rerenders that region, so the flag stays set until a pass
                // covers the full width and height.
                m_render = sx1 != m_width || sy1 != m_height;
                drawTerrain(m_rgb, rw, rh, sx0, sy0, sx1, sy1);
            }
            super.draw(rgb, rw, rh, sx0, sy0, sx1, sy1);
        } else {
            drawTerrain(rgb, rw, rh, sx0, sy0, sx1, sy1);
        }
        drawSprites(rgb, rw, rh, sx0, sy0, sx1, sy1);
    }

    private void drawSprites(final int[] rgb, final int rw, final int rh, final int sx0, final int sy0,
            final int sx1, final int sy1) {
        for (Vsprite obj = m_child; obj != null; obj = obj.m_sibling) {
            final Vilib vilib = obj.m_lib;
            if (vilib != null) {
                final int sscale = obj.m_sscale;
                int sx0c = obj.m_sx0;
                int sy0c = obj.m_sy0;
                int sx1c = obj.m_sx1;
                int sy1c = obj.m_sy1;
                int shadowh = 0;
                if (obj.m_shadow) {
                    // A shadow takes half the sprite's height, and the picture itself is shifted
                    // right by that amount.
                    shadowh = sy1c - sy0c >> 1;
                    sx0c += shadowh;
                }

                if (sx0c < sx0)
                    sx0c = sx0;
                if (sy0c < sy0)
                    sy0c = sy0;
                if (sx1c > sx1)
                    sx1c = sx1;
                if (sy1c > sy1)
                    sy1c = sy1;
                // Stays 0 whenever the clipped area is empty; otherwise it takes drawPicture's
                // result.
                obj.m_zclipped = 0;

                if (sy0c < sy1c) {
                    final int libi = obj.m_libi;
                    final int sx0f = obj.m_sx0f;
                    final int sy0f = obj.m_sy0f;
                    final int sz = obj.m_sz >> 15;
                    if (sx0c < sx1c) {
                        obj.m_zclipped = vilib.drawPicture(libi, rgb, rw, rh, sx0c, sy0c, sx1c, sy1c, sx0f, sy0f,
                                sscale, sz, obj.m_alpha);
                    }

                    if (shadowh != 0) {
                        sx0c = obj.m_sx0;
                        sy0c = obj.m_sy1 - shadowh;
                        if (sx0c < sx0)
                            sx0c = sx0;
                        if (sx0c < sx1c) {
                            // Shadow source coordinates are 15-bit fixed point, so the left shift
                            // of shadowh pixels is taken off in that scale.
                            final int sx0cf = sx0f - (shadowh << 15);
                            final int sy0cf = sy0c << 15;
                            if (sy0c < sy0)
                                sy0c = sy0;
                            if (sy0c < sy1c) {
                                vilib.getPicture(libi).drawShadow(rgb, rw, rh, sx0c, sy0c, sx1c, sy1c, sx0cf, sy0cf,
                                        sscale, sz + 1, 128);
                            }
                        }
                    }
                }
            }
        }
    }

    void drawTerrain(final int[] rgb, final int rw, final int rh, final int sx0, final int sy0,
            final int sx1, final int sy1) {
        final int shsin = m_hsin;
        final int shcos = m_hcos;

        // Vertical ray slope for the bottom row of the region; each row further up raises it by 2
        // per step unit.
        final int iterh = -2 * (sy1 - m_horizon);
        // Index one row below the region, because every write first moves up a row with dj -= rw.
        final int djbase = sy1 * rw;
        final int dj0 = sy0 * rw;

        final VpolyTerrain contour = m_contour;
        final Vilib vilib = m_lib;
        final int[] sky = m_sky;
        final int[] texlibi = contour.m_texlibi;
        contour.m_cachey = -1; // Flush those caches!
        int[] texrgb = null;
        int texi = 0;
        // One ray per pair of screen columns, marched outward from the viewer
        for (int dx = sx0; dx < sx1; dx += 2) {
            int dj = djbase + dx;
            int sklim = m_skywrite[dx];
            if (sklim < sy0)
                sklim = sy0;
            byte[] zcache = contour.m_zcache;
            int zout = contour.m_zout;
            int row = sy1;
            // Cast a ray only when terrain last reached down near this region; otherwise the
            // column gets sky alone.
            if (sklim - 2 < sy1) {
                final int rayx = (dx - (rw >> 1)) * 2;
                // Forward direction (hsin, -hcos) scaled down by 16, plus the column's sideways
                // offset rotated by the heading.
                int stepx = (rayx * shcos >> 15) - (-shsin >> 4);
                int stepz = (-shcos >> 4) + (rayx * shsin >> 15);
                int stepy = iterh;
                int px = m_wx + stepx * ZSKIP;
                int py = m_wy + stepy * ZSKIP;
                int pz = m_wz + stepz * ZSKIP;
                int inc = 1;
                boolean maxdown = true;
                int incy = 2;
                // Grows by incy whenever len grows by inc, and incy is always twice inc, so it
                // stays near 2 * len: the rise in py for one screen row at this distance.
                int heights = 512;
                for (int len = ZSKIP; len < ZMAX; len += inc) {
                    px += stepx;
                    py += stepy;
                    pz += stepz;
                    final int height = contour.getHeight(px, pz);
                    final int h = height - py;
                    if (h > 0) { // Ray is below the ground
                        // A hit is drawn only at unit step or when it lies within one row's
                        // height; a deeper hit with a coarse step is refined first.
                        if (inc <= 1 || h <= heights) {
                            final int tx = px >> 11;
                            // Fetches a new texture only when the point falls outside the
                            // contour's cached cell bounds; resetting m_cachey above forces the
                            // first fetch.
                            if (contour.m_cachey != pz >> 15 || contour.m_cachex0 > tx
                                    || tx >= contour.m_cachex1) {
                                if (px >= 0 && px < VpolyTerrain.WORLDDIMF && pz >= 0 && pz < VpolyTerrain.WORLDDIMF) {
                                    texi = texlibi[contour.getXy2(px, pz)];
                                } else {
                                    texi = 3;
                                }
                                texrgb = vilib.getPicture(texi).m_rgb;
                            }
                            // Textures are 64 by 64; bits 13 to 18 of the world coordinate pick
                            // the texel.
                            final int u = px >> TEXSHIFT & 0x3f;
                            final int v = pz >> TEXSHIFT & 0x3f;
                            final int vrow = v << 6;
                            int c00 = texrgb[vrow + u];
                            // Bilinear filtering is skipped for steep forward steps and for
                            // textures 1 and 2.
                            if (stepz < 1 << 15 && texi != 2 && texi != 1) {
                                final int u1 = u + 1 & 0x3f;
                                final int vrow1 = (v + 1 & 0x3f) << 6;
                                final int c10 = texrgb[vrow + u1];
                                final int c01 = texrgb[u + vrow1];
                                final int c11 = texrgb[vrow1 + u1];
                                // The 13-bit fraction shifted by 2 becomes a 0..32764 weight; for
                                // example px & 8191 = 4096 gives 16384, an even blend.
                                final int fx = (px & TEXFRACMASK) << 2;
                                c00 = bilurpRgb(bilurpRgb(c00, c10, fx), bilurpRgb(c01, c11, fx),
                                        (pz & TEXFRACMASK) << 2);
                            }
                            // The height drop toward the +ZL corner sets the shading, so slopes
                            // facing that way come out differently from flat ground.
                            final int shade = height - contour.getHeight(px + VpolyTerrain.ZL, VpolyTerrain.ZL + pz) >> 1;
                            if (shade != 0) {
                                c00 = contour.shade(c00, shade);
                            }
                            // Distance goes into the top byte
                            final int colour = len >> 5 << 24 | 0xffffff & c00;
                            // Fills rows upward while the ground still stands above the ray,
                            // raising the ray one screen row each time; the region's top row ends
                            // the whole march.
                            while (height > py) {
                                dj -= rw;
                                if (dj < dj0) {
                                    len = ZMAX;
                                    break;
                                }
                                rgb[dj] = colour;
                                rgb[dj + 1] = colour;
                                stepy += incy;
                                py += heights;
                                row--;
                            }
                            // The step just taken adds to heights like any other forward step.
                            heights += incy;
                            maxdown = false;
                        } else {
                            // Overshot: step back and halve the step
                            px -= stepx;
                            py -= stepy;
                            pz -= stepz;
                            len -= inc;
                            inc >>= 1;
                            incy >>= 1;
                            stepx >>= 1;
                            stepy >>= 1;
                            stepz >>= 1;
                            maxdown = false;
                        }
                    } else if (maxdown && inc < ZSTEPMAX) {
                        // The ray stayed above ground on two steps in a row, so the step is
                        // doubled.
                        heights += incy;
                        inc <<= 1;
                        incy <<= 1;
                        stepx <<= 1;
                        stepy <<= 1;
                        stepz <<= 1;
                    } else {
                        heights += incy;
                        maxdown = true;
                    }
                }
                // Only a pass that starts at row 0 records how high terrain reached, so partial
                // passes leave m_skywrite alone.
                if (sy0 == 0)
                    m_skywrite[dx] = (short) row;
            }

            // Either way the sky goes from just above the last terrain row up to skyend.
            final int skyend = m_rgb == null ? sy0 // Draw sky at top of screen
                    : sklim; // Draw sky where writing to image
            while (--row >= skyend) {
                dj -= rw;
                rgb[dj + 1] = rgb[dj] = sky[row];
            }
        }
    }

    public int getHeading() {
        return m_heading;
    }

    /**
     * Scales the low byte of c by 1 + lum / 32768 and clamps it; for example 200 with lum 16384
     * gives 300, clamped to 255.
     */
    private final int light(final int c, int lum) {
        final int rgb = c & 0xff;
        lum = rgb + (lum * rgb >> 15);
        return lum < 0 ? 0 : lum > 255 ? 255 : lum;
    }

    public void lookAt(final int x, final int z) {
        // The heading comes from the world offset to the target, with z negated to match the
        // forward direction (hsin, -hcos) used by move.
        m_hcos = fcos(m_heading = fatan2(x - m_wx, m_wz - z));
        m_hsin = fsin(m_heading);
    }

    public void move(final int z) {
        // Moves z units along the heading's forward direction; y is unchanged.
        setWxyz(m_wx + fmul(z, m_hsin), m_wy, m_wz - fmul(z, m_hcos));
    }

    /**
     * Camera-space sideways coordinate of a world offset, the same rotation setScreenCoords uses.
     */
    public int rotateX(final int wx, final int wz) {
        return fmul(wx, m_hcos) - fmul(wz, m_hsin);
    }

    public int rotateZ(final int wx, final int wz) {
        return fmul(wz, m_hcos) + fmul(wx, m_hsin);
    }

    public void setHeading(int h) {
        // Only the low 15 bits are kept, and the trig values are recomputed only when the heading
        // really changes.
        if ((h &= 0x7fff) != m_heading) {
            m_hcos = fcos(m_heading = h);
            m_hsin = fsin(h);
        }
    }

    public void setHeight(final int h) {
        // Sets the camera h above the ground at its current x and z, and does nothing until a
        // contour is set.
        if (m_contour != null)
            setWxyz(m_wx, m_contour.getHeight(m_wx, m_wz) + h, m_wz);
    }

    public void setHorizon(final int horizon) {
        m_horizon = horizon;
    }

    public void setScreenCoords(final Vsprite sprite) {
        final int wxw = sprite.m_wx - m_wx;
        final int wzw = m_wz - sprite.m_wz;
        // Depth along the view direction; outside the bounds below the sprite gets an empty
        // rectangle, which drawSprites then skips.
        final int hzx = fmul(wzw, m_hcos) + fmul(wxw, m_hsin);
        if (hzx > 262144 && hzx < 267911168) {
            final int sx = fmul(wxw, m_hcos) - fmul(wzw, m_hsin);
            final int top = sprite.m_wy - m_wy;
            final int sc = sprite.m_scale;
            // Reciprocal depth, 2^40 / hzx; for example hzx = 1 << 20 gives 1 << 20, so screen
            // offsets are 32 times the camera-space offsets.
            final long dz = 1099511627776L / hzx;
            final int sxc = (int) (sx * dz >> 15);
            final int syc = (int) (dz * top >> 15);
            // Width << 14 is half the width in 15-bit fixed point, so x is centred on the screen.
            final int xc = (m_width << 14) + sxc;
            final int yc = (m_horizon << 15) - syc;
            sprite.rescale(xc, yc, (int) (sc * dz >> 15));
            sprite.setZ((hzx >> 1) - 32768);
        } else {
            sprite.m_sx0 = sprite.m_sx1 = sprite.m_sy0 = sprite.m_sy1 = 0;
        }
    }

    public void setAboveGround() {
        // Keeps the camera at least 0x20000 above the ground beneath it, raising it only when it
        // is lower.
        final int hmin = m_contour.getHeight(m_wx, m_wz) + 0x20000;
        if (m_wy < hmin)
            m_wy = hmin;
    }

    public void setSkyGradient(final int top, final int bot) {
        m_sky = new int[m_height];
        int i = 0;
        // The gradient spans rows 0 to horizon + 10, capped at the screen height; rows below it
        // take the bottom colour.
        int y = m_horizon + 10;
        if (y > m_height)
            y = m_height;

        // Weight step per row; for example horizon 90 and height 200 give 100 rows and a step of
        // 327, reaching 32373 on row 99.
        final int gdy = 0x8000 / y;
        while (i < y) {
            m_sky[i] = bilurpRgb(top, bot, i * gdy);
            i++;
        }
        while (i < m_height)
            m_sky[i++] = bot;
        m_skywrite = allocShort(m_width);
    }

    public void setWxhz(final int wx, final int wy, final int wz) {
        // Sets the camera at (wx, wz) with wy taken as height above the ground there.
        setWxyz(wx, m_contour.getHeight(wx, wz) + wy, wz);
    }
}
