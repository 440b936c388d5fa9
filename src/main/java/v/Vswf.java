/*
 * Reads an SWF stream and passes the outlines of its shape definitions to a Vpolyn as fill-colored
 * line segments, in screen coordinates with 15 fractional bits. open reads the header and frame
 * rectangle to set a centered scale, rotated when ang is nonzero. parseTags then walks the tag
 * records, parsing the three DefineShape tags and skipping all others by their length. Shape
 * records move a pen through transformXy: straight edges go to lineTo, and curves are split by
 * quad before reaching the contour. All reading shares one buffered byte source and bit reader,
 * and m_contour must be set and initialized before open, as make does.
 */
package v;

import java.io.IOException;
import java.io.InputStream;

public class Vswf extends V {
	static final boolean TRACE = false;
	/**
	 * Maps a fill style index to the color index returned by m_contour.addColor. Entry 0 is never
	 * written, so fill index 0 yields 0, and parseShapeStyle replaces the array when a shape
	 * declares more styles than fit.
	 */
	int[] m_cmap = new int[16];

	static final int eflagsEnd       = 128;
	static final int eflagsMoveTo    = 1;
	static final int eflagsFill0     = 2;
	static final int eflagsFill1     = 4;
	static final int eflagsLine      = 8;
	static final int eflagsNewStyles = 16;

	static final int fillBits              = 64;
	static final int fillGradient          = 16;
	static final int fillLinearGradient    = 16;
	static final int fillMaxGradientColors = 8;
	static final int fillRadialGradient    = 18;

	static final int stagEnd                 = 0;
	static final int stagShowFrame           = 1;
	static final int stagDefineShape         = 2;
	static final int stagFreeCharacter       = 3;
	static final int stagPlaceObject         = 4;
	static final int stagRemoveObject        = 5;
	static final int stagDefineBits          = 6;
	static final int stagDefineButton        = 7;
	static final int stagJPEGTables          = 8;
	static final int stagSetBackgroundColor  = 9;
	static final int stagDefineFont          = 10;
	static final int stagDefineText          = 11;
	static final int stagDoAction            = 12;
	static final int stagDefineFontInfo      = 13;
	static final int stagDefineSound         = 14;
	static final int stagStartSound          = 15;
	static final int stagDefineButtonSound   = 17;
	static final int stagSoundStreamHead     = 18;
	static final int stagSoundStreamBlock    = 19;
	static final int stagDefineBitsLossless  = 20;
	static final int stagDefineBitsJPEG2     = 21;
	static final int stagDefineShape2        = 22;
	static final int stagDefineButtonCxform  = 23;
	static final int stagProtect             = 24;
	static final int stagPlaceObject2        = 26;
	static final int stagRemoveObject2       = 28;
	static final int stagDefineShape3        = 32;
	static final int stagDefineText2         = 33;
	static final int stagDefineButton2       = 34;
	static final int stagDefineBitsJPEG3     = 35;
	static final int stagDefineBitsLossless2 = 36;
	static final int stagDefineSprite        = 39;
	static final int stagNameCharacter       = 40;
	static final int stagFrameLabel          = 43;
	static final int stagSoundStreamHead2    = 45;
	static final int stagDefineMorphShape    = 46;
	static final int stagDefineFont2         = 48;

	static final boolean EDGEALIGN = false;
	static final int EDGEFRAC = 28672;

	int m_xscale, m_xscale2, m_yscale, m_yscale2, m_x0, m_y0, m_x1, m_y1;
	/**
	 * m_xswf/m_yswf is the pen in SWF units, reset to m_xswf0/m_yswf0 (minus half the frame size)
	 * so the frame center lands on m_xc/m_yc, the screen center in 1/32768 pixel; m_x/m_y is the
	 * pen after transformation.
	 */
	int m_xswf0, m_yswf0, m_xswf, m_yswf, m_xc, m_yc, m_x, m_y;
	int m_nFillBits, m_nLineBits, m_fill0, m_fill1, m_tagEnd;
	Vpolyn m_contour; // receives the lines and colors
	InputStream m_in;
	byte[] m_buf = new byte[128];
	/**
	 * m_bufn bytes of m_buf are valid and m_bufi is the next one; m_bitBuf holds the m_bitPos bits
	 * not yet consumed.
	 */
	int m_bufn, m_bufi, m_filePos, m_bitPos, m_bitBuf;

