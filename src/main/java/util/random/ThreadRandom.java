package util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import rng.RandomSource;

/**
 * Hands out the calling thread's ThreadLocalRandom on each call rather than holding one instance
 * in a field.
 */
public final class ThreadRandom extends RandomSource {
   @Override
   public final int nextInt2(int from, int until) {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random.nextInt(from, until);
   }

   @Override
   public final long nextLong2(long from, long until) {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random.nextLong(from, until);
   }

   @Override
   public final Random getRandom() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      return random;
   }
}
