package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the cloud-lifecycle scope undelete: restores the role bindings under a CRN that were deleted
 * for the reason given.
 */
public class ScopeUndeleteRequest {
  private final String crn;
  private final String reason;

  @JsonCreator
  public ScopeUndeleteRequest(@JsonProperty("crn") String crn, @JsonProperty("reason") String reason) {
    this.crn = crn;
    this.reason = reason;
  }

  @JsonProperty
  public String crn() {
    return crn;
  }

  @JsonProperty
  public String reason() {
    return reason;
  }
}
