/*
 * Starts a CCRbac server with a Postgres database and bearer-token login, then checks which
 * callers may list or read role bindings. setUp stubs the shared feature service to enforce org
 * checks, signs one token per user with a single key pair, waits until the server reports its
 * port, and builds one REST client per token. It then creates three bindings as the flow service
 * admin and keeps their IDs in roleBindingsIds. The data providers read those clients and IDs, so
 * they depend on setUp having finished. The two AfterClass methods undo the stub, stop the server
 * and database, and release the port.
 */
package parity.independent;

import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.rbacapi.validation.v2.V2ValidMdsScope;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.awaitility.Awaitility;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParitySuite;

import retrofit2.Response;

import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.PostgresDbTestBed;
import utils.RoleCrudUtil;

@Test
public class V2CloudRbacRoleBindingsApiTestWithJwtToken {

    /**
     * ISSUER and AUDIENCE go into every token, and AUDIENCE must match the "audience" property set
     * in buildCCRbacConfig, which repeats the same literal.
     */
    private static final String ISSUER = "Confluent";
    private static final String AUDIENCE = "CONTROL_PLANE";

    /**
     * Each token carries one of these org IDs. Only the org2 admin gets ORG2, which is what makes
     * its calls against org1 bindings come back 403.
     */
    private static final String ORG1 = "org1";
    private static final String ORG2 = "org2";
    // users in each org
    private static final String U_ORG1_ADMIN_USER = "org1OrgAdmin";
    private static final String U_ORG2_ADMIN_USER = "org2OrgAdmin";
    private static final String U_FLOW_SERVICE_ADMIN = "flowserviceadmin";
    private static final String U_ORG1_ENV1_ADMIN_USER = "org1Env1Admin";
    private static final String U_ORG1_ENV1_CC_ADMIN_USER = "org1Env1CCAdmin";
    // crn Resources
    private static final String org1Crn = "crn://confluent.cloud/organization=org1";
    /**
     * The CRNs nest, with the cluster under env1 and env1 under org1. org2Crn is used only as a
     * list filter in a case expected to fail.
     */
    private static final String org1Env1Crn = "crn://confluent.cloud/organization=org1/environment=env1-d";
    private static final String org1Env1CCCrn = "crn://confluent.cloud/organization=org1/environment=env1-d/cloud-cluster=lkc-123";
    private static final String org2Crn = "crn://confluent.cloud/organization=org2";

