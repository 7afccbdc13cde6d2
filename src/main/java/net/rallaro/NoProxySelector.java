package net.rallaro;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import collections.CollectionUtils;
import errors.ErrorReporter;

/**
 * Proxy selector that always answers with a direct connection.
 */
public final class NoProxySelector extends ProxySelector {
   public static final NoProxySelector INSTANCE = new NoProxySelector();

   /**
    * Connection failures are ignored because no proxy is ever chosen.
    */
   @Override
   public final void connectFailed(URI uri, SocketAddress address, IOException e) {
   }

   @Override
   public final List select(URI uri) {
      // A null uri is reported and answered with null rather than a list.
      if (uri != null) {
         return CollectionUtils.listOf(Proxy.NO_PROXY);
      } else {
         ErrorReporter.reportError("uri must not be null");
         return null;
      }
   }
}
