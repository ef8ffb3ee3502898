/*
 * Builds a local RBAC API configuration and launches the application from it. main picks a user
 * store mode from the second argument and may take ports and a database URL. It writes the
 * settings to a temporary properties file through setupTestConfigFile and passes that path to
 * CCRbac.main. setupTestConfig assembles the settings: LDAP mode starts an embedded LDAP server
 * holding six fixed users, and hash mode writes those users to a temporary login file. Temporary
 * files are deleted when the JVM exits.
 */
package io.confluent.rbacapi.box;

import io.confluent.rbacapi.app.CCRbac;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.LogManager;

import org.slf4j.bridge.SLF4JBridgeHandler;

public class CCRbacInABox {

  static {
    // Removing the default java.util.logging handlers before installing the bridge sends those
    // records to SLF4J only, instead of printing them twice.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }

  /**
   * Writes one line per user with the name as both key and value, e.g. alice: alice, to a
   * temporary file removed at JVM exit, and returns that file.
   */
  public static File createHashLoginPropFile(List<String> users) {
    try {
      File propFile = File.createTempFile("cc-rbac-in-a-box-hashLoginService-", ".properties");
      propFile.deleteOnExit();
      // Open the file output stream for writing
      OutputStream os = Files.newOutputStream(propFile.toPath(),
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING);
      PrintStream printStream = new PrintStream(os);
      for (String user : users) {
        printStream.println(user + ": " + user);
      }
      printStream.close();
      return propFile;
    } catch (IOException e) {
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  public static void main(String[] args) throws Exception {
    // Six or more arguments print usage and exit with status 1.
    if (args.length >= 6) {
      System.err.printf("A Usage: cc-rbac [ldap/hash/test]\nNote default is ldap");
      System.exit(1);
    }
    boolean useLdap = true;
    boolean isTest = false;
    int ldapPort = 8050;
    int mdsPort = 7389;
    String dbUrl = "jdbc:postgresql://localhost:5432/test?loggerLevel=OFF";

    // The mode is read from args[1]; fewer than two arguments fall back to LDAP, and an unknown
    // word exits with status 1. Test mode skips the embedded LDAP server and uses an external one
    // at ldapPort.
    if(args.length < 2 || "ldap".equalsIgnoreCase(args[1])) {
      useLdap = true;
    } else if("hash".equalsIgnoreCase(args[1])) {
      useLdap = false;
    } else if("test".equalsIgnoreCase(args[1])) {
      isTest = true;
      useLdap = false;
    } else {
      System.err.printf("B Usage: cc-rbac [ldap/hash]\nNote default is ldap");
      System.exit(1);
    }

    // Six or more arguments have already exited, so this runs only with exactly five in test mode.
    // For example {x, test, 8050, 7390, url} sets ldapPort 8050, mdsPort 7390 and dbUrl url; a
    // non-numeric port throws NumberFormatException.
    if (isTest && 5 <= args.length && args.length <= 6) {
      ldapPort = Integer.parseInt(args[2]);
      mdsPort = Integer.parseInt(args[3]);
      dbUrl = args[4];
    }

    // Passing -1 as the audit log port leaves security event logging off.
    String path = setupTestConfigFile(useLdap, isTest, dbUrl, mdsPort, ldapPort, -1);
    CCRbac.main(new String[]{path});
  }


  public static Properties setupTestConfig(boolean useLdap, boolean isTest, String dbUrl,
      int mdsPort, int ldapPort, int kafkaAuditLogPort) throws IOException {

    List<String> users = Arrays.asList(
        "mds",
        "flowserviceadmin",
        "alice",
        "bob",
        "carol",
        "dave");

    // The two maps are merged at the end with the LDAP settings last, so an LDAP key would
    // override the same key from mdsProps.
    Map<String, Object> mdsProps = new HashMap<>();
    Map<String, Object> ldapProps = new HashMap<>();

    mdsProps.put("confluent.authorizer.access.rule.providers", "NO_KAFKA_MDS_DB");

    // Any positive port sends audit events to a broker on localhost at that port over SASL with
    // SCRAM-SHA-256; zero or a negative port disables them.
    if (kafkaAuditLogPort > 0) {
      mdsProps.put("confluent.security.event.logger.enable", "true");
      mdsProps.put("confluent.security.event.logger.cloudevent.codec", "structured");
      mdsProps.put("confluent.security.event.router.config", "{\"destinations\":{\"bootstrap_servers\":[\"localhost:" + kafkaAuditLogPort + "\"],\"topics\":{\"confluent-audit-log-events\":{\"retention_ms\":604800000}}},\"default_topics\":{\"allowed\":\"confluent-audit-log-events\",\"denied\":\"confluent-audit-log-events\"},\"excluded_principals\":[]}");
      mdsProps.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
      mdsProps.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
      mdsProps.put("confluent.security.event.logger.exporter.kafka.sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule required     username=\"mds\"    password=\"mds-secret\";");
      mdsProps.put("confluent.security.event.logger.exporter.kafka.v2.user", "mds");
      mdsProps.put("confluent.security.event.logger.exporter.kafka.v2.pass", "mds-secret");
    } else {
      mdsProps.put("confluent.security.event.logger.enable", "false");
    }
    mdsProps.put("confluent.metadata.server.db.url", dbUrl);
    mdsProps.put("confluent.metadata.server.db.username", "cc_rbac_api");
    mdsProps.put("confluent.metadata.server.db.password", "cc_rbac_api");

    // auth caching is disabled in test mode
    if (isTest) {
      mdsProps.put("confluent.metadata.server.db.auth.cache.max.size", "0");
      mdsProps.put("confluent.metadata.server.db.auth.cache.ttl.ms", "0");
    } else {
      // Outside test mode, lookups are cached for up to 1000 entries with a 10000 ms time to live.
      mdsProps.put("confluent.metadata.server.db.auth.cache.max.size", "1000");
      mdsProps.put("confluent.metadata.server.db.auth.cache.ttl.ms", "10000");
    }

    mdsProps.put("api.flavor", "CC_V2_TRANSITIONAL");
    mdsProps.put("openapi.enable", "true");

    mdsProps.put("listeners", "http://0.0.0.0:"+mdsPort);

    mdsProps.put("authentication.method", "BASIC");
    // These three values are Integers rather than Strings; setupTestConfigFile converts them
    // before storing.
    mdsProps.put("default.page.size", 10);
    mdsProps.put("max.page.size", 100);
    mdsProps.put("page.token.ttl", 5);

    Properties props = new Properties();
    if (useLdap) {
      // Only LDAP mode starts an embedded server; ldapPort is replaced by the port it actually
      // bound, and the six users are created there.
      LdapServer ldapServer = LdapServer.defaultSetup().start();
      ldapPort = ldapServer.actualPort();
      LdapCrud ldapCrud = new ExampleComLdapCrud(ldapPort);
      ldapCrud.createUsers(users);
    }
    // Only hash mode uses the file store. LDAP mode and test mode both point the LDAP settings at
    // ldapPort, which in test mode is the given or default port of an external server.
    if (!isTest && !useLdap) {
      File hashPropsFile = createHashLoginPropFile(users);
      mdsProps.put("user.store", "FILE");
      mdsProps.put("user.store.file.path", hashPropsFile.getPath());
    } else {
      ldapProps.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
      ldapProps.put("ldap.refresh.interval.ms", "50");
      ldapProps.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
      ldapProps.put("ldap.java.naming.security.credentials", "secret");
      ldapProps.put("ldap.java.naming.security.authentication", "simple");
      ldapProps.put("ldap.group.name.attribute", "cn");
      ldapProps.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
      mdsProps.put("user.store", "LDAP");
    }

    props.putAll(mdsProps);
    props.putAll(ldapProps);
    return props;
  }

  public static String setupTestConfigFile(boolean useLdap, boolean isTest, String dbUrl,
      int mdsPort, int ldapPort, int kafkaAuditLogPort) throws IOException {
    Properties props = setupTestConfig(useLdap, isTest, dbUrl, mdsPort, ldapPort, kafkaAuditLogPort);
    File propFile = File.createTempFile("cc-rbac-in-a-box-cc-rbac-props-", ".properties");
    propFile.deleteOnExit();
    try (OutputStream os = Files.newOutputStream(propFile.toPath(),
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING)) {
      // Properties.store accepts only String values and would fail on the Integer page settings,
      // so every value is converted first.
      props.replaceAll((key, value) -> String.valueOf(value));
      props.store(os, null);
    }
    // The file exists only until this JVM exits, so it must be read in the same process, as main
    // does through CCRbac.main.
    return propFile.getPath();
  }
}
