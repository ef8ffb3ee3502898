// Stand-in for Confluent's RBAC AccessPolicy, written from cc-rbac's callers: the operations a role
// allows per resource type at one binding scope, optionally only on the resource it is bound to.
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AccessPolicy {
  private final String bindingScope;
  private final boolean bindWithResource;
  private final Collection<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("bindingScope") String bindingScope,
                      @JsonProperty("bindWithResource") boolean bindWithResource,
                      @JsonProperty("allowedOperations") Collection<ResourceOperations> allowedOperations) {
    this.bindingScope = bindingScope;
    this.bindWithResource = bindWithResource;
    this.allowedOperations = allowedOperations == null ? Collections.emptyList() : allowedOperations;
  }

  @JsonProperty
  public String bindingScope() {
    return bindingScope;
  }

  @JsonProperty
  public boolean bindWithResource() {
    return bindWithResource;
  }

  @JsonProperty
  public Collection<ResourceOperations> allowedOperations() {
    return allowedOperations;
  }

  /** The operations allowed on the given resource type, or null if the policy names none. */
  public Collection<Operation> allowedOperations(ResourceType resourceType) {
    for (ResourceOperations ops : allowedOperations) {
      if (resourceType.name().equals(ops.resourceType())) {
        return ops.operations().stream().map(Operation::new).collect(Collectors.toList());
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "AccessPolicy(" + bindingScope + ", bindWithResource=" + bindWithResource + ", " + allowedOperations + ")";
  }

  public static class ResourceOperations {
    private final String resourceType;
    private final List<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") List<String> operations) {
      this.resourceType = resourceType;
      this.operations = operations == null ? Collections.emptyList() : operations;
    }

    @JsonProperty
    public String resourceType() {
      return resourceType;
    }

    @JsonProperty
    public List<String> operations() {
      return operations;
    }

    @Override
    public String toString() {
      return resourceType + operations;
    }
  }
}
