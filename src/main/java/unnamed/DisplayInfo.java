/*
 * Sample of screen size, app size and x and y dpi, stamped with the inherited timestamp. copyTo is
 * the single copying routine: the copy constructor, duplicate and clone each build a fresh
 * instance and have copyTo fill it, while isSameAs and toArray read the same six display fields.
 */
package unnamed;

public final class DisplayInfo extends TimedSample {
   public int screenWidth;
   public int screenHeight;
   public int appWidth;
   public int appHeight;
   public float xdpi;
   public float ydpi;

   // Copies the values of the given info into the new one.
   public DisplayInfo(DisplayInfo source) {
      // A null source leaves every field at zero.
      if (source != null) {
         // copyTo pushes the source's values into this instance.
         source.copyTo(this);
      }
   }

   @Override
   public final TimedSample duplicate() {
      DisplayInfo copy = new DisplayInfo();
      this.copyTo(copy);
      return copy;
   }

   @Override
   public final void copyTo(TimedSample target) {
      // A target of another TimedSample type is left untouched, with no error.
      if (target instanceof DisplayInfo) {
         DisplayInfo info = (DisplayInfo)target;
         info.timestamp = this.timestamp;
         info.screenWidth = this.screenWidth;
         info.screenHeight = this.screenHeight;
         info.appWidth = this.appWidth;
         info.appHeight = this.appHeight;
         info.xdpi = this.xdpi;
         info.ydpi = this.ydpi;
      }

   }

   @Override
   public final boolean isSameAs(TimedSample other) {
      // The timestamp is not compared, so two readings taken at different times with equal display
      // values count as the same.
      if (other instanceof DisplayInfo) {
         DisplayInfo info = (DisplayInfo)other;
         if (this.screenWidth == info.screenWidth && this.screenHeight == info.screenHeight && this.appWidth == info.appWidth && this.appHeight == info.appHeight && this.xdpi == info.xdpi && this.ydpi == info.ydpi) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final Object clone() {
      DisplayInfo copy = new DisplayInfo();
      this.copyTo(copy);
      return copy;
   }

   @Override
   public final Double[] toArray() {
      // Element order is fixed: timestamp, screenWidth, screenHeight, appWidth, appHeight, xdpi,
      // ydpi.
      return new Double[]{Long.valueOf(this.timestamp).doubleValue(), Integer.valueOf(this.screenWidth).doubleValue(), Integer.valueOf(this.screenHeight).doubleValue(), Integer.valueOf(this.appWidth).doubleValue(), Integer.valueOf(this.appHeight).doubleValue(), Float.valueOf(this.xdpi).doubleValue(), Float.valueOf(this.ydpi).doubleValue()};
   }

   @Override
   public final String toString() {
      return "{timestamp=" + this.timestamp + ", screenWidth=" + this.screenWidth + ", screenHeight=" + this.screenHeight + ", appWidth=" + this.appWidth + ", appHeight=" + this.appHeight + ", xdpi=" + this.xdpi + ", ydpi=" + this.ydpi + "}";
   }

   public DisplayInfo() {
   }
}
