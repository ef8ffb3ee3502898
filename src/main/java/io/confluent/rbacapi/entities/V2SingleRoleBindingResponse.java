/*
 * Flattens a V2RoleBinding into a top-level JSON object with a fixed key order and a metadata
 * block. getV2RoleBinding rebuilds the binding from the public fields, so reading a response back
 * and taking its binding is a round trip.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * An iam/v2 role binding as the API returns it, with its URL and creation and deletion times.
 */
@JsonPropertyOrder({"api_version", "kind", "id", "principal", "role_name", "crn_pattern", "metadata"})
public class V2SingleRoleBindingResponse {
  @JsonProperty("api_version")
  private String apiVersion;
  @JsonProperty("kind")
  private String kind;
  public String id;
  public String principal;
  @JsonProperty("role_name")
  public String roleName;
  @JsonProperty("crn_pattern")
  public String crnPattern;
  public Metadata metadata;

  // For Jackson when reading a response.
  public V2SingleRoleBindingResponse() {
  }

  public V2SingleRoleBindingResponse(String apiVersion, String kind, V2RoleBinding binding, Metadata metadata) {
    this.apiVersion = apiVersion;
    this.kind = kind;
    this.id = binding.getId();
    this.principal = binding.getPrincipal();
    this.roleName = binding.getRoleName();
    this.crnPattern = binding.getCrnPattern();
    this.metadata = metadata;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public String getKind() {
    return kind;
  }

  // @JsonIgnore keeps Jackson from writing the rebuilt binding as an extra property beside the
  // flat fields.
  @JsonIgnore
  public V2RoleBinding getV2RoleBinding() {
    // Built fresh on each call from the current field values.
    return new V2RoleBinding(id, principal, roleName, crnPattern);
  }

  @JsonPropertyOrder({"self", "created_at", "deleted_at"})
  public static class Metadata {
    public String self;
    @JsonProperty("created_at")
    public String createdAt;
    // NON_NULL drops deleted_at for a live binding, while self and created_at are always written,
    // null or not.
    @JsonProperty("deleted_at")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String deletedAt;

    public Metadata() {
    }

    public Metadata(String self, String createdAt, String deletedAt) {
      this.self = self;
      this.createdAt = createdAt;
      this.deletedAt = deletedAt;
    }
  }
}
