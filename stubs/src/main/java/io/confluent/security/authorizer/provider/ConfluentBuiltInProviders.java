// Stand-in for Confluent's built-in authorizer providers, written from cc-rbac's callers: the names of
// the access-rule providers a configuration may list.
package io.confluent.security.authorizer.provider;

public class ConfluentBuiltInProviders {

  public enum AccessRuleProviders {
    CONFLUENT,
    MULTI_TENANT,
    CC_CONTROL_PLANE_MDS_DB,
    NO_KAFKA_MDS_DB
  }
}
