// Stand-in for Confluent Cloud's authorizer client library, written from its callers: the result of one
// action, echoing it.
package io.confluent.cloud.security.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.AuthorizeResult;

public class AuthorizerResponse {
  @JsonProperty("resource_name")
  private final String resourceName;
  @JsonProperty("operation")
  private final String operation;
  @JsonProperty("result")
  private final AuthorizeResult result;

  @JsonCreator
  public AuthorizerResponse(@JsonProperty("resource_name") String resourceName,
                            @JsonProperty("operation") String operation,
                            @JsonProperty("result") AuthorizeResult result) {
    this.resourceName = resourceName;
    this.operation = operation;
    this.result = result;
  }

  public String getResourceName() {
    return resourceName;
  }

  public String getOperation() {
    return operation;
  }

  public AuthorizeResult getResult() {
    return result;
  }
}
