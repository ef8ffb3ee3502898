// Stand-in for Confluent's authorizer Operation, written from cc-rbac's callers: a named operation
// (Describe, Alter, All, ...) that is written in JSON as its name.
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public class Operation {
  public static final Operation ALL = new Operation("All");

  private final String name;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public Operation(String name) {
    this.name = name;
  }

  @JsonValue
  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Operation && Objects.equals(name, ((Operation) o).name);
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
