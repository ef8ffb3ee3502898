// Stand-in for Confluent's authorizer ResourceType, written from cc-rbac's callers: a named type
// (Topic, Cluster, Connector, ...) that is written in JSON as its name.
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class ResourceType {
  public static final ResourceType ALL = new ResourceType("All");

  private final String name;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public ResourceType(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ResourceType && Objects.equals(name, ((ResourceType) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return name;
  }
}
