// Stand-in for Confluent Cloud's authorizer client library, written from its callers: an operation on
// the resource a CRN names.
package io.confluent.cloud.security.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AuthorizerAction {
  @JsonProperty("resource_name")
  public final String resourceName;
  @JsonProperty("operation")
  public final String operation;

  @JsonCreator
  public AuthorizerAction(@JsonProperty("resource_name") String resourceName,
                          @JsonProperty("operation") String operation) {
    this.resourceName = resourceName;
    this.operation = operation;
  }

  public String getResourceName() {
    return resourceName;
  }

  public String getOperation() {
    return operation;
  }

  @Override
  public String toString() {
    return "resource_name:" + resourceName + " operation:" + operation;
  }
}
