package utils;

import io.confluent.security.test.utils.RbacClusters;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * Hosts and ports of the metadata servers the tests start.
 */
public class MdsTestUtil {
  public static final String DEFAULT_HTTP_HOST = "http://0.0.0.0";
  public static final String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

  private static final Set<Integer> acquired = new HashSet<>();

  /** A port, at or after the preferred one, that is free now and was not handed out before. */
  public static synchronized String acquirePort(int preferred) {
    for (int port = preferred; port < 65536; port++) {
      if (!acquired.contains(port) && isFree(port)) {
        acquired.add(port);
        return String.valueOf(port);
      }
    }
    throw new IllegalStateException("No free port at or after " + preferred);
  }

  private static boolean isFree(int port) {
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static synchronized void releasePort(int port) {
    acquired.remove(port);
  }

  /** The port of the metadata server the cluster hosts. */
  public static int lookupActualMdsPort(RbacClusters clusters) {
    return clusters.metadataServerPort();
  }

  public static String basicAuthHeader(String user, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }
}
