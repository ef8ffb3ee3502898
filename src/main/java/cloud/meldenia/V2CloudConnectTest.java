/*
 * Creates eight users, gives each a role binding at organization, environment, cluster or
 * connector scope, and then asks the authorizer REST endpoint whether each user may perform
 * connector actions on four connector CRNs. setUp runs once before any test: it creates the users
 * through the inherited ldapCrud, builds one role-binding client per user, and has the inherited
 * suCloudClient bind the organization admin. That admin's client then creates the other seven
 * bindings. Each data provider returns rows of user, expected result and CRN, and the test named
 * for it sends one request per action and compares the result. Every test relies on the bindings
 * and on sharedAuthorizerClient that setUp leaves behind.
 */
package cloud.meldenia;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.cloud.security.client.AuthorizerRestClient;
import io.confluent.cloud.security.client.AuthorizerRestClientConfig;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

@Test
public class V2CloudConnectTest extends ParityTestBase {
  /**
   * Each user name is passed through TestIndependenceUtil.uniquify, and the result is used both as
   * the LDAP user, as the client key in RETROFIT_CRUD_CLIENTS and as the principal sent to the
   * authorizer. These are instance fields, so the data providers and setUp all see the same eight
   * values.
   */
  final String U_ORG_ADMIN = TestIndependenceUtil.uniquify("u-org1");
  final String U_ENV_ADMIN = TestIndependenceUtil.uniquify("u-env1");
  final String U_CCA_ADMIN = TestIndependenceUtil.uniquify("u-cluster");
  final String U_OPERATOR = TestIndependenceUtil.uniquify("u-operator");
  final String U_RES_OWNER = TestIndependenceUtil.uniquify("u-res-owner");
  final String U_DEV_READ = TestIndependenceUtil.uniquify("u-dev-read");
  final String U_DEV_WRITE = TestIndependenceUtil.uniquify("u-dev-write");
  final String U_DEV_MANAGE = TestIndependenceUtil.uniquify("u-dev-manage");

  /**
   * ORG_ID is built once per class load and is spliced into every binding scope and into three of
   * the four test CRNs. The bindings and the CRNs must use this same value for the ALLOWED rows to
   * line up.
   */
  protected static final String ORG_ID = TestIndependenceUtil.uniquify("aaaa-1111");
  /**
   * RIGHT_CRN is the exact scope given to the four connector-level bindings in setUp, so it is the
   * one CRN where the connector roles can come out ALLOWED. It sits under the organization, the
   * env-abc environment and the lkc-111 cluster, so the three admin bindings also reach it.
   */
  protected static final String RIGHT_CRN =
      "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc/cloud-cluster=lkc-111/connector=data-connector";
  /**
   * WRONG_ORG_CRN names the literal organization WRONG_ORG and not ORG_ID, so it lies outside
   * every scope that setUp binds. Every table expects DENIED for all eight users here.
   */
  protected static final String WRONG_ORG_CRN =
      "crn://confluent.cloud/organization=WRONG_ORG/environment=env-abc/cloud-cluster=lkc-111/connector=data-connector";
  /**
   * WRONG_CLUSTER_CRN stays in ORG_ID and env-abc but switches to cluster lkc-222. The
   * organization and environment scopes still contain it, while the lkc-111 cluster scope does
   * not. So every table expects ALLOWED only for U_ORG_ADMIN and U_ENV_ADMIN; U_CCA_ADMIN, whose
   * binding names lkc-111, is DENIED.
   */
  protected static final String WRONG_CLUSTER_CRN =
      "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc/cloud-cluster=lkc-222/connector=data-connector";
  /**
   * WRONG_CONNECTOR_CRN stays in cluster lkc-111 but names a different connector. Cluster-scoped
   * bindings such as CloudClusterAdmin and CloudClusterOperator can still reach it, while the four
   * bindings scoped to data-connector cannot.
   */
  protected static final String WRONG_CONNECTOR_CRN =
      "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc/cloud-cluster=lkc-111/connector=wrong-connector";

  /**
   * Maps each user name to a role-binding REST client that acts as that user. setUp fills it with
   * one entry per user. A get for a name that was not put there returns null.
   */
  protected static final Map<String, V2CloudRbacRoleBindingRestApi> RETROFIT_CRUD_CLIENTS = new HashMap<>();

