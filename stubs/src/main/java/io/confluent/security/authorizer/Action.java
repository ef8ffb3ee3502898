// Stand-in for Confluent's authorizer Action, written from cc-rbac's callers: an operation on a
// resource pattern in a scope.
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.kafka.common.resource.PatternType;

public class Action {
  private final Scope scope;
  private final ResourcePattern resourcePattern;
  private final Operation operation;

  public Action(Scope scope, ResourcePattern resourcePattern, Operation operation) {
    this.scope = scope;
    this.resourcePattern = resourcePattern;
    this.operation = operation;
  }

  public Action(Scope scope, ResourceType resourceType, String resourceName, Operation operation) {
    this(scope, new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), operation);
  }

  @JsonCreator
  public Action(@JsonProperty("scope") Scope scope,
                @JsonProperty("resourceType") ResourceType resourceType,
                @JsonProperty("resourceName") String resourceName,
                @JsonProperty("patternType") PatternType patternType,
                @JsonProperty("operation") Operation operation) {
    this(scope, new ResourcePattern(resourceType, resourceName,
        patternType == null ? PatternType.LITERAL : patternType), operation);
  }

  @JsonProperty
  public Scope scope() {
    return scope;
  }

  @JsonProperty
  public ResourceType resourceType() {
    return resourcePattern.resourceType();
  }

  @JsonProperty
  public String resourceName() {
    return resourcePattern.name();
  }

  @JsonProperty
  public PatternType patternType() {
    return resourcePattern.patternType();
  }

  @JsonProperty
  public Operation operation() {
    return operation;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  @Override
  public String toString() {
    return "Action(scope=" + scope + ", resourcePattern=" + resourcePattern + ", operation=" + operation + ")";
  }
}
