/*
 * Checks how the Operator role behaves when it is bound at the organization, environment and
 * cloud-cluster levels of one scope chain. setup binds OrganizationAdmin and three Operator roles
 * through suClient and builds a client for the organization admin. The data provider gives each
 * operator, the level it was bound at, and its expected Describe results at the three levels. The
 * parameterized tests use that level to rebuild the binding scope and query role bindings,
 * principals and role names there, while the authorize test compares results for six fixed
 * actions. Two more tests check which names appear in the default and dataplane role lists.
 */
package parity.coop;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsTestUtil;

@Test(groups = "classParallelTests")
public class V2CloudOperatorTest extends ParityTestBase {

  /**
   * Fixed for the whole class; only orgAdmin gets an LDAP user in setup, while all four principals
   * get role bindings there.
   */
  private static final KafkaPrincipal orgAdmin = new KafkaPrincipal("User",
      TestIndependenceUtil.uniquify("u-org-admin"));
  private static final KafkaPrincipal orgOp = new KafkaPrincipal("User",
      TestIndependenceUtil.uniquify("u-org-op"));
  private static final KafkaPrincipal envOp = new KafkaPrincipal("User",
      TestIndependenceUtil.uniquify("u-env-op"));
  private static final KafkaPrincipal c_cOp = new KafkaPrincipal("User",
      TestIndependenceUtil.uniquify("u-c_c-op"));

  private V2RbacRestApi orgAdminClient;

  /**
   * Leaf scope organization/environment/cloud-cluster; only the organization element is made
   * distinct, while the environment and cluster names are literals.
   */
  private static final Scope c_cScope = new Scope.Builder()
      .addPath(TestIndependenceUtil.uniquify("organization=aaaa-1111"))
      .addPath("environment=env-abc")
      .addPath("cloud-cluster=lkc-xyz")
      .build();

  /**
   * Both ancestors are taken from c_cScope, so the environment and organization scopes sit on the
   * same chain and share its organization element.
   */
  private static final Scope envScope = c_cScope.ancestorWithBindingScope("environment");
  private static final Scope orgScope = c_cScope.ancestorWithBindingScope("organization");

  // Resource Types
  private static final ResourceType orgRT = new ResourceType("Audit");
  /**
   * One resource type per level, paired in the actions list: Audit at orgScope, Subject at
   * envScope, CloudCluster at c_cScope.
   */
  private static final ResourceType envRT = new ResourceType("Subject");
  private static final ResourceType c_cRT = new ResourceType("CloudCluster");

  // Operations
  private static final Operation describeOp = new Operation("Describe");
  private static final Operation alterOp = new Operation("Alter");

  /**
   * Order matters: three Describe actions at org, env and c_c, then the same three as Alter. The
   * expected result lists in testOrganizationOperatorPermissions follow this order position by
   * position.
   */
  private List<Action> actions = Arrays.asList(
      new Action(orgScope, orgRT, "ignored", describeOp),
      new Action(envScope, envRT, "ignored", describeOp),
      new Action(c_cScope, c_cRT, "ignored", describeOp),
      new Action(orgScope, orgRT, "ignored", alterOp),
      new Action(envScope, envRT, "ignored", alterOp),
      new Action(c_cScope, c_cRT, "ignored", alterOp));

