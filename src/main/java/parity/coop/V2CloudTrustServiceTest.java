/*
 * Verifies authorization decisions on identity-provider and identity-pool resources for three
 * users bound to different roles. setUp creates the users through ldapCrud and builds one client
 * per user. It then binds the roles in a fixed order: the superuser grants OrganizationAdmin in
 * org 1, and the org admin's own client grants the environment and cloud-cluster roles. Four tests
 * share one table of twelve rows and differ only in the operation they send (Create, Describe,
 * Alter or Delete). Each sends a single Action through the acting user's own client and asserts
 * the single decision returned. The rows expect ALLOWED only for the org admin inside org 1.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class V2CloudTrustServiceTest extends ParityTestBase {

  /**
   * Filled once in setUp, before any test reads it; lookups by user name make each authorize call
   * as that user.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();
  /**
   * Names go through TestIndependenceUtil.uniquify, so the users and bindings created here carry
   * values specific to this test class.
   */
  private static final String ORG_ADMIN = TestIndependenceUtil.uniquify("org_admin");
  private static final String ENV_ADMIN = TestIndependenceUtil.uniquify("env_admin");
  private static final String CLOUD_CLUSTER_ADMIN =
      TestIndependenceUtil.uniquify("cloud_cluster_admin");

  /**
   * Resource types and operations are built from plain names; they must match what the server's
   * role definitions use.
   */
  private static final ResourceType PROVIDER_RT = new ResourceType("IdentityProvider");
  private static final ResourceType POOL_RT = new ResourceType("IdentityPool");

  private static final Operation CREATE_OP = new Operation("Create");
  private static final Operation DESCRIBE_OP = new Operation("Describe");
  private static final Operation ALTER_OP = new Operation("Alter");
  private static final Operation DELETE_OP = new Operation("Delete");

  /**
   * Org IDs are uniquified too; org 2 gets no bindings, so every row in it is expected to be
   * denied.
   */
  public static final String ORG1_ID = TestIndependenceUtil.uniquify("organization=aaaa-1111");
  /**
   * An org/environment/cloud-cluster chain; setUp derives the organization and environment binding
   * scopes from it with ancestorWithBindingScope.
   */
  private static final MdsScope CLOUD_ORG_1_CLUSTER_1_SCOPE = new MdsScope(
      new Scope.Builder()
          .addPath(ORG1_ID)
          .addPath("environment=env-abc")
          .addPath("cloud-cluster=lkc-111").build());
  /**
   * Identity-pool checks run at this provider scope, which sits directly under org 1 with no
   * environment level.
   */
  private static final MdsScope CLOUD_ORG_1_PROVIDER_1_SCOPE = new MdsScope(
      new Scope.Builder()
          .addPath(ORG1_ID)
          .addPath("identity-provider=op-11").build());
  private static final MdsScope CLOUD_ORG_1_SCOPE = new MdsScope(
      new Scope.Builder()
          .addPath(ORG1_ID)
          .build());

  public static final String ORG2_ID = TestIndependenceUtil.uniquify("organization=aaaa-2222");
  private static final MdsScope CLOUD_ORG_2_SCOPE = new MdsScope(
      new Scope.Builder()
          .addPath(ORG2_ID)
          .build());
  private static final MdsScope CLOUD_ORG_2_PROVIDER_1_SCOPE = new MdsScope(
      new Scope.Builder()
          .addPath(ORG2_ID)
          .addPath("identity-provider=op-22").build());

  @BeforeClass
  public void setUp() throws Exception {
    List<String> users = Arrays.asList(ORG_ADMIN, ENV_ADMIN, CLOUD_CLUSTER_ADMIN);
    ldapCrud.createUsers(users);
    users.forEach(user -> {
      retrofitClients
          .put(user, V2RbacRetrofitFactory.build(
              MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user
          ));
    });

    // The superuser binding must be made first, because the two later grants are issued by the org
    // admin's own client.
    Response response = suClient.addClusterRoleForPrincipal(
        "User:" + ORG_ADMIN,
        "OrganizationAdmin",
        new MdsScope(
            CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("organization")))
        .execute();
    Assert.assertTrue(response.isSuccessful());

    // Issued as ORG_ADMIN, so this grant succeeding also shows an OrganizationAdmin may bind
    // EnvironmentAdmin within its org; 204 means success with no body.
    Response<Void> response1 = retrofitClients.get(ORG_ADMIN)
        .addClusterRoleForPrincipal(
            "User:" + ENV_ADMIN,
            "EnvironmentAdmin",
            new MdsScope(
                CLOUD_ORG_1_CLUSTER_1_SCOPE
                    .scope()
                    .ancestorWithBindingScope("environment")
            ))
        .execute();
    Assert.assertEquals(response1.code(), 204, "Should have setup the ENVIRONMENT_ADMIN");

    // Bound at the full cluster scope, so this user's only binding lies two levels below the
    // organization.
    Response<Void> response2 = retrofitClients.get(ORG_ADMIN)
        .addClusterRoleForPrincipal("User:" + CLOUD_CLUSTER_ADMIN,
            "CloudClusterAdmin", CLOUD_ORG_1_CLUSTER_1_SCOPE)
        .execute();
    Assert.assertEquals(response2.code(), 204, "Should have setup the CLOUD_CLUSTER_ADMIN");
  }

  /**
   * Columns are user, resource type, expected result, scope and resource name; every row uses the
   * literal name resource, and rows run in parallel.
   */
  @DataProvider(parallel = true)
  public Object[][] authorizeDataProvider() {
    return new Object[][]{
        // Org admin should have create privileges at org level.
        {ORG_ADMIN, PROVIDER_RT, AuthorizeResult.ALLOWED, CLOUD_ORG_1_SCOPE, "resource"},
        // Environment admin should have NO privileges at the Org level
        {ENV_ADMIN, PROVIDER_RT, AuthorizeResult.DENIED, CLOUD_ORG_1_SCOPE, "resource"},
        // Cloud cluster admin should have NO privileges at the Org level
        {CLOUD_CLUSTER_ADMIN, PROVIDER_RT, AuthorizeResult.DENIED, CLOUD_ORG_1_SCOPE, "resource"},

        // Org admin should have create privileges at provider level.
        {ORG_ADMIN, POOL_RT, AuthorizeResult.ALLOWED, CLOUD_ORG_1_PROVIDER_1_SCOPE, "resource"},
        // Environment admin should have NO privileges at the provider level
        {ENV_ADMIN, POOL_RT, AuthorizeResult.DENIED, CLOUD_ORG_1_PROVIDER_1_SCOPE, "resource"},
        // Cloud cluster admin should have NO privileges at the provider level
        {CLOUD_CLUSTER_ADMIN, POOL_RT, AuthorizeResult.DENIED, CLOUD_ORG_1_PROVIDER_1_SCOPE, "resource"},

        // Org admin should have NO create privileges at provider level in a different org.
        {ORG_ADMIN, PROVIDER_RT, AuthorizeResult.DENIED, CLOUD_ORG_2_SCOPE, "resource"},
        // Environment admin should have NO create privileges at provider level in a different org.
        {ENV_ADMIN, PROVIDER_RT, AuthorizeResult.DENIED, CLOUD_ORG_2_SCOPE, "resource"},
        // Cloud cluster admin should have NO create privileges at provider level in a different org.
        {CLOUD_CLUSTER_ADMIN, PROVIDER_RT, AuthorizeResult.DENIED, CLOUD_ORG_2_SCOPE, "resource"},

        // Org admin should have NO create privileges at pool level in a different org.
        {ORG_ADMIN, POOL_RT, AuthorizeResult.DENIED, CLOUD_ORG_2_PROVIDER_1_SCOPE, "resource"},
        // Environment admin should have NO create privileges at pool level in a different org.
        {ENV_ADMIN, POOL_RT, AuthorizeResult.DENIED, CLOUD_ORG_2_PROVIDER_1_SCOPE, "resource"},
        // Cloud cluster admin should have NO create privileges at pool level in a different org.
        {CLOUD_CLUSTER_ADMIN, POOL_RT, AuthorizeResult.DENIED, CLOUD_ORG_2_PROVIDER_1_SCOPE, "resource"}
    };
  }

  @Test(dataProvider = "authorizeDataProvider")
  public void authorizeCreateResourceTest(
      String user,
      ResourceType resourceType,
      AuthorizeResult expectedResult,
      MdsScope mdsScope,
      String resourceName
  ) throws Throwable {

    // A LITERAL pattern matches only the exact resource name, so the decision rests on the role
    // bindings alone.
    Action
        action =
        new Action(mdsScope.scope(),
                   new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), CREATE_OP
        );
    AuthorizeRequest
        authorizeRequest =
        new AuthorizeRequest("User:" + user, Collections.singletonList(action));

    Response<List<AuthorizeResult>>
        response =
        retrofitClients.get(user).authorize(authorizeRequest).execute();
    // A denial still arrives as HTTP 200; the decision is in the body, one entry per action sent,
    // so index 0 is the only result.
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(results.get(0), expectedResult);
  }

  /**
   * Reuses the Create rows unchanged, so Describe is expected to follow the same pattern: allowed
   * only for ORG_ADMIN within org 1.
   */
  @Test(dataProvider = "authorizeDataProvider")
  public void authorizeDescribeResourceTest(
      String user,
      ResourceType resourceType,
      AuthorizeResult expectedResult,
      MdsScope mdsScope,
      String resourceName
  ) throws Throwable {

    Action
        action =
        new Action(mdsScope.scope(),
                   new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), DESCRIBE_OP
        );
    AuthorizeRequest
        authorizeRequest =
        new AuthorizeRequest("User:" + user, Collections.singletonList(action));

    Response<List<AuthorizeResult>>
        response =
        retrofitClients.get(user).authorize(authorizeRequest).execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(results.get(0), expectedResult);
  }

  /**
   * Same table with Alter; a row expecting DENIED fails if any lower role gains Alter on providers
   * or pools.
   */
  @Test(dataProvider = "authorizeDataProvider")
  public void authorizeAlterResourceTest(
      String user,
      ResourceType resourceType,
      AuthorizeResult expectedResult,
      MdsScope mdsScope,
      String resourceName
  ) throws Throwable {

    Action action = new Action(mdsScope.scope(),
                               new ResourcePattern(resourceType, resourceName, PatternType.LITERAL),
                               ALTER_OP
    );
    AuthorizeRequest authorizeRequest =
        new AuthorizeRequest("User:" + user, Collections.singletonList(action));

    Response<List<AuthorizeResult>>
        response =
        retrofitClients.get(user).authorize(authorizeRequest).execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    Assert.assertEquals(results.get(0), expectedResult);
  }

  /**
   * Same table with Delete, so the org admin must be able to delete both providers and pools in
   * its own organization.
   */
  @Test(dataProvider = "authorizeDataProvider")
  public void authorizeDeleteResourceTest(
      String user,
      ResourceType resourceType,
      AuthorizeResult expectedResult,
      MdsScope mdsScope,
      String resourceName
  ) throws Throwable {

    Action
        action =
        new Action(mdsScope.scope(),
                   new ResourcePattern(resourceType, resourceName, PatternType.LITERAL), DELETE_OP
        );
    AuthorizeRequest
        authorizeRequest =
        new AuthorizeRequest("User:" + user, Collections.singletonList(action));

    Response<List<AuthorizeResult>>
        response =
        retrofitClients.get(user).authorize(authorizeRequest).execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();
    // Only the first result is checked; the request always carries exactly one action.
    Assert.assertEquals(results.get(0), expectedResult);
  }

}
