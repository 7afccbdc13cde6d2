/*
 * Builds 36-character strings whose characters are picked uniformly at random from 62 letters and
 * digits with SecureRandom. nextString refills one reused char array and copies it into a new
 * String on each call.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Locale;

public final class RandomStringGenerator {
    public static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase(Locale.ROOT)
                    + "0123456789";

    public final char[] alphabet;
    public final char[] buffer;
    public final SecureRandom random;

    public RandomStringGenerator() {
        SecureRandom random = new SecureRandom();
        String alphabet = RandomStringGenerator.ALPHANUMERIC;

        if (alphabet.length() < 2) {
            // With the fixed 62-character alphabet this branch never runs.
            throw new IllegalArgumentException("allowed characters must include at least 2 characters");
        }

        this.alphabet = alphabet.toCharArray();
        this.buffer = new char[36];
        this.random = random;
    }

    public final String nextString() {
        for (int i = 0; i < this.buffer.length; ++i) {
            // nextInt(62) gives an index from 0 to 61: 0 is 'A', 26 is 'a' and 52 is '0'.
            this.buffer[i] = this.alphabet[this.random.nextInt(this.alphabet.length)];
        }
        return new String(this.buffer);
    }
}
