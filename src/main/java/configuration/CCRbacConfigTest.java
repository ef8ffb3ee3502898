/*
 * Tests that the RBAC service starts and behaves correctly under several configurations: Basic or
 * Bearer authentication, with an LDAP, file or no user store, and with audit logging on or off.
 * The class setup starts a Postgres test database, an LDAP server holding the test users, and a
 * Kafka cluster with both audit topics created. It records the ports and the client builder in
 * fields that every test reads. Each test builds a CCRbacConfig and, except the Bearer-and-none
 * case, passes it to runAndCheckCCRbac. That helper runs the service on a background thread, calls
 * its REST API, and checks that audit records appear exactly when expected. Every run uses the
 * same fixed mdsPort, so each one closes the service and joins its thread before returning.
 */
package configuration;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.network.ListenerName;
import org.awaitility.Awaitility;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import parity.coop.V2CloudAuthorizeAuditTest;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

@Test
public class CCRbacConfigTest {
  /**
   * Principal the REST client acts as in every test, and the subject of both the authorize request
   * and the role binding.
   */
  private static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";
  /**
   * Passed to KafkaConfigTool.noAuth and mdsClientBuilder, and used as the SCRAM username for the
   * audit exporter, whose password is this name plus a fixed suffix.
   */
  private static final String U_BROKER_SUPER_USER = "mds";

  /**
   * Created in setup; every test reads its database URL for the metadata server config.
   */
  private PostgresDbTestBed postgresDbTestBed;
  /**
   * Kafka cluster that receives audit records; assigned in startKafkaAuditLogCluster and shut down
   * in teardown.
   */
  RbacClusters auditLogCluster;
  /**
   * Fixed HTTP port; every config's listeners entry and every REST client use it.
   */
  private int mdsPort = 8060;
  /**
   * Requested LDAP port; setup overwrites it with the port the started server reports, and the
   * LDAP URLs are built from that value.
   */
  private int ldapPort = 3389;
  /**
   * Stays -1 until setup runs; each test embeds it in the router config's bootstrap server list.
   */
  private int kafkaAuditLogPort = -1;
  private LdapServer ldapServer;
  /**
   * Same names go into the LDAP server and into the hashed login files for the FILE user store
   * tests.
   */
  private List<String> users = Arrays.asList(
      U_BROKER_SUPER_USER, U_FLOW_SERVICE_ADMIN, "alice", "bob", "carol", "dave");
  /**
   * Set once the audit cluster is up; builds the admin client that creates topics and the
   * consumers that read audit records.
   */
  private KafkaTestUtils.ClientBuilder clientBuilder;

  /**
   * The order is fixed: the database comes first, then LDAP, then user creation (which needs the
   * actual LDAP port), and last the Kafka cluster.
   */
  @BeforeClass
  public void setup() throws Exception {
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDBAndForcePort5432();

    // The returned port replaces the requested one, so LdapCrud and every later LDAP URL point at
    // the running server.
    ldapPort = startLdap(ldapPort);
    LdapCrud ldapCrud = new ExampleComLdapCrud(ldapPort);
    ldapCrud.createUsers(users);
    kafkaAuditLogPort = startKafkaAuditLogCluster();
  }

  /**
   * Releases the three resources started in setup: the database, the Kafka cluster and the LDAP
   * server.
   */
  @AfterClass
  public void teardown() {
    postgresDbTestBed.teardownDb();
    auditLogCluster.shutdown();
    ldapServer.stop();
  }

  /**
   * Builds a server config from the requested port and a classpath LDIF file and starts it. It
   * keeps the server in a field so teardown can stop it, and returns the port the server actually
   * bound.
   */
  private int startLdap(int ldapConfigPort) {
    LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
    ldapServerConfig.port = ldapConfigPort;
    ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif";

    ldapServer = new LdapServer(ldapServerConfig).start();
    int actualLdapPort = ldapServer.actualPort();
    return actualLdapPort;
  }

