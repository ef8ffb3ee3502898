package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.ResourcePattern;

import java.util.List;

/**
 * Body of the v2alpha1 resource-binding requests: resource patterns at a scope.
 */
public class ResourcesRequest {
  private final MdsScope scope;
  private final List<ResourcePattern> resourcePatterns;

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
