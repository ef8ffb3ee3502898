package utils;

import io.confluent.security.test.utils.RbacClusters;

/**
 * The metadata Kafka cluster of the db backend, whose metadata server keeps role bindings in PostgreSQL.
 */
public class ControlPlaneMDSCluster extends RbacClusters {

  public ControlPlaneMDSCluster(RbacClusters.Config config) throws Exception {
    super(config);
  }
}
