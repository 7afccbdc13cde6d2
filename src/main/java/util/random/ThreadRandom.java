package util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

/**
 * Hands out the calling thread's ThreadLocalRandom on each call rather than holding one instance
 * in a field.
 */
public final class ThreadRandom extends AbstractPlatformRandom {
   @Override
   public final int nextInt(int from, int until) {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random.nextInt(from, until);
   }

   @Override
   public final long nextLong(long from, long until) {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random.nextLong(from, until);
   }

   @Override
   public final Random getImpl() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random;
   }
}
