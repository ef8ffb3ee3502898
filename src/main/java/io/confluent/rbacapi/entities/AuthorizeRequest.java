/*
 * Request body for the v2alpha1 authorize call: Jackson builds it through the three-argument
 * constructor, and the JSON names userPrincipal, actions and requestId map to the accessors of the
 * same names.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Action;

import java.util.List;

/**
 * Body of PUT /authorize: the actions to check for a principal, and the id of the request if any.
 */
public class AuthorizeRequest {
  /**
   * Raw principal string; AuthorizeResource turns it into a KafkaPrincipal and rejects null.
   */
  private final String userPrincipal;
  private final List<Action> actions;
  private final String requestId;

  /**
   * For callers building a request in code; requestId is left null.
   */
  public AuthorizeRequest(String userPrincipal, List<Action> actions) {
    this(userPrincipal, actions, null);
  }

  @JsonCreator
  public AuthorizeRequest(@JsonProperty("userPrincipal") String userPrincipal,
                          @JsonProperty("actions") List<Action> actions,
                          @JsonProperty("requestId") String requestId) {
    this.userPrincipal = userPrincipal;
    this.actions = actions;
    this.requestId = requestId;
  }

  @JsonProperty
  public String userPrincipal() {
    return userPrincipal;
  }

  @JsonProperty
  public List<Action> actions() {
    return actions;
  }

  @JsonProperty
  public String requestId() {
    return requestId;
  }
}
