/*
 * Holds the scope and resource patterns of a v2alpha1 resource request, as Jackson builds them
 * from the JSON body; bean validation then checks the fields.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.rbacapi.validation.v2.V2ValidationUtil.V2ValidResourcePattern;
import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Body of the v2alpha1 resource-binding requests: resource patterns at a scope.
 */
public class ResourcesRequest {
  @Valid
  @NotNull
  private final MdsScope scope;
  /**
   * The type-use annotation checks each pattern in the list, not the list itself.
   */
  @NotNull
  private final List<@V2ValidResourcePattern ResourcePattern> resourcePatterns;

  @JsonCreator
  public ResourcesRequest(@JsonProperty("scope") MdsScope scope,
                          @JsonProperty("resourcePatterns") List<ResourcePattern> resourcePatterns) {
    this.scope = scope;
    this.resourcePatterns = resourcePatterns;
  }

  @JsonProperty
  public MdsScope scope() {
    return scope;
  }

  @JsonProperty
  public List<ResourcePattern> resourcePatterns() {
    return resourcePatterns;
  }
}
