/*
 * Makes every proxy lookup mean "connect directly": select gives a one-element list holding
 * Proxy.NO_PROXY for any non-null URI, and INSTANCE lets all callers share one selector.
 */
package net.rallaro;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
   public static final NoProxySelector INSTANCE = new NoProxySelector();

   /**
    * Nothing is recorded, since no proxy is ever tried.
    */
   @Override
   public final void connectFailed(URI uri, SocketAddress address, IOException e) {
   }

   @Override
   public final List select(URI uri) {
      // A null uri is refused.
      if (uri != null) {
         return Collections.singletonList(Proxy.NO_PROXY);
      } else {
         throw new IllegalArgumentException("uri must not be null");
      }
   }
}
