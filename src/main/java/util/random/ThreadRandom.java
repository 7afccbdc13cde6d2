/*
 * Kotlin Random backed by ThreadLocalRandom: each call fetches the calling thread's own generator,
 * so threads share no generator state and need no locking.
 */
package util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

public final class ThreadRandom extends AbstractPlatformRandom {
   @Override
   public final int nextInt(int from, int until) {
      return ThreadLocalRandom.current().nextInt(from, until);
   }

   @Override
   public final long nextLong(long from, long until) {
      return ThreadLocalRandom.current().nextLong(from, until);
   }

   @Override
   public final Random getImpl() {
      return ThreadLocalRandom.current();
   }
}
