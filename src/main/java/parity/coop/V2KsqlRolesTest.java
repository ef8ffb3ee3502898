/*
 * Checks, against a running metadata service, who may create KsqlCluster role bindings and who is
 * allowed the Contribute operation on a ksql cluster. setUp creates the LDAP users and builds one
 * REST client per user into retrofitClients. It then grants OrganizationAdmin through the
 * superuser client, and uses that organization admin to grant the environment, cloud-cluster,
 * KsqlAdmin and health-checker roles on app MyKsqlApp1. The binding tests add further roles, and
 * the data-driven authorize test must run after the scheduler-admin test, because its MyKsqlApp2
 * rows rely on the bindings that test creates.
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

import java.io.IOException;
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
public class V2KsqlRolesTest extends ParityTestBase {
  /**
   * Keyed by bare user name, without the "User:" prefix; filled once in setUp and only read
   * afterwards, including by the parallel data-provider rows.
   */
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

  /**
   * The only user name not passed through uniquify, and setUp grants it no role; the
   * scheduler-admin test still expects its binding calls to return 204.
   */
  private static final String U_KSQL_SCHEDULER_ADMIN = "ksqlscheduleradmin";
  private static final String U_ORG_ADMIN = TestIndependenceUtil.uniquify("org_admin");
  private static final String U_ENV1_ADMIN = TestIndependenceUtil.uniquify("env_admin1");
  private static final String U_E1_LKC1_ADMIN = TestIndependenceUtil.uniquify("cloud_cluster_admin1");
  private static final String U_E1_KSQL_ADMIN_1 = TestIndependenceUtil.uniquify("KsqlAdmin1");
  private static final String U_E1_KSQL_HC_1 = TestIndependenceUtil.uniquify("KsqlHC1");
  private static final String U_E1_KSQL_ADMIN_2 = TestIndependenceUtil.uniquify("KsqlAdmin2");
  private static final String U_E1_KSQL_HC_2 = TestIndependenceUtil.uniquify("KsqlHC2");

  private static final ResourceType RT_KSQL_CLUSTER = new ResourceType("KsqlCluster");
  private static final String RN_KSQL = "ksql-cluster";
  private static final String KQL1_APP_NAME = "MyKsqlApp1";
  private static final String KQL2_APP_NAME = "MyKsqlApp2";
  private static final Operation CONTRIBUTE_OP = new Operation("Contribute");

  public static final String ORG_ID = TestIndependenceUtil.uniquify("organization=aaaa-1111");
  public static final String ENV1_ID = TestIndependenceUtil.uniquify("environment=env-1111");
  public static final String ENV2_ID = TestIndependenceUtil.uniquify("environment=env-2222");

  /**
   * The scopes form a path of organization, environment, cloud cluster, then a ksql cluster keyed
   * by RN_KSQL. The two KQL scopes differ only in app name, so a role granted on one must not
   * authorize the other.
   */
  private static final MdsScope SCOPE_ORG1 =
      new MdsScope(new Scope.Builder().addPath(ORG_ID).build());
  private static final MdsScope SCOPE_ORG1_ENV1 =
          new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID).build());
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA1 =
          new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
                  .addPath("cloud-cluster=lkc-1111").build());
  private static final MdsScope SCOPE_ORG1_ENV2_KAFKA2 =
          new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV2_ID)
                  .addPath("cloud-cluster=lkc-2222").build());
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA1_KQL1 =
          new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
                  .addPath("cloud-cluster=lkc-1111").withCluster(RN_KSQL, KQL1_APP_NAME).build());
  private static final MdsScope SCOPE_ORG1_ENV1_KAFKA1_KQL2 =
          new MdsScope(new Scope.Builder().addPath(ORG_ID).addPath(ENV1_ID)
                  .addPath("cloud-cluster=lkc-1111").withCluster(RN_KSQL, KQL2_APP_NAME).build());

  @BeforeClass
  public void setUp() throws Exception {
    List<String> users =
        Arrays.asList(U_KSQL_SCHEDULER_ADMIN, U_ORG_ADMIN, U_ENV1_ADMIN, U_E1_LKC1_ADMIN, U_E1_KSQL_ADMIN_1, U_E1_KSQL_ADMIN_2, U_E1_KSQL_HC_1, U_E1_KSQL_HC_2);
    ldapCrud.createUsers(users);
    users.forEach((user) -> {
      retrofitClients.put(
          user, V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    });
    // OrganizationAdmin is granted by the superuser first because every later grant in setUp is
    // made through the organization admin's own client.
    Response<Void> response = suClient.addClusterRoleForPrincipal("User:" + U_ORG_ADMIN,
            "OrganizationAdmin", SCOPE_ORG1).execute();
    Assert.assertTrue(response.isSuccessful());

    // Each row is user, role name, scope; only app MyKsqlApp1 is bound here, while the MyKsqlApp2
    // bindings come from ksqlSchedulerAdminCanCreateKsqlRolebindings.
    Object[][] grantClusterRoles = {
            {U_ENV1_ADMIN, "EnvironmentAdmin", SCOPE_ORG1_ENV1},
            {U_E1_LKC1_ADMIN, "CloudClusterAdmin", SCOPE_ORG1_ENV1_KAFKA1},
            {U_E1_KSQL_ADMIN_1, "KsqlAdmin", SCOPE_ORG1_ENV1_KAFKA1_KQL1},
            {U_E1_KSQL_HC_1, "CCloudKsqlHealthChecker", SCOPE_ORG1_ENV1_KAFKA1_KQL1}
    };

    V2RbacRestApi orgAdminClient = retrofitClients.get(U_ORG_ADMIN);

    for (Object[] row : grantClusterRoles) {
      String user = (String) row[0];
      String roleName = (String) row[1];
      MdsScope mdsScope = (MdsScope) row[2];
      Response<Void> response1 =
              orgAdminClient.addClusterRoleForPrincipal("User:" + user, roleName, mdsScope).execute();
      // A successful add returns 204 with no body; any other code fails setUp, and TestNG then
      // skips the class's tests.
      Assert.assertEquals(response1.code(), 204);
    }
  }

  /**
   * Grants KsqlAdmin and CCloudKsqlHealthChecker on the MyKsqlApp2 scope as the scheduler admin;
   * ksqlContributeAuthorizeCallsTest depends on this method, so if either call fails the authorize
   * rows are skipped.
   */
  @Test
  public void ksqlSchedulerAdminCanCreateKsqlRolebindings() throws IOException {
    V2RbacRestApi ksqlSchedulerAdminClient = retrofitClients.get(U_KSQL_SCHEDULER_ADMIN);

    Response<Void> response = ksqlSchedulerAdminClient
            .addClusterRoleForPrincipal("User:" + U_E1_KSQL_ADMIN_2, "KsqlAdmin",
                    SCOPE_ORG1_ENV1_KAFKA1_KQL2)
            .execute();
    Assert.assertEquals(response.code(), 204);

    Response<Void> response1 = ksqlSchedulerAdminClient
            .addClusterRoleForPrincipal("User:" + U_E1_KSQL_HC_2, "CCloudKsqlHealthChecker",
                    SCOPE_ORG1_ENV1_KAFKA1_KQL2)
            .execute();
    Assert.assertEquals(response1.code(), 204);
  }

  /**
   * Round trip by the MyKsqlApp1 KsqlAdmin within its own scope: adds a freshly uniquified
   * principal as KsqlAdmin, then removes that same binding, both expected to return 204.
   */
  @Test
  public void ksqlAdminCanCreateAndDeleteAnotherKsqlAdmin() throws IOException {
    V2RbacRestApi ksqlAdmin1Client = retrofitClients.get(U_E1_KSQL_ADMIN_1);

    String user = "User:" + TestIndependenceUtil.uniquify("anotherKsqlAdmin");
    Response<Void> response = ksqlAdmin1Client
        .addClusterRoleForPrincipal(user, "KsqlAdmin", SCOPE_ORG1_ENV1_KAFKA1_KQL1)
        .execute();
    Assert.assertEquals(response.code(), 204);

    Response<Void> response1 = ksqlAdmin1Client
        .removeRoleForPrincipal(user, "KsqlAdmin", SCOPE_ORG1_ENV1_KAFKA1_KQL1)
        .execute();
    Assert.assertEquals(response1.code(), 204);
  }

  /**
   * Rows are user, expected result and scope of the Contribute check, run in parallel. Each user
   * is allowed only at the exact ksql scope it was bound to: U_E1_KSQL_ADMIN_1 with
   * SCOPE_ORG1_ENV1_KAFKA1 is DENIED because that scope stops at lkc-1111 without the MyKsqlApp1
   * cluster, and with SCOPE_ORG1 it is DENIED because a role on a child scope does not reach its
   * parent.
   */
  @DataProvider(parallel = true)
  public Object[][] ksqlContributeAuthorizeCalls() {
    return new Object[][]{
            // K1 admin role
            {U_E1_KSQL_ADMIN_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
            {U_E1_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},
            {U_E1_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1},
            {U_E1_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1},
            {U_E1_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1},
            {U_E1_KSQL_ADMIN_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV2_KAFKA2},

            // K1 health check role
            {U_E1_KSQL_HC_1, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
            {U_E1_KSQL_HC_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},
            {U_E1_KSQL_HC_1, AuthorizeResult.DENIED, SCOPE_ORG1},
            {U_E1_KSQL_HC_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1},
            {U_E1_KSQL_HC_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1},
            {U_E1_KSQL_HC_1, AuthorizeResult.DENIED, SCOPE_ORG1_ENV2_KAFKA2},

            // K2 admin role
            {U_E1_KSQL_ADMIN_2, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
            {U_E1_KSQL_ADMIN_2, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},

            // K2 health check role
            {U_E1_KSQL_HC_2, AuthorizeResult.DENIED, SCOPE_ORG1_ENV1_KAFKA1_KQL1},
            {U_E1_KSQL_HC_2, AuthorizeResult.ALLOWED, SCOPE_ORG1_ENV1_KAFKA1_KQL2},
    };
  }

  @Test(dataProvider = "ksqlContributeAuthorizeCalls",
          dependsOnMethods = {"ksqlSchedulerAdminCanCreateKsqlRolebindings"})
  public void ksqlContributeAuthorizeCallsTest(String user, AuthorizeResult expectedResult,
                                               MdsScope mdsScope) throws Throwable {
    // The resource is the same literal KsqlCluster named ksql-cluster for every row, so only the
    // scope varies and decides the result.
    Action action = new Action(mdsScope.scope(),
            new ResourcePattern(RT_KSQL_CLUSTER, RN_KSQL, PatternType.LITERAL), CONTRIBUTE_OP);
    AuthorizeRequest authorizeRequest = new AuthorizeRequest("User:" + user,
            Collections.singletonList(action));

    // The request is sent through the client of the same user whose principal it asks about.
    Response<List<AuthorizeResult>> response = retrofitClients.get(user)
            .authorize(authorizeRequest).execute();
    Assert.assertEquals(200, response.code());
    List<AuthorizeResult> results = response.body();

    // One action was sent, so the list holds one result, at index 0.
    Assert.assertEquals(results.get(0), expectedResult);
  }
}
