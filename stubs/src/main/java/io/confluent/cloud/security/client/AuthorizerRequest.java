// Stand-in for Confluent Cloud's authorizer client library, written from its callers: the actions to
// decide for a principal (the caller when none is named).
package io.confluent.cloud.security.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AuthorizerRequest {
  @JsonProperty("user_principal")
  public final String userPrincipal;
  @JsonProperty("actions")
  public final List<AuthorizerAction> actions;

  @JsonCreator
  public AuthorizerRequest(@JsonProperty("user_principal") String userPrincipal,
                           @JsonProperty("actions") List<AuthorizerAction> actions) {
    this.userPrincipal = userPrincipal;
    this.actions = actions;
  }
}
