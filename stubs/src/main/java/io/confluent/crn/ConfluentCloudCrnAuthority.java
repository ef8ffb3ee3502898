// Stand-in for Confluent's CRN library ConfluentCloudCrnAuthority, written from its callers: parses
// crn://confluent.cloud names and maps them to and from a Scope and a ResourcePattern. A CRN is
// organization=, environment=, cloud-cluster= (the scope path; or organization=, identity-provider=), then, below an environment, one of
// kafka=, ksql=, schema-registry=, connect= (the scope's cluster), then at most one resource such as
// topic=t1, group=g*, transactional-id=*, subject=s or connector=c ("name*" is a prefix, "*" all).
// Without a resource the CRN stands for the scope's own resource (Organization:<id>, ...,
// Cluster:kafka-cluster); the root CRN crn://confluent.cloud has none.
package io.confluent.crn;

import io.confluent.crn.ConfluentResourceName.Element;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.resource.PatternType;

public class ConfluentCloudCrnAuthority {
  public static final String AUTHORITY = "confluent.cloud";
  private static final List<String> PATH_TYPES = List.of("organization", "environment", "cloud-cluster");
  private static final String IDENTITY_PROVIDER = "identity-provider";
  private static final Map<String, String> CLUSTER_KEYS = Map.of("kafka", "kafka-cluster", "ksql", "ksql-cluster",
      "schema-registry", "schema-registry-cluster", "connect", "connect-cluster");
  private static final Map<String, String> CLUSTER_RESOURCE_TYPES = Map.of("kafka-cluster", "Cluster",
      "ksql-cluster", "KsqlCluster", "schema-registry-cluster", "SchemaRegistry", "connect-cluster", "ConnectCluster");
  private static final int MAX_CACHED = 10000;

  private final Map<String, ConfluentResourceName> cache;

  public ConfluentCloudCrnAuthority(int initialCacheCapacity) {
    cache = new ConcurrentHashMap<>(initialCacheCapacity);
  }

  public ConfluentResourceName canonicalCrn(String crn) throws CrnSyntaxException {
    ConfluentResourceName name = crn == null ? null : cache.get(crn);
    if (name == null) {
      name = parse(crn);
      if (cache.size() >= MAX_CACHED) {
        cache.clear();
      }
      cache.put(crn, name);
    }
    return name;
  }

  /** The CRN of a resource in a scope; a resource of the scope's own type is the scope's CRN. */
  public ConfluentResourceName canonicalCrn(Scope scope, ResourcePattern pattern) throws CrnSyntaxException {
    StringBuilder crn = new StringBuilder(ConfluentResourceName.PREFIX + AUTHORITY);
    scope.path().forEach(element -> crn.append('/').append(element));
    for (Map.Entry<String, String> cluster : scope.clusters().entrySet()) {
      String type = CLUSTER_KEYS.entrySet().stream().filter(e -> e.getValue().equals(cluster.getKey()))
          .map(Map.Entry::getKey).findFirst().orElse(cluster.getKey());
      crn.append('/').append(type).append('=').append(cluster.getValue());
    }
    ResourcePattern own = scopeResource(scope);
    if (pattern != null && !pattern.equals(own)) {
      crn.append('/').append(lowerHyphen(pattern.resourceType().name())).append('=').append(pattern.name())
          .append(pattern.patternType() == PatternType.PREFIXED ? "*" : "");
    }
    return canonicalCrn(crn.toString());
  }

