/*
 * Settings for one named report: the app id taken from the given ClientConfig, a default 1000 ms
 * timeout, an attribute map, and start, end and last times starting at 0.
 */
package unnamed;

import java.util.HashMap;

import config.ClientConfig;

public final class ReportOptions {
   public long endTime;
   public long lastTime;
   public long timeoutMs;
   public final HashMap attributes;
   public final boolean enabled = true;
   public final String name;
   public final ClientConfig settings;
   public final String appId;
   public long startTime;

   /**
    * settings must not be null, since its appId is read at once.
    */
   public ReportOptions(ClientConfig settings, String name) {
      this.timeoutMs = 1000L;
      this.attributes = new HashMap();
      this.appId = settings.appId;
      this.settings = settings;
      this.name = name;
   }

}
