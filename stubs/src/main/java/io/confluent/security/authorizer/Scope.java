// Stand-in for Confluent's authorizer Scope, written from cc-rbac's callers: a path of
// "type=id" elements (organization, environment, cloud-cluster, ...) and a map of cluster ids.
package io.confluent.security.authorizer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Scope {
  public static final String ROOT_BINDING_SCOPE = "root";
  public static final String CLUSTER_BINDING_SCOPE = "cluster";
  public static final String KAFKA_CLUSTER_TYPE = "kafka-cluster";
  public static final Scope ROOT_SCOPE = new Scope(Collections.emptyList(), Collections.emptyMap());

  private final List<String> path;
  private final Map<String, String> clusters;

  @JsonCreator
  public Scope(@JsonProperty("path") List<String> path,
               @JsonProperty("clusters") Map<String, String> clusters) {
    this.path = path == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(path));
    this.clusters = clusters == null ? Collections.emptyMap()
        : Collections.unmodifiableMap(new LinkedHashMap<>(clusters));
  }

  @JsonProperty
  public List<String> path() {
    return path;
  }

  @JsonProperty
  public Map<String, String> clusters() {
    return clusters;
  }

  /** The scope directly above this one, or null for the root. */
  public Scope parent() {
    if (!clusters.isEmpty()) {
      return new Scope(path, Collections.emptyMap());
    }
    return path.isEmpty() ? null : new Scope(path.subList(0, path.size() - 1), Collections.emptyMap());
  }

  /** True if this scope is the given one or one of its ancestors. */
  public boolean containsScope(Scope scope) {
    for (Scope s = scope; s != null; s = s.parent()) {
      if (equals(s)) {
        return true;
      }
    }
    return false;
  }

  /** The level a role is bound at in this scope: root, organization, ..., cluster, ksql-cluster, ... */
  public String bindingScope() {
    if (!clusters.isEmpty()) {
      return clusters.containsKey(KAFKA_CLUSTER_TYPE) ? CLUSTER_BINDING_SCOPE : clusters.keySet().iterator().next();
    }
    return path.isEmpty() ? ROOT_BINDING_SCOPE : elementType(path.get(path.size() - 1));
  }

  public Scope ancestorWithBindingScope(String bindingScope) {
    for (Scope s = this; s != null; s = s.parent()) {
      if (s.bindingScope().equals(bindingScope)) {
        return s;
      }
    }
    return null;
  }

  public static String elementType(String pathElement) {
    int index = pathElement.indexOf('=');
    return index < 0 ? pathElement : pathElement.substring(0, index);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Scope)) {
      return false;
    }
    Scope that = (Scope) o;
    return path.equals(that.path) && clusters.equals(that.clusters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, clusters);
  }

  @Override
  public String toString() {
    return "Scope(path=" + path + ", clusters=" + clusters + ")";
  }

  public static class Builder {
    private final List<String> path;
    private final Map<String, String> clusters = new LinkedHashMap<>();

    public Builder(String... path) {
      this(Arrays.asList(path));
    }

    public Builder(List<String> path) {
      this.path = new ArrayList<>(path);
    }

    public Builder addPath(String element) {
      path.add(element);
      return this;
    }

    public Builder withKafkaCluster(String clusterId) {
      return withCluster(KAFKA_CLUSTER_TYPE, clusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(path, clusters);
    }
  }
}
