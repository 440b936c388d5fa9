/*
 * Simulates a point mass moving over a terrain in fixed point, where 1<<15 is one unit. step
 * splits a time slice into chunks and calls calcForces for each. It then integrates velocity and
 * position, and belowGround detects and resolves ground contact. setGround must be called before
 * step, because belowGround reads the terrain.
 */
package v;

public class Vphob extends V
{

	static int m_gravity;
	int m_restitution;
	int m_friction;
	VpolyTerrain m_ground;
	public boolean m_grounded;

	public int m_height;
	Vector m_acceleration=new Vector();
	public Vector m_collisionNormal=new Vector();

	Vector m_collisionTangent=new Vector();

	int m_drag=1;
	Vector m_forces=new Vector();
	public Vector m_position=new Vector();
	Vector m_u=new Vector();

	Vector m_v=new Vector();
	public Vector m_velocity=new Vector();

	public Vector m_wind=new Vector();

	boolean belowGround()
	{

		int x=m_position.m_x;
		int z=m_position.m_z;
		int gh=m_ground.getHeight(x,z);
		m_height=m_position.m_y-gh;
		if(m_height<0)
		{
			m_height=0;
			m_position.m_y=gh;
			int xy=m_ground.getXy(x,z);
			m_friction=m_ground.m_friction[xy];
			m_restitution=m_ground.m_restitution[xy];
			// Samples the terrain one unit along +x and one unit along -z to build two surface
			// edges; their cross product is the contact normal.
			m_u.set(1<<15,m_ground.getHeight(x+(1<<15),z)-gh,0);
			m_v.set(0,m_ground.getHeight(x,z-(1<<15))-gh,-(1<<15));
			m_collisionNormal.crossProduct(m_u,m_v);
			m_collisionNormal.normalize();
			// Applying normal×velocity and then ×normal leaves the velocity's in-surface part;
			// negating it points the tangent against sliding, where friction acts.
			m_collisionTangent.crossProduct(m_collisionNormal,m_velocity);
			m_collisionTangent.crossProduct(m_collisionTangent,m_collisionNormal);
			m_collisionTangent.negate();
			m_collisionTangent.normalize();
			return true;
		}
		return false;
	}

	public void calcForces()
	{
		if(m_drag!=0)
		{
			m_forces.set(m_velocity);

			// Wind only counts when the object is more than one unit above the ground.
			if(m_height>(1<<15))
				m_forces.sub(m_wind);

			m_forces.negate();
			int vx=m_velocity.magnitudeApprox()>>15;
			// Drag is the squared speed in whole units, times m_drag*250/512.
			int force=(vx*vx*m_drag*250)>>9;
			m_forces.multiply(force);

			m_forces.add(0,m_gravity,0);
		}
		else
			m_forces.set(0,m_gravity,0);
		if(m_grounded)
		{

			// Projects the negated force onto the normal, so flen is the normal-force magnitude
			// that scales friction.
			m_u.set(m_forces);
			m_u.negate();
			int dot=m_u.dotProduct(m_collisionNormal);
			m_u.set(m_collisionNormal);
			m_u.multiply(dot);

			int flen=m_u.magnitude();

			int force=fmul(m_friction,flen);

			m_u.mulAdd(m_collisionTangent,force);
			m_forces.add(m_u);
		}

		m_acceleration.set(m_forces);
	}

	public Vector getPosition()
	{
		return m_position;
	}

	public static void setGravity(int gravity)
	{
		m_gravity=gravity;
	}

	public void setGround(VpolyTerrain ground)
	{
		m_ground=ground;
	}

	public void setPosition(int x,int y,int z)
	{
		m_position.set(x,y,z);
	}

	public void setVelocity(int x,int y,int z)
	{
		m_velocity.set(x,y,z);
	}

	public void step(int timeSlice)
	{
		int dt;

		while(timeSlice!=0)
		{
			// A slice of 1200 runs as 512, 512, 176.
			dt=timeSlice>512?512:timeSlice;
			timeSlice-=dt;
			calcForces();

			m_velocity.mulAdd(m_acceleration,dt);

			m_position.mulAdd(m_velocity,dt);
			m_grounded=belowGround();
			if(m_grounded)
			{

				if(m_friction==1<<15&&m_restitution==0)
				{

					m_velocity.set(0,0,0);
				}
				else
				{
					int dot=m_velocity.dotProduct(m_collisionNormal);
					if(dot<0)
					{

						// The new normal speed becomes -restitution*dot, so a restitution of 0
						// stops motion into the ground.
						int impulse=-fmul((1<<15)+m_restitution,dot);
						m_u.set(m_collisionNormal);
						m_u.multiply(impulse);
						m_velocity.add(m_u);

						dot=m_velocity.dotProduct(m_collisionTangent);
						if(dot!=0)
						{
							m_v.set(m_collisionTangent);

							// Below 1.125 times gravity, friction scales from the tangential speed
							// itself; otherwise the normal impulse is reused.
							if(dot<(m_gravity+(m_gravity>>3)))

								impulse=-dot;

							m_v.multiply(fmul(m_friction,impulse));
							m_velocity.add(m_v);
						}
					}
				}
			}
		}
	}
}