	/**
	 * Projects the point onto the segment with t in 1/32768 units; a point equal to an endpoint
	 * gives 0, and a zero-length segment or a foot outside [0,1) gives Integer.MAX_VALUE.
	 */
	int distanceSquaredToLine(int x, int y, int x0, int y0, int x1, int y1) {
		int dx0 = x - x0;
		int dy0 = y - y0;
		if ((dx0 == 0 && dy0 == 0) || (x == x1 && y == y1))
			return 0;

		int dx = x1 - x0;
		int dy = y1 - y0;
		if (dx == 0 && dy == 0)
			return Integer.MAX_VALUE;

		// Find scalar where line and point form orthogonal lines
		int tx = dx0 * dx + dy0 * dy;
		// Example: point (5,5) and segment (0,0)-(10,0) give tx 50 and t 16384, so the foot is
		// (5,0) and the result is 25.
		int t = (tx << 15) / (dx * dx + dy * dy);
		if (t < 0 || t >= (1 << 15))
			return Integer.MAX_VALUE;

		// calculate shortest distance
		dx = (t * dx >> 15) + x0 - x;
		dy = (t * dy >> 15) + y0 - y;
		return dx * dx + dy * dy;
	}

	int getByte() {
		initBits();
		return read();
	}

	/**
	 * Reads n bits, most significant first. Leftover bits are shifted into the high part of the
	 * result and a new byte is loaded until the rest fits; with 3 bits 101 left and n 5, i becomes
	 * 10100, the byte 11000000 supplies 11 from its top, and the result is 10111 with 6 bits left.
	 */
	int getBits(int n) {
		int i = 0, n0;
		while ((n0 = n - m_bitPos) > 0) {
			i |= m_bitBuf << n0;
			n -= m_bitPos;
			m_bitBuf = read();
			m_bitPos = 8;
		}
		int buf = m_bitBuf;
		m_bitPos = -n0;
		// keep only the bits not yet consumed
		m_bitBuf = buf & (0xff >> (8 - m_bitPos));
		return i | (buf >> -n0);
	}

	/**
	 * Packs as 0xAARRGGBB, with alpha 0 when it is not read.
	 */
	int getColor(int nBytes) { // 3 also reads an alpha byte
		int redc = getByte();
		int grnc = getByte();
		int blec = getByte();
		int alfc = nBytes == 3 ? getByte() : 0;
		return (alfc << 24) | (redc << 16) | (grnc << 8) | blec;
	}

	/**
	 * Little-endian 32 bits: a word for the low half, then two more bytes.
	 */
	int getDWord() {
		return getWord() | read() << 16 | read() << 24;
	}

	void getMatrix() {
		initBits();
		// the matrix fields are read and skipped
		if (getBits(1) != 0) {
			int n = getBits(5);
			getSBits(n);
			getSBits(n);
		}
		if (getBits(1) != 0) {
			int n = getBits(5);
			getSBits(n);
			getSBits(n);
		}
		int n = getBits(5);
		getSBits(n);
		getSBits(n);
	}

	void getRect() {
		initBits();
		int n = getBits(5);
		m_x0 = getSBits(n);
		m_x1 = getSBits(n);
		m_y0 = getSBits(n);
		m_y1 = getSBits(n);
	}

	/**
	 * For n 4, the bits 1110 have bit 3 set, so u becomes -2.
	 */
	int getSBits(int n) {
		int u = getBits(n);
		if ((u & (1 << (n - 1))) != 0)
			u |= -1 << n; // sign extend
		return u;
	}

	int getWord() {
		initBits();
		return read() | read() << 8;
	}

	/**
	 * The header word keeps the length in its low 6 bits and the tag code above them, so 0x0085 is
	 * tag 2 with 5 bytes. At end of stream both reads return -1, which makes the tag -1, and
	 * parseTags treats that as the end.
	 */
	int getTag() {
		int tag = getWord();
		int len = tag & 0x3f;
		tag >>= 6;
		if (len == 0x3f)
			len = getDWord();
		m_tagEnd = m_filePos + len;
		return tag;
	}

	/**
	 * Byte and word reads call this first, dropping any partly used byte so the field starts on a
	 * byte boundary.
	 */
	void initBits() {
		m_bitBuf = m_bitPos = 0;
	}

	/**
	 * x,y is a delta; the segment runs from the previous transformed pen to the new one with the
	 * current fills.
	 */
	void lineTo(int x, int y) {
		int x0 = m_x;
		int y0 = m_y;
		transformXy(x, y);
		m_contour.line(x0, y0, m_x, m_y, m_fill0, m_fill1);
	}

	public void make(Vdisplay display, Vpolyn contour, String fileSwf, int width,
			int height, int etn, int ncolors, int ang) {
		m_contour = contour;
		// init must run before open, which reads the contour size to compute the scale.
		contour.init(width, height, etn, ncolors);
		if (!open(display, fileSwf, ang))
			System.out.println("Could not open ");
	}