  /**
   * A single authorizer client shared by every test method and every parallel data-provider row.
   * It stays null until setUp assigns it, so no test may run before setUp.
   */
  private AuthorizerRestClient sharedAuthorizerClient;



  /**
   * Runs once before the tests in this class. The tests only pass if every binding here was
   * created, so each create call is followed by an assertion on isSuccessful. The first failure
   * stops setup, and later bindings are never attempted.
   */
  @BeforeClass
  public void setUp() throws Exception {
    // Any user added here also needs a binding below and rows in the tables. Otherwise its
    // authorization rows would have no role behind them.
    List<String> users =
        Arrays.asList(
            U_ORG_ADMIN, U_ENV_ADMIN, U_CCA_ADMIN, U_OPERATOR, U_RES_OWNER, U_DEV_READ, U_DEV_WRITE, U_DEV_MANAGE);
    // The users must exist in LDAP before clients acting as them are built and before bindings
    // name them.
    ldapCrud.createUsers(users);

    // Create a CRUD REST client for each user
    for (String user : users) {
      // Each client is built for the advertised host, the inherited actualMdsPort and the user
      // name. Only the organization admin's client is read back later, in this method.
      RETROFIT_CRUD_CLIENTS.put(user,
          V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    }


    // The authorizer client is configured only with the host:port of the same server the
    // role-binding clients talk to, so bindings and authorization checks hit one service.
    Properties properties = new Properties();
    properties.put("confluent.cloud.authorizer.url", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
    AuthorizerRestClientConfig authorizerClientConfig = new AuthorizerRestClientConfig(properties);
    // Built once and stored in the shared field. The parallel test rows all reuse this one
    // instance.
    sharedAuthorizerClient = new AuthorizerRestClient(authorizerClientConfig);


    // SuperUser creates an Org Admin
    Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin", "crn://confluent.cloud/organization=" + ORG_ID))
        .execute();
    // The superuser binding must succeed first. Every later binding is created by U_ORG_ADMIN, so
    // without OrganizationAdmin at organization=ORG_ID those calls would be made by a user with no
    // role.
    Assert.assertTrue(response.isSuccessful());

    // From here on, bindings are created by the organization admin and not by the superuser, so a
    // success here also shows that OrganizationAdmin may grant roles inside its own organization.
    V2CloudRbacRoleBindingRestApi orgAdminCRUDClient = RETROFIT_CRUD_CLIENTS.get(U_ORG_ADMIN);
    // OrgAdmin creates the role bindings of the other users
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ENV_ADMIN), "EnvironmentAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc"))
        .execute();
    Assert.assertTrue(response.isSuccessful());
    // CloudClusterAdmin and, next, CloudClusterOperator are both scoped to cluster lkc-111. Their
    // rows therefore differ only by role: for Create on RIGHT_CRN the admin row expects ALLOWED
    // and the operator row DENIED.
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_CCA_ADMIN), "CloudClusterAdmin", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc/cloud-cluster=lkc-111"))
        .execute();
    Assert.assertTrue(response.isSuccessful());
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_OPERATOR), "CloudClusterOperator", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc/cloud-cluster=lkc-111"))
        .execute();
    Assert.assertTrue(response.isSuccessful());
    // The remaining four bindings all use RIGHT_CRN as their scope, so these users differ only by
    // role. Each table's RIGHT_CRN rows spell out what each connector role grants.
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_RES_OWNER), "ConnectorResourceOwner", RIGHT_CRN))
        .execute();
    Assert.assertTrue(response.isSuccessful());
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_DEV_READ), "ConnectorDeveloperRead", RIGHT_CRN))
        .execute();
    Assert.assertTrue(response.isSuccessful());
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_DEV_WRITE), "ConnectorDeveloperWrite", RIGHT_CRN))
        .execute();
    Assert.assertTrue(response.isSuccessful());
    response = orgAdminCRUDClient.createRoleBinding(
        new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_DEV_MANAGE), "ConnectorDeveloperManage", RIGHT_CRN))
        .execute();
    Assert.assertTrue(response.isSuccessful());
  }




