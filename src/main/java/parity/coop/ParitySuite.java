/*
 * Starts, once per test run, the services that parity tests share: an LDAP server seeded with
 * fixed users, a no-auth Kafka cluster that receives the audit logs, and an authorization backend
 * chosen by the backend parameter. That backend is an in-process CCRbac over Postgres ("box"),
 * topic-backed RbacClusters ("topic") or a Postgres-backed ControlPlaneMDSCluster ("db").
 * suiteSetup runs as the TestNG before-suite hook, or through startIfNeeded when a test class runs
 * alone, and publishes the bound LDAP and MDS ports and the audit log client builder through
 * static fields. The static started flag guards the port getters, and teardownClass stops whatever
 * was started and clears the flag.
 */
package parity.coop;

import io.confluent.kafka.test.utils.KafkaTestUtils;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.services.CloudFeatureConfigurationService;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.net.ConnectException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kafka.server.KafkaServer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.network.ListenerName;
import org.awaitility.Awaitility;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import retrofit2.Response;

import utils.ControlPlaneMDSCluster;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;

public class ParitySuite {
    public static final String DEFAULT_PARITY_BACKEND = "box";
    public static final String DEFAULT_PARITY_MDS_PORT = "8050";
    public static final String DEFAULT_PARITY_LDAP_PORT = "7389";

    /**
     * Passed to KafkaConfigTool.cloudLdap as the Kafka listener port base by both the topic and
     * the db backends.
     */
    private static final int DEFAULT_KAFKA_LISTENER_PORT_BASE = -1;

    /**
     * Created in LDAP at setup; the topic and db backends build their super-user REST client under
     * this name.
     */
    public static final String U_BROKER_SUPER_USER = "mds";

    /**
     * Each of these users is created in LDAP by suiteSetup; flowserviceadmin is the identity of
     * the box backend's super client and of every client that ParityTestBase builds.
     */
    public static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";
    public static final String U_KSQL_SCHEDULER_ADMIN = "ksqlscheduleradmin";
    public static final String U_CDX_SERVICE_ADMIN = "cdxshareserviceadmin";
    public static final String U_GRANDFATHERING_ADMIN = "rbacgrandfatheringadmin";

    /**
     * Scope at which the topic backend grants the initial admin roles.
     */
    private static final MdsScope ROOT_SCOPE = MdsScope.of(Scope.ROOT_SCOPE);

    // common values used for api calls.
    public static final String CLIENT_IP = "1.2.3.4";
    public static final String REQUEST_ID = "request-1234";

    /**
     * Both topics are created on the audit log cluster whenever describeTopics cannot return them.
     */
    public static final String AUDIT_LOG_V1_TOPIC = "confluent-audit-log-events";
    public static final String AUDIT_LOG_V2_TOPIC = "confluent-audit-log-events-v2";

    private LdapServer ldapServer;
    private RbacClusters rbacClusters;
    private RbacClusters auditLogCluster;
    private ControlPlaneMDSCluster cloudMDSCluster;
    private PostgresDbTestBed postgresDbTestBed;
    /**
     * Set by whichever backend branch runs: one provider from the embedded authorizer for box, one
     * per metadata broker for topic and db; setup waits for each one's event logger.
     */
    private List<ConfluentAuditLogProvider> auditLogProviders;

    private Thread ccRbacThread;
    private CCRbac ccRbac;

    /**
     * Static so tests reach them through the static getters; each stays -1 until its service is
     * started.
     */
    private static int actualMdsPort = -1;
    private static int actualLdapPort = -1;

    /**
     * Set when the audit log cluster starts; clients built from it reach that cluster as "mds".
     */
    private static KafkaTestUtils.ClientBuilder clientBuilder;

    /**
     * Volatile so a write in one thread is seen in others; set at the start of suiteSetup and
     * cleared at the end of teardownClass.
     */
    private static volatile boolean started = false;

    /**
     * Built once when the class loads and shared: CCRbac receives it in the box backend, and
     * ParityTestBase hands the same instance to tests.
     */
    private static FeatureConfigurationService featureConfigurationService = buildMockFeatureConfigurationService();

    /**
     * Lets a test class run without the suite XML by starting the box backend on the default
     * ports, but only when started is still false.
     */
    public static void startIfNeeded() throws Exception {
        if (!started) {
            System.out.println("\nNOTE : Parity Test being run w/out Suite, starting suite with box based backend.\n");
            ParitySuite paritySuite = new ParitySuite();
            paritySuite.suiteSetup(DEFAULT_PARITY_BACKEND, DEFAULT_PARITY_MDS_PORT, DEFAULT_PARITY_LDAP_PORT);
        }
    }

