/*
 * Base type for timestamped samples that can be duplicated, compared, copied over and exported as
 * Double arrays.
 */
package unnamed;

public abstract class TimedSample
{
	public long timestamp;


	public abstract TimedSample duplicate();


	public abstract boolean isSameAs(TimedSample sample);


	public abstract void copyTo(TimedSample target);


	public abstract Double[] toArray();


}