  /**
   * Starts an RBAC test cluster with no authentication and with audit logs turned on. It reads the
   * EXTERNAL listener port of the metadata cluster's first broker and sets clientBuilder. It then
   * makes sure both audit topics exist, and the returned port becomes the audit destination in
   * each test's router config.
   */
  private int startKafkaAuditLogCluster() throws Exception {
    RbacClusters.Config noAuthConfig = KafkaConfigTool.noAuth(U_BROKER_SUPER_USER);
    KafkaConfigTool.turnOnAuditLogs(noAuthConfig);
    auditLogCluster = new RbacClusters(noAuthConfig);
    int kafkaAuditLogPort = auditLogCluster.metadataCluster.brokers()
                                                  .get(0)
                                                  .boundPort(new ListenerName("EXTERNAL"));
    clientBuilder = auditLogCluster.mdsClientBuilder(U_BROKER_SUPER_USER);
    // try-with-resources closes the admin client after both topics are checked.
    try (AdminClient adminClient = clientBuilder.buildAdminClient()) {
      // Any exception from the describe, such as a missing topic, falls through to creating the
      // topic with one partition and replication factor one. A failed create propagates and aborts
      // setup.
      try {
        // This will cause an exception if it fails
        adminClient.describeTopics(Collections.singleton("confluent-audit-log-events"))
            .values().get("confluent-audit-log-events").get().name();
      } catch (Exception e) {
        adminClient.createTopics(Collections.singleton(new NewTopic("confluent-audit-log-events", 1, (short) 1))).all().get();
      }
      // The v2 topic is handled the same way; runAndCheckCCRbac reads it for the second audit
      // check.
      try {
        // This will cause an exception if it fails
        adminClient.describeTopics(Collections.singleton("confluent-audit-log-events-v2"))
            .values().get("confluent-audit-log-events-v2").get().name();
      } catch (Exception e) {
        adminClient.createTopics(Collections.singleton(new NewTopic("confluent-audit-log-events-v2", 1, (short) 1))).all().get();
      }
    }
    return kafkaAuditLogPort;
  }

