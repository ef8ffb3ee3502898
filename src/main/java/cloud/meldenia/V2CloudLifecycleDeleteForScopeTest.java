/*
 * Integration test checking that deleting all role bindings for one cloud scope removes the
 * bindings at that scope and at scopes nested inside it, and leaves the rest. Each test run
 * creates a fresh user and grants it six bindings: one in each of two orgs, one in an environment,
 * one in a cloud cluster, one in a ksql cluster and one in a schema registry cluster. It then
 * calls the scope-wide delete and counts what survives at each scope. The super-user client
 * grants, deletes and reads bindings, while userClient tries the same delete and must be refused.
 * setup must run first because it builds userClient.
 */
package cloud.meldenia;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.management.MalformedObjectNameException;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

public class V2CloudLifecycleDeleteForScopeTest extends ParityTestBase {

  /**
   * USER is shared by the whole class and is only used to authenticate userClient; the scope ids
   * are also shared, so every data-provider row works inside the same orgs, environment and
   * clusters.
   */
  private final String USER = TestIndependenceUtil.uniquify("u-lifecycle");
  private final String orgId1 = TestIndependenceUtil.uniquify("org1");
  private final String orgId2 = TestIndependenceUtil.uniquify("org2");
  private final String envId = TestIndependenceUtil.uniquify("env");
  private final String cloudCluster = TestIndependenceUtil.uniquify("lkc");
  private final String ksqlCluster = TestIndependenceUtil.uniquify("ksql");
  private final String srCluster = TestIndependenceUtil.uniquify("lsrc");
  /**
   * Authenticates as USER, who is given no roles in this class, which is why its delete is
   * expected to return 403.
   */
  private V2RbacRestApi userClient;

