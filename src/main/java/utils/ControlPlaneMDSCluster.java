package utils;

import io.confluent.security.test.utils.RbacClusters;

/**
 * The metadata Kafka cluster of the db backend: its hosted metadata server keeps role bindings in the
 * PostgreSQL database of the config's confluent.metadata.server.db.* keys.
 */
public class ControlPlaneMDSCluster extends RbacClusters {

  public ControlPlaneMDSCluster(RbacClusters.Config config) throws Exception {
    super(config);
  }
}
