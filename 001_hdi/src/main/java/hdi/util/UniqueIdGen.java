package hdi.util;

import java.util.Random;

public class UniqueIdGen {
  private static final Random random = new Random();

  /**
   * Generates an ID by combining the current timestamp in milliseconds and a 3-digit random component
   */
  public static long generateTimestampBasedId() {
    long timestamp = System.currentTimeMillis();
    // Unique only while fewer than 1000 calls share a millisecond and random parts do not collide;
    // the product fits a long for current timestamps.
    return timestamp * 1000 + random.nextInt(1000);
  }

  /**
   * Generates a pseudo-random integer ID of at most 9 digits.
   */
  public static int generatePseudoRandomIntId() {
    // Range is 0 to 999,999,999 inclusive; collisions are possible.
    return random.nextInt(1000000000);
  }
}