  @BeforeClass
  public void setup() throws IOException, MalformedObjectNameException {
    // Create USER
    ldapCrud.createUsers(new String[]{USER});

    // Create V2 REST API client for USER
    userClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER);
  }

  /**
   * Grants a role bound to a whole scope rather than to resources, and fails the test at once if
   * the grant call is not successful.
   */
  private void addRoleToUser(String principal, String roleName, Scope scope) throws IOException {
    // Add cluster role
    Assert.assertTrue(suClient
            .addClusterRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(principal), roleName,
                            new MdsScope(scope))
            .execute()
            .isSuccessful());
  }

  private void addResourceRoleToUser(String principal, String roleName, Scope scope, List<ResourcePattern> resourcePatterns) throws IOException {
    // Add resource role
    Response<?> result = suClient
            .addRoleResourcesForPrincipal(RoleCrudUtil.kafkaPrincipalString(principal), roleName, new ResourcesRequest(new MdsScope(scope), resourcePatterns))
            .execute();
    List<ScopeRoleBindingMapping> allRoles = suClient.rolebindingsForPrincipalInScope(RoleCrudUtil.kafkaPrincipalString("flowserviceadmin"), new MdsScope(Scope.ROOT_SCOPE)).execute().body();
    System.out.println(allRoles);
    System.out.println("The result of delete test: " + result.code());
    // This second grant repeats the request above and asserts success, so the test needs a
    // repeated grant of an existing binding to succeed.
    Assert.assertTrue(suClient
            .addRoleResourcesForPrincipal(RoleCrudUtil.kafkaPrincipalString(principal), roleName, new ResourcesRequest(new MdsScope(scope), resourcePatterns))
            .execute()
            .isSuccessful());
  }

  /**
   * The schema registry scope passes null in the cloud-cluster slot, so it sits directly under the
   * environment and not under cloudCluster.
   */
  private void setupRoles(String principal) throws IOException {
    // Add OrganizationAdmin role in org1 and org2
    addRoleToUser(principal, "OrganizationAdmin", CloudScope.getScope(orgId1));
    // org2 holds only this binding, so it shows whether a delete at one org reaches into another.
    addRoleToUser(principal, "OrganizationAdmin", CloudScope.getScope(orgId2));

    // Add EnvironmentAdmin role in org1 and env
    addRoleToUser(principal, "EnvironmentAdmin", CloudScope.getScope(orgId1, envId));

    // Add role CloudClusterAdmin in org1, env1 and cloudCluster
    addRoleToUser(principal, "CloudClusterAdmin", CloudScope.getScope(orgId1, envId, cloudCluster));

    // Add role KsqlAdmin in org1, env1, cloudCluster and ksqlCluster
    addRoleToUser(principal, "KsqlAdmin", CloudScope.getScope(orgId1, envId, cloudCluster, ClusterType.KSQL_CLUSTER.toString(), ksqlCluster));

    // Add SchemaRegistryResourceOwner role in org1, env1 and srCluster
    addResourceRoleToUser(principal, "SchemaRegistryResourceOwner", CloudScope.getScope(orgId1, envId, null, ClusterType.SCHEMA_REGISTRY_CLUSTER.toString(), srCluster), Collections.singletonList(new ResourcePattern("Subject", "subject", PatternType.PREFIXED)));
  }

  /**
   * Counts how often the principal, written in the "User:<name>" form produced by
   * KafkaPrincipal.toString, appears among the holders of the role at exactly this scope.
   */
  private void validateNumberOfRoles(
          String principal,
          Scope scope,
          String roleName,
          int expectedCount
  ) throws IOException {
    List<String> users = suClient
            .getPrincipalsWithRole(roleName, new MdsScope(scope))
            .execute()
            .body();
    Assert.assertEquals(users.stream().filter(u -> u.equals((new KafkaPrincipal("User", principal)).toString())).count(), expectedCount);
  }

  /**
   * Works like validateNumberOfRoles but asks for holders of the role on one named resource, which
   * is how the prefixed Subject binding is found.
   */
  private void validateNumberOfResourceRoles(
          String principal,
          Scope scope,
          String roleName,
          String resourceType,
          String resourceName,
          int expectedCount
  ) throws IOException {
    List<String> users = suClient
            .getPrincipalsWithRoleOnResource(roleName, resourceType, resourceName,
                    new MdsScope(scope))
            .execute()
            .body();
    Assert.assertEquals(users.stream().filter(u -> u.equals((new KafkaPrincipal("User", principal)).toString())).count(), expectedCount);
  }

  @DataProvider
  public Object[][] removeAtScope() {
    // Columns after the scope are the expected counts for org1, org2, env, cloud cluster, ksql and
    // schema registry. For example, the environment row keeps both org bindings (1, 1) and clears
    // the four below it. The cluster row keeps the schema registry binding (last 1) because that
    // scope does not include cloudCluster.
    return new Object[][] {
            // Delete all role bindings at org1
            {CloudScope.getScope(orgId1), 0, 1, 0, 0, 0, 0},
            // Delete all role bindings at org2
            {CloudScope.getScope(orgId2), 1, 0, 1, 1, 1, 1},
            // Delete all role bindings at environment level
            {CloudScope.getScope(orgId1, envId), 1, 1, 0, 0, 0, 0},
            // Delete all role bindings at cluster level
            {CloudScope.getScope(orgId1, envId, cloudCluster), 1, 1, 1, 0, 0, 1},
            // Delete all role bindings at ksql level
            {CloudScope.getScope(orgId1, envId, cloudCluster, ClusterType.KSQL_CLUSTER.toString(), ksqlCluster), 1, 1, 1, 1, 0, 1},
            // Delete all role bindings at schema registry level
            {CloudScope.getScope(orgId1, envId, null, ClusterType.SCHEMA_REGISTRY_CLUSTER.toString(), srCluster), 1, 1, 1, 1, 1, 0}
    };
  }

  /**
   * Runs once per data-provider row as the super user and expects 204 from the delete.
   */
  @Test(dataProvider = "removeAtScope")
  public void removeAllRoleBindingsAsCloudClusterRoleBindingAdmin(
    Scope scope, int org1Roles, int org2Roles, int envRoles, int ccRoles, int ksqlRoles, int srRoles) throws IOException {
      // A new user per row keeps the counts independent. A delete at a shared scope also strips
      // earlier rows' users, but every count filters on this row's principal.
      String user = TestIndependenceUtil.uniquify("u");
      ldapCrud.createUser(user);
    setupRoles(user);

    // Delete all role bindings at the given scope
    String transactionId = TestIndependenceUtil.uniquify("transaction");
    // Each call gets its own uniquified transaction id.
    Assert.assertEquals(suClient.removeAllRoleBindingsForScope(transactionId, scope)
            .execute()
            .code(),
            204);

    // Validate MDS roles
    validateNumberOfRoles(user,
            CloudScope.getScope(orgId1),
            "OrganizationAdmin",
            org1Roles);
    validateNumberOfRoles(user,
            CloudScope.getScope(orgId2),
            "OrganizationAdmin",
            org2Roles);
    validateNumberOfRoles(user,
            CloudScope.getScope(orgId1, envId),
            "EnvironmentAdmin",
            envRoles);
    validateNumberOfRoles(user,
            CloudScope.getScope(orgId1, envId, cloudCluster),
            "CloudClusterAdmin",
            ccRoles);
    validateNumberOfRoles(user,
            CloudScope.getScope(orgId1, envId, cloudCluster, ClusterType.KSQL_CLUSTER.toString(), ksqlCluster),
            "KsqlAdmin",
            ksqlRoles);
    validateNumberOfResourceRoles(user,
            CloudScope.getScope(orgId1, envId, null, ClusterType.SCHEMA_REGISTRY_CLUSTER.toString(), srCluster),
            "SchemaRegistryResourceOwner",
            "Subject",
            "subject",
            srRoles);
  }

  /**
   * Runs the same rows with userClient and checks only the 403 status, not the remaining bindings.
   */
  @Test(dataProvider = "removeAtScope")
  public void removeAllRoleBindingsWithoutCloudClusterRoleBindingAdminRole(
          Scope scope, int org1Roles, int org2Roles, int envRoles, int ccRoles,int ksqlRoles, int srRoles) throws IOException {
    // Roles are still granted so that the scope has bindings the refused delete could have
    // removed.
    String user = TestIndependenceUtil.uniquify("u");
    ldapCrud.createUser(user);
    setupRoles(user);

    // Delete all role bindings at the given scope
    String transactionId = TestIndependenceUtil.uniquify("transaction");
    Assert.assertEquals(userClient.removeAllRoleBindingsForScope(transactionId, scope)
            .execute()
            .code(),
            403);
  }
}