  public ScopedResourcePattern resolveScopePattern(ConfluentResourceName crn) throws CrnSyntaxException {
    List<Element> elements = crn.elements();
    List<String> path = new ArrayList<>();
    Map<String, String> clusters = new LinkedHashMap<>();
    int i = 0;
    while (i < elements.size() && i < PATH_TYPES.size() && (elements.get(i).resourceType().equals(PATH_TYPES.get(i))
        || i == 1 && elements.get(i).resourceType().equals(IDENTITY_PROVIDER))) {
      path.add(scopeElement(crn, elements.get(i++)).toString());
      if (path.get(path.size() - 1).startsWith(IDENTITY_PROVIDER)) {
        break;
      }
    }
    if (path.size() >= 2 && i < elements.size() && CLUSTER_KEYS.containsKey(elements.get(i).resourceType())) {
      Element cluster = scopeElement(crn, elements.get(i++));
      clusters.put(CLUSTER_KEYS.get(cluster.resourceType()), cluster.encodedResourceName());
    }
    Scope scope = new Scope(path, clusters);
    ResourcePattern pattern = scopeResource(scope);
    if (i < elements.size()) {
      pattern = resource(crn, elements.get(i++));
    }
    if (i < elements.size()) {
      throw new CrnSyntaxException(crn.toString(), "more than one resource");
    }
    return new ScopedResourcePattern(scope, pattern);
  }

  private static ConfluentResourceName parse(String crn) throws CrnSyntaxException {
    String prefix = ConfluentResourceName.PREFIX + AUTHORITY;
    if (crn == null || !crn.startsWith(prefix)) {
      throw new CrnSyntaxException(crn, "it must start with " + prefix);
    }
    String rest = crn.substring(prefix.length());
    List<Element> elements = new ArrayList<>();
    if (!rest.isEmpty()) {
      if (!rest.startsWith("/")) {
        throw new CrnSyntaxException(crn, "elements must follow " + prefix + "/");
      }
      for (String part : rest.substring(1).split("/", -1)) {
        int eq = part.indexOf('=');
        if (eq <= 0 || eq == part.length() - 1) {
          throw new CrnSyntaxException(crn, "element '" + part + "' is not type=name");
        }
        elements.add(new Element(part.substring(0, eq), part.substring(eq + 1)));
      }
      if (!elements.get(0).resourceType().equals(PATH_TYPES.get(0))) {
        throw new CrnSyntaxException(crn, "it must start with an organization");
      }
    }
    return new ConfluentResourceName(AUTHORITY, elements);
  }

  private static Element scopeElement(ConfluentResourceName crn, Element element) throws CrnSyntaxException {
    if (element.encodedResourceName().contains("*")) {
      throw new CrnSyntaxException(crn.toString(), "no pattern allowed in " + element);
    }
    return element;
  }

  private static ResourcePattern resource(ConfluentResourceName crn, Element element) throws CrnSyntaxException {
    String name = element.encodedResourceName();
    PatternType patternType = PatternType.LITERAL;
    if (name.length() > 1 && name.endsWith("*")) {
      name = name.substring(0, name.length() - 1);
      patternType = PatternType.PREFIXED;
    }
    if (!name.equals(ResourcePattern.WILDCARD_RESOURCE) && name.contains("*")) {
      throw new CrnSyntaxException(crn.toString(), "'*' is allowed only at the end of " + element);
    }
    return new ResourcePattern(upperCamel(element.resourceType()), name, patternType);
  }

  private static ResourcePattern scopeResource(Scope scope) {
    if (!scope.clusters().isEmpty()) {
      String key = scope.clusters().keySet().iterator().next();
      return new ResourcePattern(CLUSTER_RESOURCE_TYPES.get(key), key, PatternType.LITERAL);
    }
    if (scope.path().isEmpty()) {
      return null;
    }
    String last = scope.path().get(scope.path().size() - 1);
    return new ResourcePattern(upperCamel(Scope.elementType(last)), last.substring(last.indexOf('=') + 1),
        PatternType.LITERAL);
  }

  private static String upperCamel(String lowerHyphen) {
    StringBuilder result = new StringBuilder();
    for (String word : lowerHyphen.split("-")) {
      if (!word.isEmpty()) {
        result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
    }
    return result.toString();
  }

  private static String lowerHyphen(String upperCamel) {
    return upperCamel.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
  }
}
