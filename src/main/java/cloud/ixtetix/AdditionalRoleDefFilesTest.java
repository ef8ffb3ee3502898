/*
 * Starts an LDAP server, a Postgres database and a CCRbac service on a background thread, with a
 * mocked feature service reporting extra role definition files, then checks authorization against
 * the running service. setup must finish first: it seeds the flowserviceadmin user, waits for the
 * service to come up, and builds a role-binding client and a shared authorizer REST client on the
 * port the service reports. The toaster test compares a Toast action with a Describe action on one
 * resource. The API-key data provider makes one grant and feeds seven rows to a test that calls
 * the authorize endpoint as each user.
 */
package cloud.ixtetix;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.cloud.security.client.AuthorizerRestClient;
import io.confluent.cloud.security.client.AuthorizerRestClientConfig;
import io.confluent.rbacapi.app.CCRbac;
import io.confluent.rbacapi.app.CCRbacConfig;
import io.confluent.rbacapi.box.CCRbacInABox;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;
import io.confluent.testing.ldap.server.LdapServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.resource.PatternType;
import org.awaitility.Awaitility;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParitySuite;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.PostgresDbTestBed;
import utils.RoleCrudUtil;

public class AdditionalRoleDefFilesTest {

  /**
   * This is what the mocked additionalRoleDefFiles call returns, and CCRbac is built with that
   * mocked service, so editing this list changes which role definitions the checks below can see.
   */
  private static final List<String> FILES_TO_LOAD = Arrays.asList(
      "testfixtures/cc-rbac-role-def-org-admin-toaster.json",
      "pants/shoes.json",
      "cloud_new_org0_apikey_role.json"
  );

  private PostgresDbTestBed postgresDbTestBed;
  private LdapServer ldapServer;
  private Thread ccRbacThread;
  private CCRbac ccRbac;
  private V2CloudRbacRoleBindingRestApi suCloudClient;
  private AuthorizerRestClient sharedAuthorizerClient;
  private LdapCrud ldapCrud;
  /**
   * Both stay -1 until setup reads the bound ports, and teardownClass passes actualMdsPort to
   * releasePort whatever its value.
   */
  private int actualMdsPort = -1;
  private int actualLdapPort = -1;

  @BeforeClass
  public void setup() throws IOException {
    LdapServer.LdapServerConfig ldapServerConfig = new LdapServer.LdapServerConfig();
    ldapServerConfig.ldifClasspathFile = "/wedgeNoUsers.ldif"; //no members yet
    // start() returns the server, and its actual port is read afterwards so the LDAP client and
    // the service config use the port that was really bound.
    ldapServer = new LdapServer(ldapServerConfig).start();
    actualLdapPort = ldapServer.actualPort();

    ldapCrud = new ExampleComLdapCrud(actualLdapPort);

    // suCloudClient, built further down, authenticates as flowserviceadmin to create role
    // bindings, so this user must exist first.
    ldapCrud.createUsers(new String[]{
        "flowserviceadmin"
    });

    System.out.println("starting db");
    postgresDbTestBed = new PostgresDbTestBed();
    postgresDbTestBed.setupDBAndForcePort5432();
    System.out.println("db started");

    System.out.println("starting cc-rbac");
    // The config gets the database URL, the default parity MDS port and the LDAP port just read;
    // the port the service really listens on is read later from getCCRbacPort, not taken from this
    // value.
    Properties props = CCRbacInABox.setupTestConfig(
        false, true,
        postgresDbTestBed.getDbUrl(),
        Integer.parseInt(ParitySuite.DEFAULT_PARITY_MDS_PORT),
        actualLdapPort,
        0);

    // Suppose now we have a properly configured FeatureConfigurationService
    FeatureConfigurationService featureConfigurationService = ParitySuite.getFeatureConfigurationService();
    // Mockito.when only works if getFeatureConfigurationService returned a Mockito mock or spy,
    // and the stub must be in place before CCRbac is built with it and run.
    Mockito
        .when(featureConfigurationService.additionalRoleDefFiles())
        // Mock in hardcoded list matching hardcoded naming mapping
        .thenReturn(FILES_TO_LOAD);

    ccRbac = new CCRbac(featureConfigurationService);
    // run is called on its own thread so setup can go on polling for readiness; any exception from
    // run is only printed, so a failed start surfaces as an Awaitility timeout below.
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

    // Three waits in order: the embedded authorizer exists within 5 seconds, isRunning turns true
    // within 20, and a port other than -1 is reported within 20; any timeout throws, so setup
    // fails and the class's tests do not run.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() -> ccRbac.embeddedAuthorizer != null);
    Awaitility.await().atMost(20, TimeUnit.SECONDS).until(() -> ccRbac.isRunning());
    Awaitility.await().atMost(20, TimeUnit.SECONDS).until(() -> ccRbac.getCCRbacPort() != -1);
    actualMdsPort = ccRbac.getCCRbacPort();

    // Role-binding client acting as flowserviceadmin, used by both tests to grant their starting
    // roles.
    suCloudClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, "flowserviceadmin");

