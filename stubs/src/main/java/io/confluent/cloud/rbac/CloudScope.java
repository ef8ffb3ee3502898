// Stand-in for Confluent Cloud's CloudScope, written from its callers: builds the scopes of
// organizations, environments, cloud clusters and the clusters in them.
package io.confluent.cloud.rbac;

import io.confluent.security.authorizer.Scope;

public class CloudScope {
  public static final String ORGANIZATION = "organization";
  public static final String ENVIRONMENT = "environment";
  public static final String CLOUD_CLUSTER = "cloud-cluster";

  public static Scope organizationScope(String orgId) {
    return getScope(orgId);
  }

  public static Scope envScope(String orgId, String envId) {
    return getScope(orgId, envId);
  }

  public static Scope cloudClusterScope(String orgId, String envId, String cloudClusterId) {
    return getScope(orgId, envId, cloudClusterId);
  }

  public static Scope kafkaScope(String orgId, String envId, String kafkaClusterId) {
    return getScope(orgId, envId, kafkaClusterId, Scope.KAFKA_CLUSTER_TYPE, kafkaClusterId);
  }

  public static Scope getScope(String orgId) {
    return getScope(orgId, null, null, null, null);
  }

  public static Scope getScope(String orgId, String envId) {
    return getScope(orgId, envId, null, null, null);
  }

  public static Scope getScope(String orgId, String envId, String cloudClusterId) {
    return getScope(orgId, envId, cloudClusterId, null, null);
  }

  /** The scope of the ids given (null ids are left out), with the cluster when its type is given. */
  public static Scope getScope(String orgId, String envId, String cloudClusterId, String clusterType,
                               String clusterId) {
    Scope.Builder builder = new Scope.Builder(ORGANIZATION + "=" + orgId);
    if (envId != null) {
      builder.addPath(ENVIRONMENT + "=" + envId);
    }
    if (cloudClusterId != null) {
      builder.addPath(CLOUD_CLUSTER + "=" + cloudClusterId);
    }
    if (clusterType != null) {
      builder.withCluster(clusterType, clusterId);
    }
    return builder.build();
  }
}
