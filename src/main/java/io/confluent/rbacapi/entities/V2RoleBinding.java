/*
 * Immutable value for an iam/v2 role binding: Jackson builds it from id, principal, role_name and
 * crn_pattern. equals and hashCode compare all four, so two bindings with the same fields are
 * interchangeable in sets and maps.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * An iam/v2 role binding: a principal's role on the resources a CRN pattern names.
 */
public class V2RoleBinding {
  @JsonProperty("id")
  private final String id;
  @JsonProperty("principal")
  private final String principal;
  @JsonProperty("role_name")
  private final String roleName;
  /**
   * Kept as the string given; nothing here parses or checks it.
   */
  @JsonProperty("crn_pattern")
  private final String crnPattern;

  @JsonCreator
  public V2RoleBinding(@JsonProperty("id") String id,
                       @JsonProperty("principal") String principal,
                       @JsonProperty("role_name") String roleName,
                       @JsonProperty("crn_pattern") String crnPattern) {
    this.id = id;
    this.principal = principal;
    this.roleName = roleName;
    this.crnPattern = crnPattern;
  }

  public String getId() {
    return id;
  }

  public String getPrincipal() {
    return principal;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getCrnPattern() {
    return crnPattern;
  }

  @Override
  public boolean equals(Object o) {
    // instanceof also rejects null, and fields are compared with Objects.equals, so two null ids
    // count as equal.
    if (!(o instanceof V2RoleBinding)) {
      return false;
    }
    V2RoleBinding that = (V2RoleBinding) o;
    return Objects.equals(id, that.id) && Objects.equals(principal, that.principal)
        && Objects.equals(roleName, that.roleName) && Objects.equals(crnPattern, that.crnPattern);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping equal bindings in the same hash
    // bucket.
    return Objects.hash(id, principal, roleName, crnPattern);
  }

  @Override
  public String toString() {
    return "V2RoleBinding(" + id + ", " + principal + ", " + roleName + ", " + crnPattern + ")";
  }
}
