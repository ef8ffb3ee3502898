// Stand-in for the test Utils of Confluent's multitenant plugin, written from its callers: writes a
// logical cluster's metadata as <dir>/<logicalClusterId>.json, where a multitenant broker reads it.
package io.confluent.kafka.multitenant;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;

public class Utils {
  public static final LogicalClusterMetadata LC_META_ABC = new LogicalClusterMetadata("lkc-abc", "pkc-abc", "abc");

  public static void createLogicalClusterFile(LogicalClusterMetadata meta, Path dir) throws IOException {
    new ObjectMapper().writeValue(dir.resolve(meta.logicalClusterId + ".json").toFile(), meta);
  }

  public static class LogicalClusterMetadata {
    public final String logicalClusterId;
    public final String physicalClusterId;
    public final String logicalClusterName;

    public LogicalClusterMetadata(String logicalClusterId, String physicalClusterId, String logicalClusterName) {
      this.logicalClusterId = logicalClusterId;
      this.physicalClusterId = physicalClusterId;
      this.logicalClusterName = logicalClusterName;
    }
  }
}
