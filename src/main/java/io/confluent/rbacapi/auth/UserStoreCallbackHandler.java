/*
 * Decides SASL PLAIN logins. configure picks the user store and builds the LDAP environment, and
 * handle then checks each PlainAuthenticateCallback through authenticate, which reads the user
 * file or calls ldapBind. configure must run before handle, since both depend on the state it
 * fills.
 */
package io.confluent.rbacapi.auth;

import io.confluent.rbacapi.app.CCRbacConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * Checks a user name and password against the configured user store: LDAP (a search for the uid,
 * then a bind as the entry found), a FILE of "user: password" lines, or NONE, which accepts nobody.
 */
public class UserStoreCallbackHandler implements AuthenticateCallbackHandler {
  public static final String LDAP_PREFIX = "ldap.";

  private String userStore;
  private String userFile;
  private final Hashtable<String, String> ldapEnvironment = new Hashtable<>();

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism, List<AppConfigurationEntry> jaasConfigEntries) {
    Object store = configs.get(CCRbacConfig.USER_STORE_CONFIG);
    // A missing store setting means LDAP; upper-casing lets file or ldap match as well.
    userStore = store == null ? "LDAP" : store.toString().toUpperCase();
    Object file = configs.get(CCRbacConfig.USER_STORE_FILE_PATH_CONFIG);
    userFile = file == null ? null : file.toString();
    ldapEnvironment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    ldapEnvironment.put(Context.PROVIDER_URL, CCRbacConfig.DEFAULT_LDAP_URL);
    ldapEnvironment.put(Context.SECURITY_PRINCIPAL, "uid=admin,ou=system");
    ldapEnvironment.put(Context.SECURITY_CREDENTIALS, "secret");
    ldapEnvironment.put(Context.SECURITY_AUTHENTICATION, "simple");
    // Runs after the defaults so overrides win: ldap.java.naming.provider.url loses its prefix and
    // replaces the java.naming.provider.url entry.
    configs.forEach((key, value) -> {
      if (key.startsWith(LDAP_PREFIX + "java.naming.")) {
        ldapEnvironment.put(key.substring(LDAP_PREFIX.length()), String.valueOf(value));
      }
    });
  }

  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    String user = null;
    // The name comes from an earlier NameCallback, so a PlainAuthenticateCallback seen before any
    // name is answered false.
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        user = ((NameCallback) callback).getDefaultName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        PlainAuthenticateCallback plain = (PlainAuthenticateCallback) callback;
        plain.authenticated(user != null && authenticate(user, new String(plain.password())));
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  private boolean authenticate(String user, String password) throws IOException {
    // An LDAP simple bind with an empty password is an unauthenticated bind that servers may
    // accept, so empty passwords fail for every store.
    if (password.isEmpty()) {
      return false;
    }
    switch (userStore) {
      case "FILE":
        Properties users = new Properties();
        // The file is read again on every login, so edits apply at once; a missing file throws
        // IOException out of handle.
        try (InputStream in = Files.newInputStream(Paths.get(userFile))) {
          users.load(in);
        }
        String entry = users.getProperty(user);
        // Only the text before the first comma is the password: a line alice: pw1,x gives pw1.
        return entry != null && entry.split(",")[0].trim().equals(password);
      case "LDAP":
        return ldapBind(user, password);
      default:
        return false;
    }
  }

  private boolean ldapBind(String user, String password) {
    try {
      String dn;
      InitialDirContext admin = new InitialDirContext(ldapEnvironment);
      try {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // The uid goes in as a filter argument, so JNDI encodes it rather than splicing it into
        // the filter; if several entries match, the first is used.
        NamingEnumeration<SearchResult> results = admin.search("", "(uid={0})", new Object[] {user}, controls);
        if (!results.hasMore()) {
          return false;
        }
        dn = results.next().getNameInNamespace();
      } finally {
        admin.close();
      }
      // A copy, so the shared environment keeps its search credentials. Opening a context with the
      // found DN and password is the bind, and any NamingException, from a wrong password or an
      // unreachable server alike, gives false.
      Hashtable<String, String> userEnvironment = new Hashtable<>(ldapEnvironment);
      userEnvironment.put(Context.SECURITY_PRINCIPAL, dn);
      userEnvironment.put(Context.SECURITY_CREDENTIALS, password);
      new InitialDirContext(userEnvironment).close();
      return true;
    } catch (NamingException e) {
      return false;
    }
  }

  @Override
  public void close() {
  }
}