	public boolean open(Vdisplay display, String fileSwf, int ang) {
		int ws, hs;
		m_filePos = m_bufn = m_bufi = 0;
		if ((m_in = display.open("/" + fileSwf)) == null)
			return false;
		// header bytes
		read();
		read();
		read();
		read();
		getDWord();
		getRect();
		ws = m_x1 - m_x0;
		hs = m_y1 - m_y0;
		m_xswf0 = m_xswf = -ws >> 1;
		m_yswf0 = m_yswf = -hs >> 1;
		// A zero-width frame would divide by zero in the scale below, so the stream is closed and
		// open fails.
		if (m_x1 == m_x0) {
			try {
				m_in.close();
			} catch (IOException ex) {
			}
			m_in = null;
			return false;
		}
		ws = m_contour.getWidth() << 15;
		hs = m_contour.getHeight() << 15;
		m_xc = ws >> 1;
		m_yc = hs >> 1;
		// With width 320 and a 6400-unit frame, ws is 1638, so absolute x 6400 (pen 3200) maps to
		// 5242880 + 1638*3200, which is pixel 319. The y scale reuses ws, keeping the aspect
		// ratio.
		ws = ws / (m_x1 - m_x0);
		if (ang != 0) {
			int ca = fcos(ang);
			int sa = fsin(ang);
			m_xscale = fmul(ws, ca);
			m_xscale2 = fmul(ws, -sa);
			m_yscale = fmul(ws, ca);
			m_yscale2 = fmul(ws, sa);
		} else {
			m_xscale = ws;
			m_xscale2 = 0;
			m_yscale = ws;
			m_yscale2 = 0;
		}
		// Two more header words are skipped before the first tag.
		getWord();
		getWord();
		parseTags(false, 0);
		m_contour.finish();
		try {
			m_in.close();
		} catch (IOException ex) {
		}
		m_in = null;
		return true;
	}

	/**
	 * nBytes is 0, 2 or 3 for the three shape tags and only changes getColor. Records are read
	 * until an end record or until the position passes m_tagEnd; getRect here overwrites the frame
	 * rectangle, which open no longer needs.
	 */
	void parseDefineShape(int nBytes) {
		boolean endShape = false;
		m_fill0 = 0;
		m_fill1 = 0;
		m_xswf = m_xswf0;
		m_yswf = m_yswf0;
		getWord(); // shape id
		getRect();
		parseShapeStyle(nBytes);
		// These widths size the style indexes in every following record until a new-styles record
		// changes them.
		m_nFillBits = getBits(4);
		m_nLineBits = getBits(4);
		while (!endShape && m_filePos <= m_tagEnd) {
			endShape = parseShapeRecord(nBytes);
		}

	}

	boolean parseShapeRecord(int nBytes) {
		boolean endShape;
		// A 0 bit starts a style-change record whose flags select the fields that follow, in the
		// order tested below; all-zero flags end the shape.
		if (getBits(1) == 0) {
			// flag, not edge
			int flags = getBits(5);
			endShape = flags == 0;
			if (endShape) {
				return true;
			}
			// A move is absolute: the pen is reset to the origin before the delta is added, and no
			// segment is emitted.
			if ((flags & eflagsMoveTo) != 0) {
				m_xswf = m_xswf0; // restart each point at upper left
				m_yswf = m_yswf0;
				int n = getBits(5);
				getXy(n);
			}
			if ((flags & eflagsFill0) != 0) {
				m_fill0 = fillColor(getBits(m_nFillBits));
			}
			if ((flags & eflagsFill1) != 0) {
				m_fill1 = fillColor(getBits(m_nFillBits));
			}
			if ((flags & eflagsLine) != 0) {
				getBits(m_nLineBits);
			}
			if ((flags & eflagsNewStyles) != 0) {
				parseShapeStyle(nBytes);
				m_nFillBits = getBits(4);
				m_nLineBits = getBits(4);
			}

			endShape = 0 != (flags & eflagsEnd);
		} else {
			// edge record
			boolean straight = 0 != getBits(1);
			if (straight) {
				int nbits = getBits(4) + 2;
				if (0 != getBits(1)) {
					// both x,y
					int x1 = getSBits(nbits);
					int y1 = getSBits(nbits);
					lineTo(x1, y1);
				} else if (0 != getBits(1)) {
					// just y
					lineTo(0, getSBits(nbits));
				} else {
					// just x
					int x1 = getSBits(nbits);
					lineTo(x1, 0);
				}
			} else {
				// quadratic
				int nbits = getBits(4) + 2;
				// Both curve points are deltas, the control from the start and the anchor from the
				// control, so the start is saved before getXy moves the pen.
				int xc = m_x;
				int yc = m_y;
				getXy(nbits);
				int cx = m_x;
				int cy = m_y;
				getXy(nbits);
				quad(xc, yc, cx, cy, m_x, m_y);
			}
			endShape = false;
		}
		return endShape;
	}

	/**
	 * Out-of-range indexes give 0, the same as index 0.
	 */
	private int fillColor(int index) {
		if (index < 0 || index >= m_cmap.length)
			return 0;
		return m_cmap[index];
	}

