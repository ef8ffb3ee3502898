/*
 * Loads the cc-rbac settings from a properties file, lets environment variables that start with
 * CC_RBAC_ override single keys, and reads typed values with defaults. loadFromFileAndEnvironment
 * reads the file through getPropsFromFile, overlays the matching environment entries, and passes
 * the merged Properties to the parent config, which adds the listener default. The accessors read
 * from that merged set, so an environment value always wins over the file.
 */
package io.confluent.rbacapi.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.SecurityUtils;

/**
 * The settings of cc-rbac. Values may be Strings or other objects (such as Integers), as
 * Properties built in code hold them.
 */
public class CCRbacConfig extends RbacApiAppConfig {
  /**
   * Stripped from a variable's name before the rest is turned into a property key.
   */
  public static final String ENV_PREFIX = "CC_RBAC_";

  public static final String AUTHENTICATION_METHOD_CONFIG = "authentication.method";
  public static final String USER_STORE_CONFIG = "user.store";
  public static final String USER_STORE_FILE_PATH_CONFIG = "user.store.file.path";
  public static final String DB_URL_CONFIG = "confluent.metadata.server.db.url";
  public static final String DB_USERNAME_CONFIG = "confluent.metadata.server.db.username";
  public static final String DB_PASSWORD_CONFIG = "confluent.metadata.server.db.password";
  public static final String AUDIT_LOG_V2_USER_CONFIG = "confluent.security.event.logger.exporter.kafka.v2.user";
  public static final String AUDIT_LOG_V2_PASS_CONFIG = "confluent.security.event.logger.exporter.kafka.v2.pass";
  public static final String DEFAULT_PAGE_SIZE_CONFIG = "default.page.size";
  public static final String MAX_PAGE_SIZE_CONFIG = "max.page.size";
  public static final String PAGE_TOKEN_TTL_CONFIG = "page.token.ttl";
  public static final String SUPER_USERS_CONFIG = "super.users";

  public static final String DEFAULT_LDAP_URL = "ldap://localhost:10389/dc=example,dc=com";

  public CCRbacConfig(Properties props) {
    super(props);
  }

  /**
   * A missing or unreadable file becomes an UncheckedIOException, so startup fails instead of
   * running with no settings.
   */
  public static Properties getPropsFromFile(String filename) {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(Paths.get(filename))) {
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read " + filename, e);
    }
    return props;
  }

  /**
   * The settings of a properties file, overridden by environment variables such as
   * CC_RBAC_LISTENERS for listeners.
   */
  public static CCRbacConfig loadFromFileAndEnvironment(String path) {
    Properties props = getPropsFromFile(path);
    // Example: CC_RBAC_DEFAULT_PAGE_SIZE=50 loses the prefix, becomes "default_page_size", then
    // "default.page.size", and put replaces any value from the file. Every underscore becomes a
    // dot.
    for (Map.Entry<String, String> env : System.getenv().entrySet()) {
      if (env.getKey().startsWith(ENV_PREFIX)) {
        props.put(env.getKey().substring(ENV_PREFIX.length()).toLowerCase().replace('_', '.'), env.getValue());
      }
    }
    return new CCRbacConfig(props);
  }

  /**
   * BASIC when the key is not set in the file or the environment.
   */
  public String authenticationMethod() {
    return getString(AUTHENTICATION_METHOD_CONFIG, "BASIC");
  }

  public String userStore() {
    return getString(USER_STORE_CONFIG, "LDAP");
  }

  /** The principals of super.users, a list such as User:mds;User:ANONYMOUS; none by default. */
  public Set<KafkaPrincipal> superUsers() {
    Set<KafkaPrincipal> superUsers = new HashSet<>();
    // Splitting "User:mds; ;User:ANONYMOUS;" gives two principals; blank and trailing entries are
    // skipped, and duplicates collapse in the set. Each call parses the setting again and returns
    // a new set.
    for (String name : getString(SUPER_USERS_CONFIG, "").split(";")) {
      if (!name.trim().isEmpty()) {
        superUsers.add(SecurityUtils.parseKafkaPrincipal(name.trim()));
      }
    }
    return superUsers;
  }
}
