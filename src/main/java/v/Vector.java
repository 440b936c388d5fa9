package v;

/**
 * A fixed point 3D vector.
 */
public class Vector extends V
{
	public int m_x, m_y, m_z;

	public void set(int x, int y, int z)
	{
		m_x = x;
		m_y = y;
		m_z = z;
	}

	public void set(Vector v)
	{
		set(v.m_x, v.m_y, v.m_z);
	}

	public void add(int x, int y, int z)
	{
		m_x += x;
		m_y += y;
		m_z += z;
	}

	public void add(Vector v)
	{
		add(v.m_x, v.m_y, v.m_z);
	}

	public void sub(Vector v)
	{
		add(-v.m_x, -v.m_y, -v.m_z);
	}

	public void negate()
	{
		set(-m_x, -m_y, -m_z);
	}

	public void multiply(int s)
	{
		set(fmul(m_x, s), fmul(m_y, s), fmul(m_z, s));
	}

	public void mulAdd(Vector v, int s)
	{
		add(fmul(v.m_x, s), fmul(v.m_y, s), fmul(v.m_z, s));
	}

	public int dotProduct(Vector v)
	{
		return (int) ((long) m_x * v.m_x + (long) m_y * v.m_y + (long) m_z * v.m_z >> 15);
	}

	// The operands may be this vector, so the result is computed before it is stored.
	public void crossProduct(Vector a, Vector b)
	{
		int x = (int) ((long) a.m_y * b.m_z - (long) a.m_z * b.m_y >> 15);
		int y = (int) ((long) a.m_z * b.m_x - (long) a.m_x * b.m_z >> 15);
		int z = (int) ((long) a.m_x * b.m_y - (long) a.m_y * b.m_x >> 15);
		set(x, y, z);
	}

	public void normalize()
	{
		// Gives length 32768: (3, 4, 0) has magnitude 5 and becomes (19660, 26214, 0). A zero
		// vector stays as it is.
		int len = magnitude();
		if (len != 0)
			set(fdiv(m_x, len), fdiv(m_y, len), fdiv(m_z, len));
	}

	public int magnitude()
	{
		// The root is in the same units as the parts, not fixed point; doubles keep the squares
		// from overflowing.
		return (int) Math.sqrt((double) m_x * m_x + (double) m_y * m_y + (double) m_z * m_z);
	}

	// The root is cheap enough here, so the approximation is exact.
	public int magnitudeApprox()
	{
		return magnitude();
	}
}