	void parseShapeStyle(int nBytes) {
		int fStyles = getByte();
		// A count of 0xff is followed by a 16-bit count.
		if (fStyles == 0xff) {
			fStyles = getWord();
		}
		// Grows the table so indexes 1..fStyles fit; each of them is set here, 0 unless a solid
		// fill.
		if (m_cmap.length <= fStyles) {
			m_cmap = new int[fStyles + 1];
		}
		for (int i = 1; i <= fStyles; i++) {
			m_cmap[i] = 0;
			int type = getByte();
			// This bit covers both linear (16) and radial (18) gradients; gradient and bitmap
			// fills keep entry 0.
			if ((type & fillGradient) != 0) {
				getMatrix();
				int gradients = getByte();
				for (int x = 0; x < gradients; x++) {
					getByte(); // ratio
					getColor(nBytes);
				}
				continue;
			}
			if ((type & fillBits) != 0) { // Bitmap
				getWord(); // bitmap id
				getMatrix();
				continue;
			}
			int color = getColor(nBytes);
			m_cmap[i] = m_contour.addColor(color);
		}
		// Line styles are read and discarded.
		int lstyles = getByte();
		if (lstyles == 0xff) {
			lstyles = getWord();
		}
		for (int i = 1; i <= lstyles; i++) {
			getWord(); // width
			getColor(nBytes);
		}
	}

	void parseTags(boolean testSWF, int nert) {
		if (testSWF) {
			getWord();
			getWord();
		}
		boolean end = false;
		while (!end) {
			int tag = getTag();
			switch (tag) {
			case stagDefineShape:
				parseDefineShape(0);
				break;
			case stagDefineShape2:
				parseDefineShape(2);
				break;
			case stagDefineShape3:
				parseDefineShape(3);
				break;
			case -1:
			case stagEnd:
				end = true;
				break;
			default:
				// Skips the body up to m_tagEnd, stopping early if the stream ends.
				while (m_filePos < m_tagEnd) {
					if (read() == -1)
						break;
				}
			}
		}
	}

	/**
	 * Splits the curve at its middle: xa,ya and xb,yb are the midpoints of the control legs, and
	 * xm,ym is the point on the curve. A piece becomes one segment once its ends lie within one
	 * pixel row of each other with the control on an end row.
	 */
	void quad(int x0, int y0, int cx, int cy, int x1, int y1) {
		int z0 = y0 >> 15;
		int zc = cy >> 15;
		int z1 = y1 >> 15;
		int i = z0 - z1;
		if (i >= -1 && i <= 1 && (z0 == zc || z1 == zc)) {
			m_contour.line(x0, y0, x1, y1, m_fill0, m_fill1);

		} else {
			// split
			int xa = (x0 + cx) >> 1;
			int xb = (cx + x1) >> 1;
			int xm = (xa + xb) >> 1;
			int ya = (y0 + cy) >> 1;
			int yb = (cy + y1) >> 1;
			int ym = (ya + yb) >> 1;

			// distance of the curve midpoint to the chord
			if (distanceSquaredToLine(xm >> 15, ym >> 15, // test
					x0 >> 15, z0, // the ends
					x1 >> 15, z1) == 0) {

				// Also reached when the midpoint, in whole pixels, lies on the chord or on one of
				// its ends; a zero-length chord or a foot outside the chord gives
				// Integer.MAX_VALUE and a split instead.
				m_contour.line(x0, y0, x1, y1, m_fill0, m_fill1);

			} else {
				quad(x0, y0, xa, ya, xm, ym);
				quad(xm, ym, xb, yb, x1, y1);
			}
		}
	}

	/**
	 * Refills the buffer when it is empty and returns -1 at end of stream or on IOException.
	 * m_filePos is counted first, so it grows even on failed reads, which keeps tag-skipping loops
	 * moving toward m_tagEnd.
	 */
	int read() {
		int u = -1;
		try {
			m_filePos++;
			if (m_bufi == m_bufn) {
				m_bufn = m_in.read(m_buf, 0, m_buf.length);
				m_bufi = 0;
				if (m_bufn <= 0) {
					m_bufn = 0;
					return -1;
				}
			}
			u = m_buf[m_bufi++] & 0xff;
		} catch (IOException ex) {
		}
		return u;
	}

	void getXy(int n) {
		int x1 = getSBits(n);
		int y1 = getSBits(n);
		transformXy(x1, y1);
	}

	void transformXy(int x, int y) {
		// fixed point rotation / scaling
		m_xswf += x;
		m_yswf += y;
		m_x = m_xc + m_xscale * m_xswf + m_xscale2 * m_yswf;
		m_y = m_yc + m_yscale * m_yswf + m_yscale2 * m_xswf;
	}

}