  /**
   * Runs the service with the given config and checks the results. It waits for the REST API,
   * waits for the embedded authorizer and, if needed, for the audit logger. It then sends one
   * authorize call and adds one role binding, and asserts that an audit record exists on each
   * topic exactly when expectAuditLogs is true. The config must bind mdsPort.
   */
  private void runAndCheckCCRbac(CCRbacConfig config, boolean expectAuditLogs) throws IOException, InterruptedException {
    CCRbac ccRbac = new CCRbac();
    // run executes on its own thread so this thread can act as the client. Any exception from run
    // is only printed, so a failed start shows up as the readiness wait timing out.
    Thread ccRbacThread = new Thread(() -> {
      try {
        ccRbac.run(config);
      } catch (Exception e1) {
        System.out.println("ccRbac.run exited");
        System.out.println(e1);
      }
    });
    ccRbacThread.start();
    try {
      // Client for U_FLOW_SERVICE_ADMIN aimed at the advertised test host and mdsPort.
      V2RbacRestApi suClient =
          V2RbacRetrofitFactory.build(
              MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, mdsPort, U_FLOW_SERVICE_ADMIN);
      // Polls getRoleNames for up to 20 seconds and ignores ConnectException while nothing is
      // listening yet. Any other exception or a timeout fails the test.
      Awaitility.given()
          .ignoreException(ConnectException.class)
          .await()
          .atMost(20, TimeUnit.SECONDS)
          .until(() -> {
            Response<List<String>> response = suClient.getRoleNames().execute();
            return response.isSuccessful();
          });
      // A single Describe action on the topic test-topic at the root scope.
      List<Action> actions = Collections.singletonList(
          new Action(Scope.ROOT_SCOPE, new ResourceType("Topic"), "test-topic", new Operation("Describe"))
      );
      AuthorizeRequest authorizeRequest =
          new AuthorizeRequest("User:" + U_FLOW_SERVICE_ADMIN, actions);
      // Wait for EmbeddedAuthorizer to be created
      Awaitility.await()
          .atMost(5, TimeUnit.SECONDS)
          .until(() -> ccRbac.embeddedAuthorizer != null);
      // With logging on, it waits up to 5 seconds for the audit provider's event logger to be
      // ready, so the authorize call is logged. With logging off there is nothing to wait on, so
      // it pauses for a fixed second.
      if (expectAuditLogs) {
        Awaitility.await()
            .atMost(5, TimeUnit.SECONDS)
            .until(
                () -> {
                  ConfluentAuditLogProvider eventLoggerProvider =
                      ccRbac.embeddedAuthorizer.auditLogProvider();
                  return eventLoggerProvider.isEventLoggerReady();
                });
      } else {
        Thread.sleep(1000);
      }
      // Sends the authorize request with request id request-id-test; only the HTTP status is
      // asserted, not the decision.
      Response<List<AuthorizeResult>> response =
          suClient.authorize("request-id-test", authorizeRequest).execute();
      Assert.assertTrue(response.isSuccessful());
      Assert.assertEquals(response.code(), 200);
      // Compares whether a record was found on the audit topic with expectAuditLogs. With logging
      // off, any record found fails the test.
      Assert.assertEquals(
          V2CloudAuthorizeAuditTest.getAuditLogRecord(clientBuilder.buildConsumer("test-group"))
              != null,
          expectAuditLogs);
      // Adds OrganizationAdmin for the admin principal at the scope organization=org1; this must
      // succeed whether or not auditing is on.
      Assert.assertTrue(
          suClient.addClusterRoleForPrincipal(
              "User:" + U_FLOW_SERVICE_ADMIN,
              "OrganizationAdmin",
              MdsScope.of(new Scope.Builder("organization=org1").build())).execute().isSuccessful());
      // Reads the v2 topic, with request-1234 as the id argument, and again compares presence with
      // expectAuditLogs.
      Assert.assertEquals(
          V2CloudAuthorizeAuditTest.getAuditLogRecord(
                  clientBuilder.buildConsumer("test-group"), "confluent-audit-log-events-v2", "request-1234")
              != null,
          expectAuditLogs);
    } finally {
      // Runs even after a failed assertion. It closes the service, waits up to 5 seconds for the
      // thread, and interrupts the thread if it is still alive. An interrupt during the join is
      // ignored.
      ccRbac.close();
      try {
        System.out.println("Waiting for ccRbacThread");
        ccRbacThread.join(5000);
      } catch (InterruptedException e) {
      }
      if (ccRbacThread.isAlive()) {
        System.out.println("Interrupting ccRbacThread");
        ccRbacThread.interrupt();
      }
    }
  }
  /**
   * Basic authentication with the LDAP user store and audit logging on; expects audit records on
   * both topics.
   */
  @Test
  public void testBasicAndLDAP() throws IOException, InterruptedException {
    Properties props = new Properties();
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    // The router JSON sends audit events to the local audit cluster's port. It routes both allowed
    // and denied outcomes to confluent-audit-log-events and excludes no principals.
    props.put("confluent.security.event.router.config",
        "{\"destinations\":"
            + "{\"bootstrap_servers\":"
            + "[\"localhost:"
            + kafkaAuditLogPort
            + "\"],"
            + "\"topics\":"
            + "{\"confluent-audit-log-events\":"
            + "{\"retention_ms\":604800000}}},"
            + "\"default_topics\":"
            + "{\"allowed\":"
            + "\"confluent-audit-log-events\","
            + "\"denied\":"
            + "\"confluent-audit-log-events\"},"
            + "\"excluded_principals\":[]}");
    // KafkaAuditLog
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
    // The exporter authenticates to the audit cluster with SCRAM-SHA-256 over SASL_PLAINTEXT; the
    // JAAS line below supplies the super user's name and derived password.
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    props.put(
        "confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required "
            + "    username=\""
            + U_BROKER_SUPER_USER
            + "\"    password=\""
            + U_BROKER_SUPER_USER
            + "-secret\";");
    // The v2 exporter gets the same user and derived password through separate keys.
    props.put("confluent.security.event.logger.exporter.kafka.v2.user", U_BROKER_SUPER_USER);
    props.put("confluent.security.event.logger.exporter.kafka.v2.pass", U_BROKER_SUPER_USER + "-secret");

    // Metadata database URL from the Postgres test bed.
    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");

    // Binds all interfaces on mdsPort, the port the REST client targets.
    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BASIC");
    props.put("user.store", "LDAP");
    // Uses the actual LDAP port stored by setup, with the example.com base DN.
    props.put(
        "ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    // The capture group pulls the user id out of a member DN; for example,
    // uid=alice,ou=users,dc=example,dc=com yields alice.
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    System.out.println(props);
    CCRbacConfig config = new CCRbacConfig(props);

    // true: audit records must be found.
    runAndCheckCCRbac(config, true);
  }

  /**
   * Same configuration as testBasicAndLDAP except that the event logger is disabled; the router
   * config is still supplied.
   */
  @Test
  public void testBasicAndLDAPAndNoAudit() throws IOException, InterruptedException {
    Properties props = new Properties();
    // The only property that differs from testBasicAndLDAP.
    props.put("confluent.security.event.logger.enable", "false");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":"
            + "{\"bootstrap_servers\":"
            + "[\"localhost:"
            + kafkaAuditLogPort
            + "\"],"
            + "\"topics\":"
            + "{\"confluent-audit-log-events\":"
            + "{\"retention_ms\":604800000}}},"
            + "\"default_topics\":"
            + "{\"allowed\":"
            + "\"confluent-audit-log-events\","
            + "\"denied\":"
            + "\"confluent-audit-log-events\"},"
            + "\"excluded_principals\":[]}");
    // KafkaAuditLog
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    props.put(
        "confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required "
            + "    username=\""
            + U_BROKER_SUPER_USER
            + "\"    password=\""
            + U_BROKER_SUPER_USER
            + "-secret\";");
    props.put("confluent.security.event.logger.exporter.kafka.v2.user", U_BROKER_SUPER_USER);
    props.put("confluent.security.event.logger.exporter.kafka.v2.pass", U_BROKER_SUPER_USER + "-secret");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");

    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BASIC");
    props.put("user.store", "LDAP");
    props.put(
        "ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    System.out.println(props);
    CCRbacConfig config = new CCRbacConfig(props);

    // false: any audit record found fails the assertions.
    runAndCheckCCRbac(config, false);
  }

  /**
   * Basic authentication with the FILE user store and audit logging on.
   */
  @Test
  public void testBasicAndFile() throws IOException, InterruptedException {
    Properties props = new Properties();
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":"
            + "{\"bootstrap_servers\":"
            + "[\"localhost:"
            + kafkaAuditLogPort
            + "\"],"
            + "\"topics\":"
            + "{\"confluent-audit-log-events\":"
            + "{\"retention_ms\":604800000}}},"
            + "\"default_topics\":"
            + "{\"allowed\":"
            + "\"confluent-audit-log-events\","
            + "\"denied\":"
            + "\"confluent-audit-log-events\"},"
            + "\"excluded_principals\":[]}");
    // KafkaAuditLog
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    props.put(
        "confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required "
            + "    username=\""
            + U_BROKER_SUPER_USER
            + "\"    password=\""
            + U_BROKER_SUPER_USER
            + "-secret\";");
    props.put("confluent.security.event.logger.exporter.kafka.v2.user", U_BROKER_SUPER_USER);
    props.put("confluent.security.event.logger.exporter.kafka.v2.pass", U_BROKER_SUPER_USER + "-secret");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");

    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BASIC");
    props.put("user.store", "FILE");
    // Writes a hashed login file for the same user list; its path becomes user.store.file.path.
    File hashLoginPropFile = CCRbacInABox.createHashLoginPropFile(users);
    props.put("user.store.file.path", hashLoginPropFile.getPath());

    CCRbacConfig config = new CCRbacConfig(props);

    runAndCheckCCRbac(config, true);
  }

