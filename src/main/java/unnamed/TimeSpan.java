/*
 * Immutable record of start and end as timestamps and as uptime, plus SDK initialisation time;
 * toString prints them under snake_case keys.
 */
package unnamed;

public final class TimeSpan {
   public final long tsStart;
   public final long tsEnd;
   public final long uptimeStart;
   public final long uptimeEnd;
   public final long tsSdkInit;

   /**
    * All five parameters are long, so swapping two still compiles; pass them in declared order.
    */
   public TimeSpan(long tsStart, long tsEnd, long uptimeStart, long uptimeEnd, long tsSdkInit) {
      this.tsStart = tsStart;
      this.tsEnd = tsEnd;
      this.uptimeStart = uptimeStart;
      this.uptimeEnd = uptimeEnd;
      this.tsSdkInit = tsSdkInit;
   }

   @Override
   public final String toString() {
      return "Times{ts_start=" + this.tsStart + ", ts_end=" + this.tsEnd + ", uptime_start=" + this.uptimeStart + ", uptime_end=" + this.uptimeEnd + ", ts_sdk_init=" + this.tsSdkInit + "}";
   }
}
