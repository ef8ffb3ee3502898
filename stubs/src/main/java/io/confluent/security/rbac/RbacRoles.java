// Stand-in for Confluent's RbacRoles, written from cc-rbac's callers: the role definitions read from
// JSON files on the classpath, each a list of roles.
package io.confluent.security.rbac;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RbacRoles {
  private final Map<String, Role> roles = new LinkedHashMap<>();

  public RbacRoles(List<Role> roles) {
    roles.forEach(role -> this.roles.put(role.name(), role));
  }

  /** The Confluent Cloud role definitions, cloud_rbac_roles.json; only the cloud ones are available. */
  public static RbacRoles loadDefaultPolicy(boolean isConfluentCloud) {
    if (!isConfluentCloud) {
      throw new IllegalArgumentException("Only the Confluent Cloud role definitions are available");
    }
    return load(RbacRoles.class.getClassLoader(), Collections.singletonList("cloud_rbac_roles.json"));
  }

  public static RbacRoles load(ClassLoader classLoader, List<String> resources) {
    List<Role> roles = new ArrayList<>();
    ObjectMapper mapper = new ObjectMapper();
    for (String resource : resources) {
      try (InputStream in = classLoader.getResourceAsStream(resource)) {
        if (in == null) {
          throw new IllegalArgumentException("Role definitions not found: " + resource);
        }
        roles.addAll(mapper.readValue(in, new TypeReference<List<Role>>() { }));
      } catch (IOException e) {
        throw new UncheckedIOException("Could not read role definitions " + resource, e);
      }
    }
    return new RbacRoles(roles);
  }

  public List<Role> roles() {
    return Collections.unmodifiableList(new ArrayList<>(roles.values()));
  }

  public Role role(String name) {
    return roles.get(name);
  }
}