  /**
   * Bearer authentication using generated token PEM files, with the LDAP user store and audit
   * logging on.
   */
  @Test
  public void testBearerAndLDAP() throws IOException, InterruptedException {
    KafkaConfigTool.TokenPemFiles tokenPemFiles = KafkaConfigTool.createTokenPemFiles();

    Properties props = new Properties();
    props.put("confluent.security.event.logger.enable", "true");
    props.put("confluent.security.event.logger.cloudevent.codec", "binary");
    props.put("confluent.security.event.router.config",
        "{\"destinations\":"
            + "{\"bootstrap_servers\":"
            + "[\"localhost:"
            + kafkaAuditLogPort
            + "\"],"
            + "\"topics\":"
            + "{\"confluent-audit-log-events\":"
            + "{\"retention_ms\":604800000}}},"
            + "\"default_topics\":"
            + "{\"allowed\":"
            + "\"confluent-audit-log-events\","
            + "\"denied\":"
            + "\"confluent-audit-log-events\"},"
            + "\"excluded_principals\":[]}");
    // KafkaAuditLog
    props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
    props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
    props.put(
        "confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
        "org.apache.kafka.common.security.scram.ScramLoginModule required "
            + "    username=\""
            + U_BROKER_SUPER_USER
            + "\"    password=\""
            + U_BROKER_SUPER_USER
            + "-secret\";");
    props.put("confluent.security.event.logger.exporter.kafka.v2.user", U_BROKER_SUPER_USER);
    props.put("confluent.security.event.logger.exporter.kafka.v2.pass", U_BROKER_SUPER_USER + "-secret");

    props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
    props.put("confluent.metadata.server.db.username", "cc_rbac_api");
    props.put("confluent.metadata.server.db.password", "cc_rbac_api");

    props.put("listeners", "http://0.0.0.0:" + mdsPort);

    props.put("authentication.method", "BEARER");
    // The key pair path from the generated PEM files.
    props.put("token.key.path", tokenPemFiles.tokenKeyPair);
    props.put("user.store", "LDAP");
    props.put(
        "ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    System.out.println(props);
    CCRbacConfig config = new CCRbacConfig(props);

    runAndCheckCCRbac(config, true);

  }

  /**
   * Bearer authentication with no user store. It does not go through runAndCheckCCRbac; it only
   * checks that the API rejects the client's requests.
   */
  @Test
  public void testBearerAndNone() {
    {
      KafkaConfigTool.TokenPemFiles tokenPemFiles = KafkaConfigTool.createTokenPemFiles();

      Properties props = new Properties();
      props.put("confluent.security.event.logger.enable", "true");
      props.put("confluent.security.event.logger.cloudevent.codec", "binary");
      props.put("confluent.security.event.router.config",
          "{\"destinations\":"
              + "{\"bootstrap_servers\":"
              + "[\"localhost:"
              + kafkaAuditLogPort
              + "\"],"
              + "\"topics\":"
              + "{\"confluent-audit-log-events\":"
              + "{\"retention_ms\":604800000}}},"
              + "\"default_topics\":"
              + "{\"allowed\":"
              + "\"confluent-audit-log-events\","
              + "\"denied\":"
              + "\"confluent-audit-log-events\"},"
              + "\"excluded_principals\":[]}");
      // KafkaAuditLog
      props.put("confluent.security.event.logger.exporter.kafka.security.protocol", "SASL_PLAINTEXT");
      props.put("confluent.security.event.logger.exporter.kafka.sasl.mechanism", "SCRAM-SHA-256");
      props.put(
          "confluent.security.event.logger.exporter.kafka.sasl.jaas.config",
          "org.apache.kafka.common.security.scram.ScramLoginModule required "
              + "    username=\""
              + U_BROKER_SUPER_USER
              + "\"    password=\""
              + U_BROKER_SUPER_USER
              + "-secret\";");
      props.put("confluent.security.event.logger.exporter.kafka.v2.user", U_BROKER_SUPER_USER);
      props.put("confluent.security.event.logger.exporter.kafka.v2.pass", U_BROKER_SUPER_USER + "-secret");

      props.put("confluent.metadata.server.db.url", postgresDbTestBed.getDbUrl());
      props.put("confluent.metadata.server.db.username", "cc_rbac_api");
      props.put("confluent.metadata.server.db.password", "cc_rbac_api");

      props.put("listeners", "http://0.0.0.0:" + mdsPort);

      props.put("authentication.method", "BEARER");
      props.put("token.key.path", tokenPemFiles.tokenKeyPair);

      // NONE: no user directory backs authentication.
      props.put("user.store", "NONE");

      // Extra properties for JWKS-based token verification and the accepted audiences.
      props.put("jwksLocation", "https://jwks-host.example/jwks");
      props.put("verificationKeyResolver", "https");
      props.put("audience", "CONTROL_PLANE,CONNECT");

      System.out.println(props);
      CCRbac ccRbac = new CCRbac();
      Thread ccRbacThread = new Thread(() -> {
        try {
          // The config is built on the service thread, so a config error is only printed there and
          // shows up as the wait below timing out.
          ccRbac.run(new CCRbacConfig(props));
        } catch (Exception e1) {
          System.out.println("ccRbac.run exited");
          System.out.println(e1);
        }
      });
      ccRbacThread.start();
        // Same client setup as runAndCheckCCRbac, for U_FLOW_SERVICE_ADMIN.
        V2RbacRestApi suClient =
            V2RbacRetrofitFactory.build(
                MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, mdsPort, U_FLOW_SERVICE_ADMIN);
        // The wait succeeds only on an unsuccessful getRoleNames response with status 401.
        // ConnectException is ignored, and there are 10 seconds in total.
        Awaitility.given()
            .ignoreException(ConnectException.class)
            .await()
            .atMost(10, TimeUnit.SECONDS)
            .until(() -> {
              Response<List<String>> response = suClient.getRoleNames().execute();
              return !response.isSuccessful() && response.code() == 401;
            });
      // Shuts down like runAndCheckCCRbac's finally block: close, join for up to 5 seconds, then
      // interrupt if the thread is still alive.
      ccRbac.close();
      try {
        System.out.println("Waiting for ccRbacThread");
        ccRbacThread.join(5000);
      } catch (InterruptedException e) {
      }
      if (ccRbacThread.isAlive()) {
        System.out.println("Interrupting ccRbacThread");
        ccRbacThread.interrupt();
      }
    }
  }

  /**
   * Writes a minimal properties file and loads it through CCRbacConfig.loadFromFileAndEnvironment.
   * Audit logging is off and the user store is FILE, so the run expects no audit records.
   */
  @Test
  public void testCCRbacConfigFile() throws Exception {
    // Local list with the same names as the users field, used for the hashed login file.
    List<String> users = Arrays.asList(
        U_BROKER_SUPER_USER, U_FLOW_SERVICE_ADMIN, "alice", "bob", "carol", "dave");

    // Temporary properties file, removed when the JVM exits.
    File propFile = File.createTempFile("test-CCRbac-config-file", ".properties");
    propFile.deleteOnExit();

    // CREATE with TRUNCATE_EXISTING starts the file empty even if it already exists.
    OutputStream os = Files.newOutputStream(propFile.toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    PrintStream printStream = new PrintStream(os);
    // Disabling the event logger is why this test passes false to runAndCheckCCRbac.
    printStream.println("confluent.security.event.logger.enable=false");
    printStream.println("confluent.metadata.server.db.url=" + postgresDbTestBed.getDbUrl());
    printStream.println("confluent.metadata.server.db.username=cc_rbac_api");
    printStream.println("confluent.metadata.server.db.password=cc_rbac_api");
    printStream.println("listeners=http://0.0.0.0:" + mdsPort);
    printStream.println("authentication.method=BASIC");
    printStream.println("user.store=FILE");
    File hashLoginPropFile = CCRbacInABox.createHashLoginPropFile(users);
    printStream.println("user.store.file.path=" + hashLoginPropFile.getPath());

    // Closing flushes the lines to disk before the file is read back.
    printStream.close();

    // The config is read back from the file's path rather than built from Properties in memory.
    CCRbacConfig config = CCRbacConfig.loadFromFileAndEnvironment(propFile.getPath());

    runAndCheckCCRbac(config, false);
  }
}
