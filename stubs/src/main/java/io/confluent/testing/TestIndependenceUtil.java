// Stand-in for Confluent's TestIndependenceUtil, written from its callers: makes names unique per call
// by appending "-<5-digit run id><counter>", which is safe in CRNs, LDAP uids, principals and URLs.
package io.confluent.testing;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public class TestIndependenceUtil {
  private static final String RUN_ID = String.format("%05d", ThreadLocalRandom.current().nextInt(100000));
  private static final AtomicLong COUNTER = new AtomicLong();

  public static String uniquify(String base) {
    return base + "-" + RUN_ID + COUNTER.incrementAndGet();
  }
}