    Properties properties = new Properties();
    // The authorizer URL is the advertised host, a colon, and the port from getCCRbacPort.
    properties.put("confluent.cloud.authorizer.url", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    AuthorizerRestClientConfig authorizerClientConfig = new AuthorizerRestClientConfig(properties);

    sharedAuthorizerClient = new AuthorizerRestClient(authorizerClientConfig);
  }

  @AfterClass
  public void teardownClass() {
    ldapServer.stop();
    postgresDbTestBed.teardownDb();

    // ccRbac is null only if setup threw before building it; after close, the join waits at most
    // 5000 ms, and the thread is interrupted only if it is still alive after that.
    if (ccRbac != null) {
      ccRbac.close();
      try {
        System.out.println("Waiting for ccRbacThread");
        ccRbacThread.join(5000);
      } catch (InterruptedException ignore) {
        // nothing to do if we are interrupted
      }
      if (ccRbacThread.isAlive()) {
        System.out.println("Interrupting ccRbacThread");
        ccRbacThread.interrupt();
      }
    }
    // Also runs when ccRbac is null, in which case actualMdsPort is still -1.
    MdsTestUtil.releasePort(actualMdsPort);
  }

  // MARK: playing with toaster/additional role defs file

  protected static final String U_TOASTER_ORG_ADMIN = TestIndependenceUtil.uniquify("u-org1");
  protected static final String TOASTER_ORG_ID = TestIndependenceUtil.uniquify("toast-1111");