    // The role_bindings to be created in setup; their IDs are taken from the create responses.
    private V2RoleBinding org1AdminOrgAdminRb = new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ADMIN_USER), "OrganizationAdmin", org1Crn);
    private V2RoleBinding org1Env1AdminEnvAdminRb = new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ENV1_ADMIN_USER), "EnvironmentAdmin", org1Env1Crn);
    private V2RoleBinding org1Env1CCAdminRb = new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ENV1_CC_ADMIN_USER), "CloudClusterAdmin", org1Env1CCCrn);

    /**
     * The array order fixes the index of each ID in roleBindingsIds. SingleRoleBindingsTestData
     * reads indexes 0, 1 and 2 on the assumption that the order is org admin, env admin, cluster
     * admin.
     */
    private V2RoleBinding[] roleBindings = {org1AdminOrgAdminRb, org1Env1AdminEnvAdminRb, org1Env1CCAdminRb};

    /**
     * Starts empty and is filled in setUp, in the same order as roleBindings.
     */
    private List<String> roleBindingsIds = new ArrayList<>();

    /**
     * Stays 0 if setUp fails before the port is read, and teardownClass then calls releasePort(0).
     */
    private int actualMdsPort;

    private KafkaConfigTool.TokenPemFiles mdsPemFiles;
    private PostgresDbTestBed postgresDbTestBed;
    private Thread ccRbacThread;
    private CCRbac ccRbac;

    private String superUserToken; // flow service admin in org1, used as the SUPER-USER
    private String org1AdminToken; // org1 admin user
    private String org2AdminToken; // org2 admin user
    private String org1Env1AdminToken; // org1Env1 admin user
    private String org1Env1CCAdminToken; // org1Env1CC admin user
    private V2CloudRbacRoleBindingRestApi suClient;
    private V2CloudRbacRoleBindingRestApi org1AdminClient;
    private V2CloudRbacRoleBindingRestApi org2AdminClient;
    private V2CloudRbacRoleBindingRestApi org1Env1AdminClient;
    private V2CloudRbacRoleBindingRestApi org1Env1CCAdminClient;

    private String hostAndPort;

    /**
     * Restores the flag stubbed in setUp so that later classes sharing the suite's
     * FeatureConfigurationService see false again.
     */
    @AfterClass
    public void tearDown()throws Exception{
        FeatureConfigurationService featureConfigurationService = ParitySuite.getFeatureConfigurationService();
        Mockito.doReturn(false).when(featureConfigurationService).enforceAuthzCheckOnOrgResourceId();
    }

    @BeforeClass
    public void setUp() throws Exception {

        // Tokens with orgIds in the claims are used.
        FeatureConfigurationService featureConfigurationService = ParitySuite.getFeatureConfigurationService();
        // The stub has to be in place before CCRbac is constructed below, because the server is
        // given this same service object.
        Mockito.doReturn(true).when(featureConfigurationService).enforceAuthzCheckOnOrgResourceId();
        // The key pair signs every token, and its public key is handed to the server as
        // jwksLocation so the server can verify those signatures.
        mdsPemFiles = KafkaConfigTool.createTokenPemFiles();

        // All five tokens share the key, issuer and audience, and differ only in user and org ID.
        superUserToken = KafkaConfigTool.generateTokenWithOrgResourceId(mdsPemFiles.tokenKeyPair, U_FLOW_SERVICE_ADMIN, ISSUER, ORG1, AUDIENCE);
        org1AdminToken = KafkaConfigTool.generateTokenWithOrgResourceId(mdsPemFiles.tokenKeyPair, U_ORG1_ADMIN_USER, ISSUER, ORG1, AUDIENCE);
        org2AdminToken = KafkaConfigTool.generateTokenWithOrgResourceId(mdsPemFiles.tokenKeyPair, U_ORG2_ADMIN_USER, ISSUER, ORG2, AUDIENCE);
        org1Env1AdminToken = KafkaConfigTool.generateTokenWithOrgResourceId(mdsPemFiles.tokenKeyPair, U_ORG1_ENV1_ADMIN_USER, ISSUER, ORG1, AUDIENCE);
        org1Env1CCAdminToken = KafkaConfigTool.generateTokenWithOrgResourceId(mdsPemFiles.tokenKeyPair, U_ORG1_ENV1_CC_ADMIN_USER, ISSUER, ORG1, AUDIENCE);

        // Create the DB used by CCRbac.
        postgresDbTestBed = new PostgresDbTestBed();
        postgresDbTestBed.setupDBAndForcePort5432();
        System.out.println("db started");
        // The DB URL is read only after the database setup call has returned.
        Properties props = buildCCRbacConfig(postgresDbTestBed.getDbUrl(), mdsPemFiles.tokenPublicKey);
        System.out.println(props);
        System.out.println("starting cc-rbac");

        // Start CCRbac In a separate thread with custom properties which have specific DB. Stop it and release port after tests.
        ccRbac = new CCRbac(featureConfigurationService);
        // The server runs on a background thread. Any exception is printed rather than rethrown,
        // so a failed start shows up only as an Awaitility timeout below.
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

        // Wait up to 30 seconds for the mds to start
        Awaitility.await().atMost(30, TimeUnit.SECONDS).until(() -> ccRbac.embeddedAuthorizer != null);
        Awaitility.await().atMost(120, TimeUnit.SECONDS).until(() ->
                ccRbac.getRbacApiApplication() != null
                && ccRbac.getRbacApiApplication().getServer() != null
                && ccRbac.isServerStarted());
        Awaitility.await().atMost(30, TimeUnit.SECONDS).until(() -> ccRbac.getCCRbacPort() != -1);
        // Enable cloud scope validation.
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(true);


        // The wait above guarantees the port is no longer -1 at this point.
        actualMdsPort = ccRbac.getCCRbacPort();
        hostAndPort = "http://localhost:" + actualMdsPort;
        // The clients share host and port and differ only in the bearer token they send.
        suClient = V2CloudRbacRoleBindingRestRetrofitFactory.buildWithToken(hostAndPort, superUserToken);
        org1AdminClient = V2CloudRbacRoleBindingRestRetrofitFactory.buildWithToken(hostAndPort, org1AdminToken);
        org2AdminClient = V2CloudRbacRoleBindingRestRetrofitFactory.buildWithToken(hostAndPort, org2AdminToken);
        org1Env1AdminClient = V2CloudRbacRoleBindingRestRetrofitFactory.buildWithToken(hostAndPort, org1Env1AdminToken);
        org1Env1CCAdminClient = V2CloudRbacRoleBindingRestRetrofitFactory.buildWithToken(hostAndPort, org1Env1CCAdminToken);

        // Each binding is created with the super-user client, and its echoed fields are asserted.
        // Any failed assertion aborts setUp, so TestNG skips the tests. IDs are appended in loop
        // order, so index i belongs to roleBindings[i].
        for (int i = 0; i < roleBindings.length; i++) {
            Response<V2SingleRoleBindingResponse> response = suClient.createRoleBinding(roleBindings[i]).execute();
            Assert.assertTrue(response.isSuccessful());
            Assert.assertEquals(response.body().getV2RoleBinding().getPrincipal(), roleBindings[i].getPrincipal());
            Assert.assertEquals(response.body().getV2RoleBinding().getRoleName(), roleBindings[i].getRoleName());
            Assert.assertEquals(response.body().getV2RoleBinding().getCrnPattern(), roleBindings[i].getCrnPattern());
            roleBindingsIds.add(response.body().getV2RoleBinding().getId());
        }
    }

    /**
     * The database is torn down first, then the server is closed. The server thread gets up to 5
     * seconds to exit before it is interrupted.
     */
    @AfterClass
    public void teardownClass() {
        if (postgresDbTestBed != null) {
            postgresDbTestBed.teardownDb();
        }

        if (ccRbac != null) {
            ccRbac.close();
            // wait to make sure it shutdown
            try {
                System.out.println("Waiting for ccRbacThread");
                // An interrupt while joining is ignored, and the isAlive check still follows.
                ccRbacThread.join(5000);
            } catch (InterruptedException ignored) {
            }
            if (ccRbacThread.isAlive()) {
                System.out.println("Interrupting ccRbacThread");
                ccRbacThread.interrupt();
            }
        }
        MdsTestUtil.releasePort(actualMdsPort);
        // Turns off the cloud scope check that setUp turned on.
        V2ValidMdsScope.MdsScopeValidator.setCloudCheck(false);
    }

    // This test checks that a list with role-bindings have filter applied and the expected results are returned per caller.

    @DataProvider
    public Object[][] ListRoleBindingsTestData() {
        List<V2RoleBinding>org1AdminBindings = Arrays.asList(org1AdminOrgAdminRb);
        // Each row holds the client, principal filter, role filter, CRN filter, expected HTTP code
        // and expected bindings. Example: the env1 admin filtering on the org1 org admin gets 200
        // with an empty list, while the org2 admin using the same filter gets 403. null is safe in
        // 403 rows because checkListResponse reads the list only on success.
        return new Object[][] {
                {org1AdminClient, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ADMIN_USER), "OrganizationAdmin", org1Crn, 200, org1AdminBindings},
                {org1AdminClient, RoleCrudUtil.kafkaPrincipalString(U_ORG2_ADMIN_USER), "OrganizationAdmin", org2Crn, 403, null},
                {org1Env1AdminClient, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ADMIN_USER), "OrganizationAdmin", org1Crn, 200, new ArrayList<>()},
                {org1Env1CCAdminClient, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ADMIN_USER), "OrganizationAdmin", org1Crn, 200, new ArrayList<>()},
                {org2AdminClient, RoleCrudUtil.kafkaPrincipalString(U_ORG1_ADMIN_USER), "OrganizationAdmin", org1Crn, 403, null},
        };
    }

    @Test(dataProvider = "ListRoleBindingsTestData")
    public void testAuthzOnListRoleBindings(@NotNull V2CloudRbacRoleBindingRestApi callingClient, String kafkaPrincipal, String roleName, String crn, Integer expectedCode, List<V2RoleBinding> expectedBindings) throws Exception {
        // Passes the three filters from the row, while the last three arguments stay fixed for
        // every case.
        Response<V2ListResponse<V2SingleRoleBindingResponse>> response = callingClient.listRoleBindings(kafkaPrincipal, roleName, crn, 0, null, null).execute();
        checkListResponse(response, expectedCode, expectedBindings, "iam/v2");
    }

    @DataProvider
    public Object[][] SingleRoleBindingsTestData() {
        // These IDs exist only after setUp's create loop, which runs before TestNG calls this
        // provider for the test.
        String org1AdminRbId = roleBindingsIds.get(0);
        String org1Env1AdminRbId = roleBindingsIds.get(1);
        String org1Env1CCAdminRbId = roleBindingsIds.get(2);
        // Each caller can read the binding at its own scope but not one at a wider scope. Example:
        // the cluster admin asking for the env admin's binding gets 403, while asking for its own
        // gets 200.
        return new Object[][] {
                {org1AdminClient, org1AdminRbId, 200, org1AdminOrgAdminRb},
                {org1Env1AdminClient, org1AdminRbId, 403, null},
                {org1Env1CCAdminClient, org1AdminRbId, 403, null},
                {org2AdminClient, org1AdminRbId, 403, null},
                {org1Env1AdminClient, org1Env1AdminRbId, 200, org1Env1AdminEnvAdminRb},
                {org1Env1CCAdminClient, org1Env1AdminRbId, 403, null},
                {org1Env1CCAdminClient, org1Env1CCAdminRbId, 200, org1Env1CCAdminRb},
        };
    }

    @Test(dataProvider = "SingleRoleBindingsTestData")
    public void testAuthzOnGetSingleRoleBinding(@NotNull V2CloudRbacRoleBindingRestApi callingClient, String rbId, Integer expectedCode, V2RoleBinding expectedBinding) throws Exception {
        Response<V2SingleRoleBindingResponse> response = callingClient.getRoleBinding(rbId).execute();
        // The status is checked first, and the body is compared only on a 2xx response. That is
        // why rows expecting 403 can pass null.
        Assert.assertEquals(response.code(), expectedCode.intValue());
        if (response.isSuccessful()) {
            assertEqualsV2SingleRoleBindingResponse(response.body(), expectedBinding, "iam/v2");
        }
    }

    /**
     * Checks status, then apiVersion, kind and count, then compares each result against the
     * expected list by position. The server's order must therefore match expectedBindings,
     * although the current rows expect at most one binding.
     */
    protected void checkListResponse(Response<V2ListResponse<V2SingleRoleBindingResponse>> response, Integer expectedCode, List<V2RoleBinding> expectedBindings, String expectedApiVersion) {
        Assert.assertEquals(response.code(), expectedCode.intValue());
        if (response.isSuccessful()) {
            Assert.assertEquals(response.body().getApiVersion(), expectedApiVersion);
            Assert.assertEquals(response.body().getKind(), "RoleBindingList");
            List<V2SingleRoleBindingResponse> results = response.body().data;
            Assert.assertEquals(results.size(), expectedBindings.size());

            // TODO: Validate the next pointer.
            String responseUrl = response.raw().request().url().toString();
            String nextPointer = responseUrl.substring(0, responseUrl.lastIndexOf("role-bindings") + "role-bindings".length());

            for (int i = 0; i < results.size(); i++) {
                assertEqualsV2SingleRoleBindingResponse(results.get(i), expectedBindings.get(i), expectedApiVersion);
            }
        }
    }

    /**
     * Checks apiVersion, kind "RoleBinding", that createdAt parses as an ISO offset date-time
     * (otherwise DateTimeParseException fails the test), and the principal, role and CRN.
     */
    private void assertEqualsV2SingleRoleBindingResponse(V2SingleRoleBindingResponse responseActual,
                                                         V2RoleBinding rbExpected, String expectedApiVersion) {
        Assert.assertEquals(responseActual.getApiVersion(), expectedApiVersion);
        Assert.assertEquals(responseActual.getKind(), "RoleBinding");

        // metadata
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(responseActual.metadata.createdAt);

        // v2RoleBinding
        V2RoleBinding rbActual = responseActual.getV2RoleBinding();
        // The ID is not compared, because the expected bindings were built with a null ID.
        Assert.assertEquals(rbActual.getPrincipal(), rbExpected.getPrincipal());
        Assert.assertEquals(rbActual.getRoleName(), rbExpected.getRoleName());
        Assert.assertEquals(rbActual.getCrnPattern(), rbExpected.getCrnPattern());
    }

    /**
     * Builds the server settings: bindings stored in the given database with fixed credentials,
     * both security event loggers off, and both auth-cache settings set to 0.
     */
    private Properties buildCCRbacConfig(String dbUrl, String jwksLocation) {
        Properties props = new Properties();
        props.setProperty("confluent.authorizer.access.rule.providers", "NO_KAFKA_MDS_DB");
        props.setProperty("confluent.security.event.logger.enable", "false");
        props.setProperty("confluent.security.event.logger.multitenant.enable", "false");
        props.setProperty("confluent.metadata.server.db.auth.cache.max.size", "0");
        props.setProperty("confluent.metadata.server.db.auth.cache.ttl.ms", "0");
        props.setProperty("confluent.metadata.server.db.url", dbUrl);
        props.setProperty("confluent.metadata.server.db.username", "cc_rbac_api");
        props.setProperty("confluent.metadata.server.db.password", "cc_rbac_api");
        // With BEARER authentication, the server checks tokens against the PEM key at jwksLocation
        // and the audience below, which must stay equal to AUDIENCE.
        props.setProperty("authentication.method", "BEARER");
        props.setProperty("user.store", "NONE");
        props.setProperty("jwksLocation", jwksLocation);
        props.setProperty("verificationKeyResolver", "pemfile");
        props.setProperty("audience", "CONTROL_PLANE");

        props.setProperty("api.flavor", "CC_V2");

        return props;
    }
}
