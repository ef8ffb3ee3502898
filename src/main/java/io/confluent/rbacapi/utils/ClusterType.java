package io.confluent.rbacapi.utils;

/**
 * The cluster types of a scope's clusters map, by their wire value.
 */
public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster"),
  CONNECT_CLUSTER("connect-cluster");

  private final String value;

  ClusterType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
