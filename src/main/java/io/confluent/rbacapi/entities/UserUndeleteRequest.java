package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the cloud-lifecycle user undelete: restores a user's role bindings in an organization
 * that were deleted for the reason given.
 */
public class UserUndeleteRequest {
  private final String orgId;
  private final String user;
  private final String reason;

  @JsonCreator
  public UserUndeleteRequest(@JsonProperty("orgId") String orgId,
                             @JsonProperty("user") String user,
                             @JsonProperty("reason") String reason) {
    this.orgId = orgId;
    this.user = user;
    this.reason = reason;
  }

  @JsonProperty
  public String orgId() {
    return orgId;
  }

  @JsonProperty
  public String user() {
    return user;
  }

  @JsonProperty
  public String reason() {
    return reason;
  }
}
