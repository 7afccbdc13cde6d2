/*
 * Holds a yaw angle, origin, pitch/roll pair and two 16-element float buffers. Each setter stores
 * its values and clears valid, so the state no longer counts as current.
 */
package unnamed;

public final class OrientationState
{
	public final GeometryBuffers handler;

	public int azimuth;
	public float yaw;
	public float pitch;
	public float roll;

	public float originX;
	public float originY;

	public final float[] rotationMatrix;
	public final float[] orientationValues;

	public boolean valid;


	public OrientationState(GeometryBuffers _handler)
	{
		handler = _handler;
		azimuth = -1;

		rotationMatrix = new float[16];
		orientationValues = new float[16];

		valid = false;
	}


	/**
	 * Example: 725 loses 360 twice and becomes 5, and -360 becomes 0. The result goes to yaw;
	 * azimuth keeps its initial -1.
	 */
	public final void setAzimuth(float _azimuth)
	{
		// constrain the angle to be within (-360, 360)

		float angle = _azimuth;

		while (angle >= 360.0f)
		{
			angle -= 360.0f;
		}

		while (angle <= -360.0f)
		{
			angle += 360.0f;
		}

		yaw = angle;

		valid = false;
	}


	public final void setOrigin(float _originX, float _originY)
	{
		originX = _originX;
		originY = _originY;

		valid = false;
	}


	public final void setScale(float _pitch, float _roll)
	{
		pitch = _pitch;
		roll = _roll;

		valid = false;
	}


}
