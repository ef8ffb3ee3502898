// Stand-in for Confluent's test LDAP server, written from its callers: UnboundID's in-memory directory
// for dc=example,dc=com, loaded from a classpath LDIF, with the bind DN uid=admin,ou=system / secret.
package io.confluent.testing.ldap.server;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;

public class LdapServer {
  public static final String BASE_DN = "dc=example,dc=com";
  public static final String ADMIN_DN = "uid=admin,ou=system";
  public static final String ADMIN_PASSWORD = "secret";
  /** The port of defaultSetup(), which cc-rbac's default ldap.* settings point at. */
  public static final int DEFAULT_PORT = 10389;

  private final LdapServerConfig config;
  private InMemoryDirectoryServer server;

  public LdapServer(LdapServerConfig config) {
    this.config = config;
  }

  public static LdapServer defaultSetup() {
    LdapServerConfig config = new LdapServerConfig();
    config.port = DEFAULT_PORT;
    return new LdapServer(config);
  }

  public LdapServer start() {
    try {
      InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig(BASE_DN);
      serverConfig.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
      serverConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", config.port));
      server = new InMemoryDirectoryServer(serverConfig);
      try (InputStream ldif = LdapServer.class.getResourceAsStream(config.ldifClasspathFile)) {
        server.importFromLDIF(true, new LDIFReader(ldif));
      }
      server.startListening();
      return this;
    } catch (Exception e) {
      throw new IllegalStateException("Could not start the LDAP server", e);
    }
  }

  public int actualPort() {
    return server.getListenPort();
  }

  public void stop() {
    if (server != null) {
      server.shutDown(true);
    }
  }

  public static class LdapServerConfig {
    public int port = 0;
    public String ldifClasspathFile = "/wedgeNoUsers.ldif";
  }
}
