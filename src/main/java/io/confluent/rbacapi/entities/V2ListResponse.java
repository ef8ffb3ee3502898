/*
 * Jackson shape of an iam/v2 list page: api_version, kind, data and metadata.next, in that order.
 * The no-argument constructor is for reading, the other for writing.
 */
package io.confluent.rbacapi.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an iam/v2 list, with the token of the next page (null on the last one).
 */
@JsonPropertyOrder({"api_version", "kind", "data", "metadata"})
public class V2ListResponse<T> {
  @JsonProperty("api_version")
  private String apiVersion;
  @JsonProperty("kind")
  private String kind;
  public List<T> data = new ArrayList<>();
  public ListMetadata metadata = new ListMetadata();

  public V2ListResponse() {
  }

  public V2ListResponse(String apiVersion, String kind, List<T> data, String next) {
    this.apiVersion = apiVersion;
    this.kind = kind;
    // Copied, so later changes to the caller's list do not show in the response.
    this.data = new ArrayList<>(data);
    this.metadata = new ListMetadata(next);
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public String getKind() {
    return kind;
  }

  public static class ListMetadata {
    /**
     * Written as null too, since no inclusion rule drops it.
     */
    public String next;

    public ListMetadata() {
    }

    public ListMetadata(String next) {
      this.next = next;
    }
  }
}