/**
 * Rows for the Create action. With parallel = true, TestNG may run rows at the same time, all
 * through the one sharedAuthorizerClient.
 */
@DataProvider(parallel = true)
public Object[][] authorizeCreateCalls() {
  // Each row is user, expected result, CRN, in the order the test method's parameters take them.
  // On RIGHT_CRN, Create is expected for the three admins, ConnectorResourceOwner and
  // ConnectorDeveloperManage. It is not expected for the operator, ConnectorDeveloperRead or
  // ConnectorDeveloperWrite.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_MANAGE, AuthorizeResult.ALLOWED, RIGHT_CRN},

      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},


      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},

      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
  };
}

  /**
   * Checks one row: it sends a single Create action for the row's CRN and compares the first
   * returned result with the expected one.
   */
  @Test(dataProvider = "authorizeCreateCalls")
  public void testV2AuthorizeCreateCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    // The user name is passed as both of the first two arguments, and the principal string from
    // RoleCrudUtil.kafkaPrincipalString is put in the request. The request holds one action built
    // from the CRN and the operation name.
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "Create"))));
    // Only one action was sent, so only the first response is read. An empty list would make
    // get(0) throw IndexOutOfBoundsException and fail the row.
    AuthorizerResponse response = responses.get(0);
    // A mismatch fails only this row. Other parallel rows keep running.
    Assert.assertEquals(authorizeResult, response.getResult());
  }

/**
 * Rows for ReadConfig. On RIGHT_CRN, U_DEV_READ is expected to be ALLOWED and the operator DENIED.
 * The other three CRNs follow the same pattern as the Create table.
 */
@DataProvider(parallel = true)
public Object[][] authorizeReadConfigCalls() {
  // Same row layout as the other tables: user, expected result, CRN. Adding a user means adding a
  // row for each CRN.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}

  };
}


  /**
   * Same flow as the Create test, with the operation name ReadConfig.
   */
  @Test(dataProvider = "authorizeReadConfigCalls")
  public void testV2AuthorizeReadConfigCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    // One request carries one action, so each row checks exactly one permission decision.
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "ReadConfig"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }

/**
 * Rows for ReadStatus. On RIGHT_CRN every bound user is expected to be ALLOWED, including the
 * operator and all three developer roles.
 */
@DataProvider(parallel = true)
public Object[][] authorizeReadStatusCalls() {
  // On WRONG_CONNECTOR_CRN, U_OPERATOR is ALLOWED here because its binding is scoped to cluster
  // lkc-111, which still contains that connector. The four connector-scoped users are DENIED
  // there.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_WRITE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_MANAGE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
  };
}


  /**
   * Same flow as the Create test, with the operation name ReadStatus.
   */
  @Test(dataProvider = "authorizeReadStatusCalls")
  public void testV2AuthorizeReadStatusCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "ReadStatus"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }
/**
 * Rows for ReadLogs. The expected results match the ReadStatus table row for row, so a change to
 * one role's log access shows up as a difference between the two tables.
 */
@DataProvider(parallel = true)
public Object[][] authorizeReadLogsCalls() {
  // Example: U_DEV_WRITE is ALLOWED on RIGHT_CRN, where its ConnectorDeveloperWrite binding sits,
  // but DENIED on WRONG_CONNECTOR_CRN, which is outside that connector scope.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_WRITE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_MANAGE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
  };
}

  /**
   * Same flow as the Create test, with the operation name ReadLogs.
   */
  @Test(dataProvider = "authorizeReadLogsCalls")
  public void testV2AuthorizeReadLogsCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "ReadLogs"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }


// Pause/Resume

@DataProvider(parallel = true)
public Object[][] authorizePauseResumeCalls() {
  // One table serves both Pause and Resume, so each row's expected result must hold for both
  // actions. On RIGHT_CRN, ConnectorDeveloperRead and ConnectorDeveloperWrite are the only DENIED
  // users, and the operator is ALLOWED.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_MANAGE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
  };
}

  /**
   * Checks Pause and then Resume against the same expected result. A failed Pause assertion throws
   * before Resume is sent, so that row never reports on Resume.
   */
  @Test(dataProvider = "authorizePauseResumeCalls")
  public void testV2AuthorizePauseResumeCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    // The Pause request is built the same way as in the single-action tests.
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "Pause"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());

    // A fresh request is sent for Resume instead of two actions in one request, so each result is
    // read from its own list at index 0.
    responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "Resume"))));
    response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }



  // Configure