  /**
   * Creates the user, binds OrganizationAdmin at the organization CRN, then sends one authorize
   * call with two actions on a toaster resource inside that organization.
   */
  @Test
  public void testAdditionalToasterOperations() throws Exception {

    // create users
    ldapCrud.createUsers(new String[]{U_TOASTER_ORG_ADMIN});
    // grant role to principal
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_TOASTER_ORG_ADMIN), "OrganizationAdmin",
            "crn://confluent.cloud/organization="+TOASTER_ORG_ID)
    ).execute();
    Assert.assertTrue(response.isSuccessful());

    // toasting should be allowed, describing denied
    List<AuthorizerResponse> responses = sharedAuthorizerClient
        .authorize(U_TOASTER_ORG_ADMIN, U_TOASTER_ORG_ADMIN,
            new AuthorizerRequest(
                RoleCrudUtil.kafkaPrincipalString(U_TOASTER_ORG_ADMIN),
                Arrays.asList(
                    new AuthorizerAction("crn://confluent.cloud/organization="+TOASTER_ORG_ID+"/toaster=cuisinart", "Toast"),
                    new AuthorizerAction("crn://confluent.cloud/organization="+TOASTER_ORG_ID+"/toaster=cuisinart", "Describe")
                )
            )
        );
    // Results are read by index, so they must follow the order of the actions in the request:
    // index 0 is Toast, expected ALLOWED, and index 1 is Describe, expected DENIED.
    Assert.assertEquals(responses.get(0).getResult(), AuthorizeResult.ALLOWED);
    Assert.assertEquals(responses.get(1).getResult(), AuthorizeResult.DENIED);

  }

  // MARK: playing with apikey addendum

  private static final String U_ORG_ZERO_KAFKA_KEY_ADMIN = "u-1234";
  private static final String U_OTHER_ORG_ADMIN = TestIndependenceUtil.uniquify("other_org_admin");
  /**
   * The resource type, operations and scopes are built once and shared by all seven data rows.
   */
  private static final ResourceType RT_OWN_KAFKA_API_KEY = new ResourceType("OwnKafkaClusterApiKey");
  private static final Operation CREATE_OP = new Operation("Create");
  private static final Operation DELETE_OP = new Operation("Delete");
  private static final Operation DESCRIBE_OP = new Operation("Describe");
  public static final String OTHER_ORG_ID = TestIndependenceUtil.uniquify("organization=aaaa-1111");
  private static final MdsScope SCOPE_OTHER_ORG = new MdsScope(new Scope.Builder().addPath(OTHER_ORG_ID).build());
  /**
   * The two scopes differ only in their organization path element: SCOPE_ORG_0 names the
   * organization the data provider binds the role at, and SCOPE_OTHER_ORG names one that has no
   * binding in this class.
   */
  private static final MdsScope SCOPE_ORG_0 = new MdsScope(new Scope.Builder().addPath("organization=00000000-0000-0000-0000-000000000000").build());

  /**
   * parallel = true lets TestNG run the rows concurrently, but the provider body runs once before
   * any row. It creates both users, builds one authorize client per user keyed by name, and grants
   * CCloudOrgKafkaApikeyUser only to the org-zero user, so the last row's user holds no binding
   * here. Each row is the clients map, user, operation, expected result and scope: the first user
   * is allowed all three operations in SCOPE_ORG_0 and denied them in SCOPE_OTHER_ORG.
   */
  @DataProvider(parallel = true)
  public Object[][] org0ApikeyCreatorTests() throws Exception {

    // create users
    ldapCrud.createUsers(new String[]{U_ORG_ZERO_KAFKA_KEY_ADMIN, U_OTHER_ORG_ADMIN});

    Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();
    retrofitClients.put(U_ORG_ZERO_KAFKA_KEY_ADMIN,
        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ORG_ZERO_KAFKA_KEY_ADMIN));
    retrofitClients.put(U_OTHER_ORG_ADMIN,
        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_OTHER_ORG_ADMIN));

    // grant role to org 0 principal
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ORG_ZERO_KAFKA_KEY_ADMIN), "CCloudOrgKafkaApikeyUser",
            "crn://confluent.cloud/organization=00000000-0000-0000-0000-000000000000")
    ).execute();
    // If this grant fails, the provider throws and no row runs.
    Assert.assertTrue(response.isSuccessful());

    return new Object[][]{
        {retrofitClients, U_ORG_ZERO_KAFKA_KEY_ADMIN, CREATE_OP, AuthorizeResult.ALLOWED, SCOPE_ORG_0},
        {retrofitClients, U_ORG_ZERO_KAFKA_KEY_ADMIN, DELETE_OP, AuthorizeResult.ALLOWED, SCOPE_ORG_0},
        {retrofitClients, U_ORG_ZERO_KAFKA_KEY_ADMIN, DESCRIBE_OP, AuthorizeResult.ALLOWED, SCOPE_ORG_0},
        {retrofitClients, U_ORG_ZERO_KAFKA_KEY_ADMIN, CREATE_OP, AuthorizeResult.DENIED, SCOPE_OTHER_ORG},
        {retrofitClients, U_ORG_ZERO_KAFKA_KEY_ADMIN, DELETE_OP, AuthorizeResult.DENIED, SCOPE_OTHER_ORG},
        {retrofitClients, U_ORG_ZERO_KAFKA_KEY_ADMIN, DESCRIBE_OP, AuthorizeResult.DENIED, SCOPE_OTHER_ORG},
        {retrofitClients, U_OTHER_ORG_ADMIN, CREATE_OP, AuthorizeResult.DENIED, SCOPE_ORG_0},
    };
  }

  /**
   * Builds one action on a literal resource named kafkaApikey of type OwnKafkaClusterApiKey in the
   * row's scope, and sends it for principal User:<name> through the client built for that same
   * user.
   */
  @Test(dataProvider = "org0ApikeyCreatorTests")
  public void ccloudOrgKafkaApikeyUserAuthorizeCallsTest(Map<String, V2RbacRestApi> retrofitClients,
      String user, Operation operation, AuthorizeResult expectedResult, MdsScope mdsScope) throws Throwable {
    Action action = new Action(
        mdsScope.scope(),
        new ResourcePattern(RT_OWN_KAFKA_API_KEY, "kafkaApikey", PatternType.LITERAL),
        operation
    );
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:" + user, Collections.singletonList(action));
    Response<List<AuthorizeResult>> response = retrofitClients.get(user).authorize(authorizeRequest).execute();
    // The status is checked first so a rejected call fails here rather than on a null body; with
    // one action sent, index 0 holds its only decision.
    Assert.assertEquals(response.code(), 200);
    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(results.get(0), expectedResult);
  }

}