  /**
   * Every binding goes through suClient and is checked with a Java assert on the call's success.
   * The three operators get the same role name, Operator, each at a different scope, which the
   * scoped queries below depend on to find exactly one holder per scope.
   */
  @BeforeClass()
  public void setup() throws IOException {
    // Add the organization admin user
    ldapCrud.createUsers(orgAdmin.getName());

    // Add organization admin role
    assert suClient.addClusterRoleForPrincipal(orgAdmin.toString(), "OrganizationAdmin",
        new MdsScope(orgScope)).execute().isSuccessful();

    // Add organization-level operator role
    assert suClient.addClusterRoleForPrincipal(orgOp.toString(), "Operator",
        new MdsScope(orgScope)).execute().isSuccessful();

    // Add environment-level operator role
    assert suClient.addClusterRoleForPrincipal(envOp.toString(), "Operator",
        new MdsScope(envScope)).execute().isSuccessful();

    // Add cloud-cluster-level operator role
    assert suClient.addClusterRoleForPrincipal(c_cOp.toString(), "Operator",
        new MdsScope(c_cScope)).execute().isSuccessful();

    // Client built with the organization admin's name; it issues the authorize calls on behalf of
    // each operator.
    orgAdminClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
        actualMdsPort, orgAdmin.getName());

  }

  /**
   * Rows run in parallel. Each row holds the principal, the path element name at which its
   * Operator role was bound, then the expected Describe results at org, env and c_c scope.
   */
  @DataProvider(parallel = true)
  public Object[][] operatorPermissions() {
    // Expected Describe results at org, env and c_c scope for each operator
    return new Object[][]{
        // Org Op: Allowed to Describe at Org and c_c, Denied at Env
        {orgOp,
            "organization",
            AuthorizeResult.ALLOWED,
            AuthorizeResult.DENIED,
            AuthorizeResult.ALLOWED},
        // Env Op: Allowed to Describe at c_c only
        {envOp,
            "environment",
            AuthorizeResult.DENIED,
            AuthorizeResult.DENIED,
            AuthorizeResult.ALLOWED},
        // c_c Op: Allowed to Describe at c_c only
        {c_cOp,
            "cloud-cluster",
            AuthorizeResult.DENIED,
            AuthorizeResult.DENIED,
            AuthorizeResult.ALLOWED}};
  }

  /**
   * Sends one authorize request with all six actions, and the response body must equal the
   * expected list exactly and in order; for orgOp that is ALLOWED, DENIED, ALLOWED, DENIED,
   * DENIED, DENIED.
   */
  @Test(dataProvider = "operatorPermissions")
  public void testOrganizationOperatorPermissions(KafkaPrincipal principal,
      String bindingScope,
      AuthorizeResult orgAuth,
      AuthorizeResult envAuth,
      AuthorizeResult c_cAuth) throws IOException {

    // OrganizationAdmin authorizes on behalf of each operator; every Alter is denied
    Assert.assertEquals(
        orgAdminClient.authorize(new AuthorizeRequest(principal.toString(), actions))
            .execute().body(),
        Arrays.asList(orgAuth,
            envAuth,
            c_cAuth,
            AuthorizeResult.DENIED,
            AuthorizeResult.DENIED,
            AuthorizeResult.DENIED));
  }

  @Test(dataProvider = "operatorPermissions")
  public void testManaged(KafkaPrincipal principal,
      String bindingScope,
      AuthorizeResult orgAuth,
      AuthorizeResult envAuth,
      AuthorizeResult c_cAuth) throws IOException {
    // Rebuilds the scope where this row's operator was bound; for example, "environment" yields
    // the organization/environment scope.
    MdsScope mdsScope = new MdsScope(c_cScope.ancestorWithBindingScope(bindingScope));
    // Managed bindings at that scope must include the generic Operator role and none of the
    // level-specific operator role names.
    List<ManagedRoleBinding> bindings = suClient.managedRoleBindingsAtScope(mdsScope).execute()
        .body();

    Assert.assertTrue(bindings.stream()
        .anyMatch(mrb -> mrb.roleBinding.role().equals("Operator")));

    Assert.assertTrue(bindings.stream()
        .noneMatch(mrb -> mrb.roleBinding.role().equals("OrganizationOperator")));

    Assert.assertTrue(bindings.stream()
        .noneMatch(mrb -> mrb.roleBinding.role().equals("EnvironmentOperator")));

    Assert.assertTrue(bindings.stream()
        .noneMatch(mrb -> mrb.roleBinding.role().equals("CloudClusterOperator")));
  }

  @Test
  public void testPublicRoleNames() throws IOException {
    // Default role list, fetched with no namespace argument.
    List<String> roleNames = suClient.getRoleNames().execute().body();

    // Test that we see all public roles.
    Assert.assertTrue(roleNames.contains("OrganizationAdmin"));
    Assert.assertTrue(roleNames.contains("EnvironmentAdmin"));

    // Test that we don't see any data plane roles.
    Assert.assertFalse(roleNames.contains("Operator"));
    Assert.assertFalse(roleNames.contains("OrganizationOperator"));
    Assert.assertFalse(roleNames.contains("EnvironmentOperator"));
    Assert.assertFalse(roleNames.contains("CloudClusterOperator"));
  }

  @Test
  public void testDataPlaneRoleNames() throws IOException {
    // The same checks under the "dataplane" namespace expect the reverse result for the admin
    // names and for Operator.
    List<String> roleNames = suClient.getRoleNames("dataplane").execute().body();

    // Test that we don't see any public roles.
    Assert.assertFalse(roleNames.contains("OrganizationAdmin"));
    Assert.assertFalse(roleNames.contains("EnvironmentAdmin"));

    // Test that we see only `Operator`
    Assert.assertTrue(roleNames.contains("Operator"));
    Assert.assertFalse(roleNames.contains("OrganizationOperator"));
    Assert.assertFalse(roleNames.contains("EnvironmentOperator"));
    Assert.assertFalse(roleNames.contains("CloudClusterOperator"));
  }

  @Test(dataProvider = "operatorPermissions")
  public void testPrincipalsWithRole(KafkaPrincipal principal,
      String bindingScope,
      AuthorizeResult orgAuth,
      AuthorizeResult envAuth,
      AuthorizeResult c_cAuth) throws IOException {
    // Equality with a one-element list requires this row's principal to be the only holder of
    // Operator at exactly that scope. At the organization scope, the environment and cloud-cluster
    // operators, which are bound lower in the chain, must not appear.
    MdsScope mdsScope = new MdsScope(c_cScope.ancestorWithBindingScope(bindingScope));
    List<String> principals = suClient.getPrincipalsWithRole("Operator", mdsScope).execute()
        .body();

    Assert.assertEquals(principals, Collections.singletonList(principal.toString()));
  }

  @Test(dataProvider = "operatorPermissions")
  public void testGetScopedRoleNames(KafkaPrincipal principal,
      String bindingScope,
      AuthorizeResult orgAuth,
      AuthorizeResult envAuth,
      AuthorizeResult c_cAuth) throws IOException {
    // The principal's role names at its own binding scope must be exactly Operator, with no other
    // role listed.
    MdsScope mdsScope = new MdsScope(c_cScope.ancestorWithBindingScope(bindingScope));
    List<String> roleNames = suClient.getRoleNamesForPrincipal(
        principal.toString(), mdsScope).execute().body();

    Assert.assertEquals(roleNames, Collections.singletonList("Operator"));
  }

}
