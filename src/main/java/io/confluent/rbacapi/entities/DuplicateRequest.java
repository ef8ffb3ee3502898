/*
 * Carries a copy request's destination organization and transaction id, built by Jackson from the
 * JSON fields of the same names.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the cloud-lifecycle copy request: the organization to copy role bindings to.
 */
public class DuplicateRequest {
  /**
   * CloudLifecycleResource accepts only a canonical UUID here and answers 400 otherwise.
   */
  private final String destinationOrganizationId;
  /**
   * Must be non-empty for the copy to be accepted.
   */
  private final String transactionId;

  @JsonCreator
  public DuplicateRequest(@JsonProperty("destinationOrganizationId") String destinationOrganizationId,
                          @JsonProperty("transactionId") String transactionId) {
    this.destinationOrganizationId = destinationOrganizationId;
    this.transactionId = transactionId;
  }

  @JsonProperty
  public String destinationOrganizationId() {
    return destinationOrganizationId;
  }

  @JsonProperty
  public String transactionId() {
    return transactionId;
  }
}