@DataProvider(parallel = true)
public Object[][] authorizeConfigureCalls() {
  // Rows for Configure. On RIGHT_CRN, ConnectorDeveloperWrite and ConnectorDeveloperManage are
  // ALLOWED, while ConnectorDeveloperRead and the operator are DENIED. On WRONG_CONNECTOR_CRN only
  // the three admins are ALLOWED.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_WRITE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_MANAGE, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
  };
}

  /**
   * Same flow as the Create test, with the operation name Configure.
   */
  @Test(dataProvider = "authorizeConfigureCalls")
  public void testV2AuthorizeConfigureCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "Configure"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }

/**
 * Rows for DescribeAccess. On RIGHT_CRN only the three admins and ConnectorResourceOwner are
 * ALLOWED; all three developer roles and the operator are DENIED.
 */
@DataProvider(parallel = true)
public Object[][] authorizeDescribeAccessCalls() {
  // For each CRN, rows run in the same user order, so a table can be checked against the bindings
  // in setUp column by column.
  return new Object[][]{
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, RIGHT_CRN},
      {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
      {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
      {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
      {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
      {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
  };
}

  /**
   * Same flow as the Create test, with the operation name DescribeAccess.
   */
  @Test(dataProvider = "authorizeDescribeAccessCalls")
  public void testV2AuthorizeDescribeAccessCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "DescribeAccess"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }



  /**
   * Rows for Delete. Their expected results match the DescribeAccess table: on RIGHT_CRN,
   * ConnectorDeveloperManage is DENIED here even though it is ALLOWED for Create.
   */
  @DataProvider(parallel = true)
  public Object[][] authorizeDeleteCalls() {
    // Blank lines group the rows by CRN. There are eight rows for each CRN, one per user.
    return new Object[][]{
        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
        {U_ENV_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
        {U_CCA_ADMIN, AuthorizeResult.ALLOWED, RIGHT_CRN},
        {U_OPERATOR, AuthorizeResult.DENIED, RIGHT_CRN},
        {U_RES_OWNER, AuthorizeResult.ALLOWED, RIGHT_CRN},
        {U_DEV_READ, AuthorizeResult.DENIED, RIGHT_CRN},
        {U_DEV_WRITE, AuthorizeResult.DENIED, RIGHT_CRN},
        {U_DEV_MANAGE, AuthorizeResult.DENIED, RIGHT_CRN},


        {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_OPERATOR, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_DEV_READ, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_ORG_CRN},
        {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_ORG_CRN},

        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
        {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CLUSTER_CRN},
        {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
        {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
        {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
        {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
        {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},
        {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CLUSTER_CRN},

        {U_ORG_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
        {U_ENV_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
        {U_CCA_ADMIN, AuthorizeResult.ALLOWED, WRONG_CONNECTOR_CRN},
        {U_OPERATOR, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
        {U_RES_OWNER, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
        {U_DEV_READ, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
        {U_DEV_WRITE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN},
        {U_DEV_MANAGE, AuthorizeResult.DENIED, WRONG_CONNECTOR_CRN}
    };
  }

  /**
   * Same flow as the Create test, with the operation name Delete.
   */
  @Test(dataProvider = "authorizeDeleteCalls")
  public void testV2AuthorizeDeleteCalls(String user, AuthorizeResult authorizeResult, String crn)
      throws Exception {
    // The result depends only on the bindings made in setUp. No test here creates or removes
    // bindings, so the rows can run in any order.
    List<AuthorizerResponse> responses = sharedAuthorizerClient.authorize(user, user,
        new AuthorizerRequest(RoleCrudUtil.kafkaPrincipalString(user),
            Collections.singletonList(new AuthorizerAction(crn, "Delete"))));
    AuthorizerResponse response = responses.get(0);
    Assert.assertEquals(authorizeResult, response.getResult());
  }




}
