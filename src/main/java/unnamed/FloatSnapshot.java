/*
 * duplicate and clone each create an empty instance and let copyTo fill it, and isSameAs, toArray
 * and toString read the same two fields.
 */
package unnamed;

/**
 * Sample holding one float value alongside the inherited timestamp.
 */
public final class FloatSnapshot extends TimedSample {
   public float value;

   @Override
   public final TimedSample duplicate() {
      FloatSnapshot copy = new FloatSnapshot();
      // copyTo writes this object's fields into its argument, so the new copy receives the
      // values.
      this.copyTo(copy);
      return copy;
   }

   @Override
   public final void copyTo(TimedSample target) {
      // Targets that are not FloatSnapshot are ignored.
      if (target instanceof FloatSnapshot) {
         FloatSnapshot snapshot = (FloatSnapshot)target;
         snapshot.value = this.value;
         snapshot.timestamp = this.timestamp;
      }

   }

   @Override
   public final boolean isSameAs(TimedSample other) {
      // Only value is compared, so timestamps may differ; float == treats 0.0 and -0.0 as equal
      // and NaN as never equal.
      if (other instanceof FloatSnapshot) {
         FloatSnapshot snapshot = (FloatSnapshot)other;
         if (this.value == snapshot.value) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final Object clone() {
      FloatSnapshot copy = new FloatSnapshot();
      this.copyTo(copy);
      return copy;
   }

   @Override
   public final Double[] toArray() {
      // Two elements: index 0 is the timestamp, index 1 the value.
      return new Double[]{Long.valueOf(this.timestamp).doubleValue(), Float.valueOf(this.value).doubleValue()};
   }

   @Override
   public final String toString() {
      return "[" + this.timestamp + ", " + this.value + "]";
   }
}