    /**
     * Prints an error and returns -1 when called before started is set, instead of the bound port.
     */
    public static int getActualLdapPort() {
        if (!started) {
            System.out.println("ERROR test asking for LdapPort before it is ready");
            return -1;
        }
        return actualLdapPort;
    }

    public static int getActualMdsPort() {
        if (!started) {
            System.out.println("ERROR test asking for MDSPort before it is ready");
            return -1;
        }
        return actualMdsPort;
    }

    /**
     * Parameters come from the TestNG suite XML and fall back to box, 8050 and 7389; the port
     * strings go through Integer.parseInt, so a non-numeric value throws before any service
     * starts. LDAP starts first and the audit log cluster second, because every backend's config
     * needs both of their bound ports.
     */
    @BeforeSuite
    @Parameters({ "backend", "mdsPort", "ldapPort" })
    public void suiteSetup(@Optional(DEFAULT_PARITY_BACKEND) String backendType,
                      @Optional(DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
                      @Optional(DEFAULT_PARITY_LDAP_PORT) String ldapConfigPortStr)
        throws Exception {
        // A second setup fails here instead of starting duplicate servers on the same ports.
        Assert.assertFalse(started, "ERROR parity suite being started twice.");
        started = true;

        int mdsPort = Integer.parseInt(mdsPortStr);
        int ldapConfigPort = Integer.parseInt(ldapConfigPortStr);

        // The configured port is only a request; the port actually bound is read back and used for
        // every LDAP client from here on.
        actualLdapPort = startLdap(ldapConfigPort);
        LdapCrud ldapCrud = new ExampleComLdapCrud(actualLdapPort);
        ldapCrud.createUsers(new String[]
            { U_BROKER_SUPER_USER, U_FLOW_SERVICE_ADMIN, U_CDX_SERVICE_ADMIN,
                U_GRANDFATHERING_ADMIN, U_KSQL_SCHEDULER_ADMIN
            });

        // a separate kafka cluster receives the audit logs
        int kafkaAuditLogPort = startKafkaAuditLogCluster();

        // Assigned exactly once by the matching branch, then used after the branches for the
        // readiness and health checks.
        final V2RbacRestApi suClient;

        if ("box".equals(backendType)) {
            // setup db
            System.out.println("starting db");
            postgresDbTestBed = new PostgresDbTestBed();
            // The DB is bound to port 5432 before its URL is read into the box config below.
            postgresDbTestBed.setupDBAndForcePort5432();
            System.out.println("db started");

            System.out.println("starting cc-rbac");
            Properties props = CCRbacInABox.setupTestConfig(false, true,
                postgresDbTestBed.getDbUrl(), mdsPort, actualLdapPort, kafkaAuditLogPort);
            System.out.println(props);

            ccRbac = new CCRbac(getFeatureConfigurationService());
            // CCRbac.run gets its own thread; any exception only ends that thread with a printed
            // message, so setup sees a failure only as one of the waits below timing out.
            ccRbacThread = new Thread(() -> {
                try {
                    ccRbac.run(new CCRbacConfig(props));
                } catch (Exception e) {
                    System.out.println("ccRbac.run exited");
                    System.out.println(e);
                }
            });
            ccRbacThread.start();
            System.out.println("cc-rbac started");
            // Three waits in order: the embedded authorizer exists (5 s), the service reports
            // running (20 s), and its port is no longer -1 (20 s); the authorizer must exist
            // before its audit log provider is read below.
            Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() -> ccRbac.embeddedAuthorizer != null);
            Awaitility.await().atMost(20, TimeUnit.SECONDS).until(() -> ccRbac.isRunning());
            Awaitility.await().atMost(20, TimeUnit.SECONDS).until(() -> ccRbac.getCCRbacPort() != -1);
            auditLogProviders =
                Collections.singletonList(ccRbac.embeddedAuthorizer.auditLogProvider());

            // Box and db turn the scope validator's cloud check on, topic turns it off, and
            // teardownClass resets it to false.
            V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);
            actualMdsPort = ccRbac.getCCRbacPort();
            // The box super client acts as flowserviceadmin, and no initial role bindings are
            // granted in this branch.
            suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, U_FLOW_SERVICE_ADMIN);

        } else if ("topic".equals(backendType)) {
            RbacClusters.Config config = KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER,
                "CC_V2_TRANSITIONAL", DEFAULT_KAFKA_LISTENER_PORT_BASE, kafkaAuditLogPort);
            KafkaConfigTool.turnOnAuditLogs(config);
            this.rbacClusters = new RbacClusters(config);
            // The MDS port is read back from the running clusters rather than taken from the
            // mdsPort parameter.
            actualMdsPort = MdsTestUtil.lookupActualMdsPort(rbacClusters);
            auditLogProviders = rbacClusters.metadataCluster.brokers().stream()
                .map(broker -> broker.auditLogProvider()).collect(Collectors.toList());

            V2ValidMdsScope.MdsScopeValidator.setCloudCheck(false);

            suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, U_BROKER_SUPER_USER);

            // ConnectException is ignored while polling, so a listener that is not yet accepting
            // connections is retried for up to 30 seconds until getRoleNames succeeds.
            Awaitility.given()
                .ignoreException(ConnectException.class)
                .await()
                .atMost(30, TimeUnit.SECONDS)
                .until(() -> suClient.getRoleNames().execute().isSuccessful());

            // On this backend the super user grants the service admins their binding-admin roles
            // at root scope; a failed grant fails the suite setup.
            Response response = suClient.addClusterRoleForPrincipal(
                "User:" + U_FLOW_SERVICE_ADMIN, "CCloudRoleBindingAdmin",
                ROOT_SCOPE).execute();
            Assert.assertTrue(response.isSuccessful(),
                "Problem granting initial role to flowserviceadmin for Topic backed v2 Cloud MDS");

            Response response1 = suClient.addClusterRoleForPrincipal(
                "User:" + U_KSQL_SCHEDULER_ADMIN, "CCloudKsqlRoleBindingAdmin",
                ROOT_SCOPE).execute();
            Assert.assertTrue(response1.isSuccessful(),
                "Problem granting initial role to ksqlscheduleradmin for Topic backed v2 Cloud MDS");

        } else if ("db".equals(backendType)) {

            // setup db
            postgresDbTestBed = new PostgresDbTestBed();
            postgresDbTestBed.setupDb();

            RbacClusters.Config config =
                KafkaConfigTool.cloudLdap(actualLdapPort, mdsPort, U_BROKER_SUPER_USER,
                "CC_V2_TRANSITIONAL", DEFAULT_KAFKA_LISTENER_PORT_BASE, kafkaAuditLogPort);
            KafkaConfigTool.turnOnAuditLogs(config);
            // Applied after audit logs are turned on; adds the test bed's database settings to the
            // cluster config.
            KafkaConfigTool.applyCloudDbConfig(config, postgresDbTestBed);

            cloudMDSCluster = new ControlPlaneMDSCluster(config);

            actualMdsPort = MdsTestUtil.lookupActualMdsPort(cloudMDSCluster);
            auditLogProviders = cloudMDSCluster.metadataCluster.brokers().stream()
                .map(broker -> broker.auditLogProvider()).collect(Collectors.toList());
            V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);

            suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
                actualMdsPort, U_BROKER_SUPER_USER);

            Awaitility.given()
                .ignoreException(ConnectException.class)
                .await()
                .atMost(30, TimeUnit.SECONDS)
                .until(() -> suClient.getRoleNames().execute().isSuccessful());

        } else {
            // Any other backend value ends setup here, with LDAP and the audit log cluster already
            // running.
            throw new IllegalStateException("Unknown backend type : " + backendType);
        }

        // this is where we wait until the MDS system is really started.
        // also it will go thru entire client startup, that way client will be able to use it w/outs extra work.

        auditLogProviders.forEach(auditLogProvider -> {
           // Each provider gets its own 5-second window to report its event logger ready.
           Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() -> auditLogProvider.isEventLoggerReady());
        });

        // The status is asserted before body() is read, so a failed call stops at the first
        // assertion instead of at the healthy check.
        Response<AuthCache.Result> healthCheckResponse = suClient.healthcheck().execute();
        Assert.assertTrue(healthCheckResponse.isSuccessful(), "Problem during healthcheck call");
        Assert.assertTrue(healthCheckResponse.body().isHealthy(), "AuthStore is not healthy");

        // Final poll so the backend answers role-name calls before any test starts.
        Awaitility.given()
            .ignoreException(ConnectException.class)
            .await()
            .atMost(30, TimeUnit.SECONDS)
            .until(() -> suClient.getRoleNames().execute().isSuccessful());
    }

    /**
     * Loads the directory from the wedgeNoUsers.ldif classpath resource, keeps the server for
     * teardown and returns the port it actually bound.
     */
    private int startLdap(int ldapConfigPort) {
        LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
        ldapServerConfig.port = ldapConfigPort;
        ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif";
        ldapServer = new LdapServer(ldapServerConfig).start();
        int actualLdapPort = ldapServer.actualPort();
        return actualLdapPort;
    }

    private int startKafkaAuditLogCluster() throws Exception {
        RbacClusters.Config noAuthConfig = KafkaConfigTool.noAuth(U_BROKER_SUPER_USER);
        KafkaConfigTool.turnOnAuditLogs(noAuthConfig);
        this.auditLogCluster = new RbacClusters(noAuthConfig);

        // Only the first broker's EXTERNAL listener port is handed to the backends as the audit
        // log destination.
        KafkaServer kafkaServerAuditLog = this.auditLogCluster.metadataCluster.brokers().get(0);

        final int kafkaAuditLogPort = kafkaServerAuditLog.boundPort(new ListenerName("EXTERNAL"));

        clientBuilder = this.auditLogCluster.mdsClientBuilder("mds");
        try (AdminClient adminClient = clientBuilder.buildAdminClient()) {
            // Any exception from describe, not only a missing topic, leads to a create with 1
            // partition and replication factor 1; an exception from the create itself propagates
            // out of setup.
            try {
                adminClient.describeTopics(Collections.singleton(AUDIT_LOG_V1_TOPIC)).values()
                    .get(AUDIT_LOG_V1_TOPIC).get().name();
            } catch (Exception e) {
                // Create v1 audit log topic if not exists
                adminClient.createTopics(Collections.singleton(new NewTopic(
                    AUDIT_LOG_V1_TOPIC,
                    1, (short) 1))).all().get();
            }
            try {
                adminClient.describeTopics(Collections.singleton(AUDIT_LOG_V2_TOPIC)).values()
                    .get(AUDIT_LOG_V2_TOPIC).get().name();
            } catch (Exception e) {
                // Create v2 audit log topic if not exists
                adminClient.createTopics(Collections.singleton(new NewTopic(
                    AUDIT_LOG_V2_TOPIC,
                    1, (short) 1))).all().get();
            }
        }
        return kafkaAuditLogPort;
    }

    /**
     * Each service is stopped only if its field was set, so teardown also runs after a partial
     * setup; CCRbac is closed after the clusters.
     */
    @AfterSuite
    public void teardownClass() {
        if (ldapServer != null) {
            ldapServer.stop();
        }
        if (cloudMDSCluster != null) {
            cloudMDSCluster.shutdown();
        }
        if (postgresDbTestBed != null) {
            postgresDbTestBed.teardownDb();
        }
        if (rbacClusters != null) {
            rbacClusters.shutdown();
        }
        if (auditLogCluster != null) {
            auditLogCluster.shutdown();
        }
        if (ccRbac != null) {
            ccRbac.close();
            // Waits up to 5 seconds for run to return after close and interrupts the thread if it
            // is still alive; an interrupt of the wait itself is ignored.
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
        // Clearing started at the end lets startIfNeeded bring up a fresh suite afterwards.
        actualLdapPort = -1;
        MdsTestUtil.releasePort(actualMdsPort);
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(false);
        started = false;
    }

    public static KafkaTestUtils.ClientBuilder getClientBuilder() {
        return clientBuilder;
    }
    public static FeatureConfigurationService getFeatureConfigurationService() {
        return featureConfigurationService;
    }

    /**
     * Stubs the limits: RBAC limits off, 1000 organization and 1000 org-environment bindings, 500
     * per cloud cluster, no authz check on the org resource id, default page size 10; any method
     * left unstubbed returns Mockito's defaults.
     */
    private static FeatureConfigurationService buildMockFeatureConfigurationService() {
        FeatureConfigurationService featureConfigurationService =
            Mockito.mock(CloudFeatureConfigurationService.class);

        Mockito.doReturn(false)
            .when(featureConfigurationService).isRbacLimitsEnable(ArgumentMatchers.anyString());

        Mockito.doReturn(1000)
            .when(featureConfigurationService).organizationRoleBindingLimit(ArgumentMatchers.anyString());

        Mockito.doReturn(1000)
            .when(featureConfigurationService).orgEnvRoleBindingLimits(ArgumentMatchers.anyString());

        Mockito.doReturn(500)
            .when(featureConfigurationService).cloudClusterRoleBindingLimits(ArgumentMatchers.anyString());

        Mockito.doReturn(false)
            .when(featureConfigurationService).enforceAuthzCheckOnOrgResourceId();

        Mockito.doReturn(10)
            .when(featureConfigurationService).orgRoleBindingsDefaultPageSize(ArgumentMatchers.anyString());

        return featureConfigurationService;
    }
}
