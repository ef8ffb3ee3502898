/*
 * Exercises the role-binding and authorize endpoints of a V2 RBAC REST API through Retrofit
 * clients that act as an organization admin, a second organization's admin and an environment
 * admin. setup grants those three users their roles through the inherited suClient. Each test then
 * makes a fresh principal string, binds roles at organization, environment, cloud-cluster or
 * Kafka-cluster scopes through orgAdminClient, and reads them back one scope at a time as sets.
 * The role-with-resource tests bind DeveloperRead on literal Topic patterns at
 * KAFKA_CLUSTER_SCOPE_A1 and confirm the effect through the authorize endpoint as ALLOWED or
 * DENIED. U_ORG_ADMIN's bindings are shared by testRemoveForbiddenRole and testRemoveSelfRoles, so
 * the latter removes what it adds.
 */
package parity.coop;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.ResourceType;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Call;
import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/**
 * Extends ParityTestBase, which supplies ldapCrud, suClient and actualMdsPort; none of these are
 * declared in this class.
 */
@Test
public class V2CloudPrincipalsTest extends ParityTestBase {
  /**
   * The admin user names go through uniquify; the same values are used both to create the users
   * and to build the principal strings that setup binds roles to.
   */
  private final String U_ORG_ADMIN = uniquify("u-orgadm");
  private final String U_ORG_2_ADMIN = uniquify("u-org-2-adm");
  private final String U_ENV_ADMIN = uniquify("EnvAdminUser");
  /**
   * Not passed through uniquify here; uniqueDeveloperStr applies uniquify to it on each call.
   */
  private final String U_DEVELOPER_PREFIX = "Developer";

  /**
   * Both organization ids go through uniquify, and ORG_SCOPE and ORG_2_SCOPE are built from them;
   * having two organizations lets testRemoveForbiddenRole try to act across them.
   */
  private final String ORG_ID = uniquify("ddf5d3f5-89f2-4c6c-8d53-f881794d532f");
  private final String ORG_2_ID = uniquify("ddf5d3f5-89f2-4c6c-8d53-f88179422222");

  private final Scope ORG_SCOPE = new Scope.Builder("organization=" + ORG_ID).build();
  private final Scope ORG_2_SCOPE = new Scope.Builder("organization=" + ORG_2_ID).build();

  /**
   * Environment ids are fixed strings; the environment scopes below are derived from ORG_SCOPE
   * through childScope.
   */
  private final String ENV_ID_A = "env-aaaaa";
  private final String ENV_ID_B = "env-bbbbb";

  /**
   * Two environments under ORG_SCOPE let remove-all tests show that clearing one environment
   * leaves bindings in the other, as in the EnvA_test2 and EnvB_test1 rows.
   */
  private final Scope ENV_SCOPE_A = childScope(ORG_SCOPE, "environment=" + ENV_ID_A);
  private final Scope ENV_SCOPE_B = childScope(ORG_SCOPE, "environment=" + ENV_ID_B);

  /**
   * Cloud-cluster A1 is built on environment A and B2 on environment B; setupTwoRoleUser and
   * checkRoles compare against exactly these two.
   */
  private final Scope CLOUD_CLUSTER_SCOPE_A1 =
      childScope(ENV_SCOPE_A, "cloud-cluster=lkc-aaaaa11111");
  private final Scope CLOUD_CLUSTER_SCOPE_B2 =
      childScope(ENV_SCOPE_B, "cloud-cluster=lkc-bbbbb22222");

  /**
   * Kafka-cluster scopes for the same cluster ids, built on the cloud-cluster scopes with
   * childKafkaScope; DeveloperRead topic bindings and authorize actions use these, while the
   * cloud-level roles are bound at the cloud-cluster scopes.
   */
  private final Scope KAFKA_CLUSTER_SCOPE_A1 =
      childKafkaScope(CLOUD_CLUSTER_SCOPE_A1, "lkc-aaaaa11111");
  private final Scope KAFKA_CLUSTER_SCOPE_B2 =
      childKafkaScope(CLOUD_CLUSTER_SCOPE_B2, "lkc-bbbbb22222");

  /**
   * Immutable empty set; assertEquals compares it with the HashSet from roleNamesForUser by Set
   * equality, so an empty response list matches it.
   */
  private static final Set<String> NO_ROLES = Collections.emptySet();

  /**
   * Shared by topicReadsResources and checkAuthorization, so bindings and authorization checks
   * name the same resource type.
   */
  private static final ResourceType TOPIC_RESOURCE_TYPE = new ResourceType("Topic");

  /**
   * Every authorize action in checkAuthorization asks for this single operation.
   */
  private static final Operation READ_OPERATION = new Operation("Read");

  /**
   * Clients acting as the three admin users, built in setup; orgAdminClient carries the grants,
   * removals and reads in the tests except where another client is named.
   */
  private V2RbacRestApi orgAdminClient;
  private V2RbacRestApi org2AdminClient;

  /**
   * Its binding is only at ENV_SCOPE_A, so requests at organization scope from this client are
   * expected to be refused.
   */
  private V2RbacRestApi envAdminClient;

  /**
   * Runs once before the tests. Each grant is asserted successful, so a failed grant fails the
   * class setup instead of letting tests run with an admin missing.
   */
  @BeforeClass
  public void setup() throws IOException {
    // The three users are created first; the clients and grants below refer to these same names.
    ldapCrud.createUsers(U_ORG_ADMIN, U_ORG_2_ADMIN, U_ENV_ADMIN);

    // Cluster-level roles
    orgAdminClient =
        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ORG_ADMIN);
    org2AdminClient =
        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ORG_2_ADMIN);
    envAdminClient =
        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, U_ENV_ADMIN);

    // orgAdminClient's grants and removals in the tests depend on this OrganizationAdmin binding
    // on ORG_SCOPE.
    Call<Void> orgAdminCall =
        suClient.addClusterRoleForPrincipal(
            RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
            "OrganizationAdmin",
            new MdsScope(ORG_SCOPE));
    assertTrue(orgAdminCall.execute().isSuccessful());

    // EnvironmentAdmin only at ENV_SCOPE_A; testRemoveForbiddenRole and
    // testNegative_RemoveAllRolesEnvAdminAtOrg expect this client to be refused at organization
    // scope.
    Call<Void> envAdminCall =
        suClient.addClusterRoleForPrincipal(
            RoleCrudUtil.kafkaPrincipalString(U_ENV_ADMIN),
            "EnvironmentAdmin",
            new MdsScope(ENV_SCOPE_A));
    assertTrue(envAdminCall.execute().isSuccessful());

    // The second admin belongs to a different organization; testRemoveForbiddenRole checks that
    // neither orgAdminClient nor envAdminClient can remove this binding and that it is still there
    // afterwards.
    Call<Void> org2AdminCall =
        suClient.addClusterRoleForPrincipal(
            RoleCrudUtil.kafkaPrincipalString(U_ORG_2_ADMIN),
            "OrganizationAdmin",
            new MdsScope(ORG_2_SCOPE));
    assertTrue(org2AdminCall.execute().isSuccessful());
  }

  /**
   * Reads role names for one principal at one exact scope through orgAdminClient and asserts a
   * successful response; the list is copied into a HashSet so comparisons ignore order and
   * repeated names.
   */
  private Set<String> roleNamesForUser(String principalString, Scope scope) throws Exception {
    Response<List<String>> response =
        orgAdminClient.getRoleNamesForPrincipal(principalString, new MdsScope(scope)).execute();
    assertTrue(response.isSuccessful());
    return new HashSet<>(response.body());
  }

  /**
   * Checks only the A branch, with one request per scope: ORG_SCOPE, ENV_SCOPE_A and
   * CLOUD_CLUSTER_SCOPE_A1. Bindings on the B branch are not queried here.
   */
  private void checkEnvARoles(
      String principalString,
      Set<String> expectedOrgRoles,
      Set<String> expectedEnvRoles,
      Set<String> expectedCloudClusterRoles)
      throws Exception {
    assertEquals(roleNamesForUser(principalString, ORG_SCOPE), expectedOrgRoles);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_A), expectedEnvRoles);
    assertEquals(roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_A1), expectedCloudClusterRoles);
  }

  /**
   * Like checkEnvARoles but also queries ENV_SCOPE_B and CLOUD_CLUSTER_SCOPE_B2, so remove-all
   * tests can show which branch kept its bindings. Each argument is the exact set at that one
   * scope: a role bound at a parent scope is not expected to appear at a child.
   */
  private void checkRoles(
      String principalString,
      Set<String> expectedOrgRoles,
      Set<String> expectedEnvARoles,
      Set<String> expectedCloudClusterA1Roles,
      Set<String> expectedEnvBRoles,
      Set<String> expectedCloudClusterB2Roles)
      throws Exception {
    assertEquals(roleNamesForUser(principalString, ORG_SCOPE), expectedOrgRoles);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_A), expectedEnvARoles);
    assertEquals(
        roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_A1), expectedCloudClusterA1Roles);
    assertEquals(roleNamesForUser(principalString, ENV_SCOPE_B), expectedEnvBRoles);
    assertEquals(
        roleNamesForUser(principalString, CLOUD_CLUSTER_SCOPE_B2), expectedCloudClusterB2Roles);
  }

  /**
   * Default form binds on the A branch, which is the state checkForTwoExpectedRoles expects.
   */
  private void setupTwoRoleUser(String principalString) throws Exception {
    setupTwoRoleUser(principalString, ENV_SCOPE_A, CLOUD_CLUSTER_SCOPE_A1);
  }

  /**
   * Grants CloudClusterAdmin at cloudClusterScope and then EnvironmentAdmin at envScope through
   * orgAdminClient, then checks all five scopes. Example: with ENV_SCOPE_A and
   * CLOUD_CLUSTER_SCOPE_B2, env A expects {EnvironmentAdmin}, A1 and env B expect nothing, and B2
   * expects {CloudClusterAdmin}. The organization level expects no roles, so callers must pass a
   * principal with no organization binding.
   */
  private void setupTwoRoleUser(String principalString, Scope envScope, Scope cloudClusterScope)
      throws Exception {
    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "CloudClusterAdmin", new MdsScope(cloudClusterScope))
            .execute();
    assertTrue(response.isSuccessful());
    Response<Void> response1 =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "EnvironmentAdmin", new MdsScope(envScope))
            .execute();
    assertTrue(response1.isSuccessful());
    // Each ternary picks a singleton only when the matching scope was passed in; a scope other
    // than these four would make every level expect nothing.
    checkRoles(
        principalString,
        NO_ROLES,
        envScope.equals(ENV_SCOPE_A) ? Collections.singleton("EnvironmentAdmin") : NO_ROLES,
        cloudClusterScope.equals(CLOUD_CLUSTER_SCOPE_A1)
            ? Collections.singleton("CloudClusterAdmin")
            : NO_ROLES,
        envScope.equals(ENV_SCOPE_B) ? Collections.singleton("EnvironmentAdmin") : NO_ROLES,
        cloudClusterScope.equals(CLOUD_CLUSTER_SCOPE_B2)
            ? Collections.singleton("CloudClusterAdmin")
            : NO_ROLES);
  }

  /**
   * Expected state right after the default setupTwoRoleUser; the negative tests call it after a
   * rejected or no-op request to show both bindings are untouched.
   */
  private void checkForTwoExpectedRoles(String principalString) throws Exception {
    checkEnvARoles(
        principalString,
        NO_ROLES,
        Collections.singleton("EnvironmentAdmin"),
        Collections.singleton("CloudClusterAdmin"));
  }

  /**
   * A principal that was never bound gets successful, empty answers at every A-branch scope rather
   * than an error.
   */
  @Test
  public void testNoRoles() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testNoRoles"));
    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES);
  }

  /**
   * The empty check first shows the fresh principal starts with nothing, so the later singleton
   * can only come from this grant.
   */
  @Test
  public void testAddFirstRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testAddFirstRole"));

    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES);
    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "EnvironmentAdmin", new MdsScope(ENV_SCOPE_A))
            .execute();
    assertTrue(response.isSuccessful());
    checkEnvARoles(
        principalString, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES);
  }

  /**
   * Adds EnvironmentAdmin, checks it alone, then adds CloudClusterAdmin at A1; the environment
   * binding must still be reported after the cluster one is added.
   */
  @Test
  public void testAddSecondRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testAddSecondRole"));

    checkEnvARoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES);
    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "EnvironmentAdmin", new MdsScope(ENV_SCOPE_A))
            .execute();
    assertTrue(response.isSuccessful());

    checkEnvARoles(
        principalString, NO_ROLES, Collections.singleton("EnvironmentAdmin"), NO_ROLES);

    Response<Void> response1 =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "CloudClusterAdmin", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
            .execute();
    assertTrue(response1.isSuccessful());
    checkForTwoExpectedRoles(principalString);
  }

  /**
   * Re-adding CloudClusterAdmin at A1 must still return success, and the reported roles stay the
   * same two.
   */
  @Test
  public void testAddDuplicateRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testAddDuplicateRole"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "CloudClusterAdmin", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
            .execute();
    assertTrue(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * CloudClusterAdmin bound at an environment scope must be rejected, and the principal's existing
   * two bindings must survive the failed request.
   */
  @Test
  public void testAddRoleAtTooHighScope() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testAddRoleAtTooHighScope"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "CloudClusterAdmin", new MdsScope(ENV_SCOPE_A))
            .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * OrganizationAdmin bound at an environment scope must be rejected in the same way, leaving the
   * two bindings untouched.
   */
  @Test
  public void testAddRoleAtTooLowScope() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testAddRoleAtTooLowScope"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "OrganizationAdmin", new MdsScope(ENV_SCOPE_A))
            .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * An unknown role name at a valid scope must fail, and the existing bindings must be unchanged.
   */
  @Test
  public void testAddNonexistentRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testAddNonexistentRole"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "NoSuchRole", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
            .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * Removing a role the principal does not hold, here OrganizationAdmin at ORG_SCOPE, must succeed
   * and change nothing; compare testRemoveNonexistentRole, where an unknown role name fails.
   */
  @Test
  public void testRemoveUnboundRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveUnboundRole"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .removeRoleForPrincipal(
                principalString, "OrganizationAdmin", new MdsScope(ORG_SCOPE))
            .execute();
    assertTrue(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * Removal naming a role that does not exist must fail, unlike removing an existing role that is
   * simply not bound.
   */
  @Test
  public void testRemoveNonexistentRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveNonexistentRole"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .removeRoleForPrincipal(
                principalString, "NoSuchRole", new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
            .execute();
    assertFalse(response.isSuccessful());

    checkForTwoExpectedRoles(principalString);
  }

  /**
   * Works on the shared admin users rather than a fresh principal, so it relies on U_ORG_ADMIN
   * holding only OrganizationAdmin on the A branch when it runs.
   */
  @Test
  public void testRemoveForbiddenRole() throws Exception {
    // Env admin cannot remove OrgAdmin
    {
      // Expects 403: envAdminClient's binding is at ENV_SCOPE_A, and the target binding is at the
      // organization scope above it.
      Response<Void> response =
              envAdminClient
                      .removeRoleForPrincipal(
                              RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin", new MdsScope(ORG_SCOPE))
                      .execute();
      assertEquals(response.code(), 403);
    }
    // Removing OrganizationAdmin at an environment scope is rejected as a bad request
    {
      // The error body is put in the assertion message so that an unexpected status shows the
      // server's reason.
      Response<Void> response =
              envAdminClient
                      .removeRoleForPrincipal(
                              RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin", new MdsScope(ENV_SCOPE_A))
                      .execute();
      assertEquals(response.code(), 400, "" + response.errorBody());
    }

    // After both refused requests U_ORG_ADMIN must still hold only OrganizationAdmin; the empty
    // env and cluster sets also depend on testRemoveSelfRoles removing the roles it adds to this
    // user.
    checkEnvARoles(
            RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
            Collections.singleton("OrganizationAdmin"),
            NO_ROLES,
            NO_ROLES);

    // no one except an Org Admin within the correct org can delete bindings for another Org Admin
    for (V2RbacRestApi client : new V2RbacRestApi[] {orgAdminClient, envAdminClient}) {

      // Each client tries to remove the other organization's admin binding; orgAdminClient is
      // refused too, since its OrganizationAdmin is on ORG_SCOPE, not ORG_2_SCOPE.
      Response<Void> response =
          client
              .removeRoleForPrincipal(
                  RoleCrudUtil.kafkaPrincipalString(U_ORG_2_ADMIN),
                  "OrganizationAdmin",
                  new MdsScope(ORG_2_SCOPE))
              .execute();
      assertEquals(response.code(), 403);
      // Rechecked on every loop pass so that a failed attempt by either client is shown not to
      // have touched U_ORG_ADMIN.
      checkEnvARoles(
          RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
          Collections.singleton("OrganizationAdmin"),
          NO_ROLES,
          NO_ROLES);
      // Read through org2AdminClient, acting inside its own organization, to confirm the target
      // binding survived each attempt.
      Response<List<String>> result =
          org2AdminClient
              .getRoleNamesForPrincipal(
                  RoleCrudUtil.kafkaPrincipalString(U_ORG_2_ADMIN), new MdsScope(ORG_2_SCOPE))
              .execute();
      assertTrue(result.isSuccessful());
      assertEquals(result.body(), Collections.singleton("OrganizationAdmin"));
    }
  }

  /**
   * Adds EnvironmentAdmin and CloudClusterAdmin to U_ORG_ADMIN itself, shows that its own
   * OrganizationAdmin cannot be removed, then removes the two added roles one at a time.
   */
  @Test
  public void testRemoveSelfRoles() throws Exception {
    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
                "EnvironmentAdmin",
                new MdsScope(ENV_SCOPE_A))
            .execute();
    assertTrue(response.isSuccessful());

    checkEnvARoles(
        RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
        Collections.singleton("OrganizationAdmin"),
        Collections.singleton("EnvironmentAdmin"),
        NO_ROLES);
    response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
                "CloudClusterAdmin",
                new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
            .execute();
    assertTrue(response.isSuccessful());

    checkRoles(
        RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
        Collections.singleton("OrganizationAdmin"),
        Collections.singleton("EnvironmentAdmin"),
        Collections.singleton("CloudClusterAdmin"),
        NO_ROLES,
        NO_ROLES);

    // An org admin removing its own OrganizationAdmin gets 400, and so does remove-all at the
    // organization scope, which would include that binding.
    response =
        orgAdminClient
            .removeRoleForPrincipal(
                RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
                "OrganizationAdmin",
                new MdsScope(ORG_SCOPE))
            .execute();
    assertEquals(response.code(), 400, "" + response.errorBody());

    response =
        orgAdminClient
            .removeAllRolesForPrincipal(RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), new MdsScope(ORG_SCOPE))
            .execute();
    assertEquals(response.code(), 400, "" + response.errorBody());

    // All three bindings must still be present after both refusals, proving neither request
    // removed anything partially.
    checkEnvARoles(
        RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
        Collections.singleton("OrganizationAdmin"),
        Collections.singleton("EnvironmentAdmin"),
        Collections.singleton("CloudClusterAdmin"));

    // Lower-scope roles on self can be removed; once both are gone U_ORG_ADMIN is back to only
    // OrganizationAdmin, the state testRemoveForbiddenRole asserts.
    response =
        orgAdminClient
            .removeRoleForPrincipal(
                RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
                "EnvironmentAdmin",
                new MdsScope(ENV_SCOPE_A))
            .execute();
    assertTrue(response.isSuccessful());

    checkEnvARoles(
        RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
        Collections.singleton("OrganizationAdmin"),
        NO_ROLES,
        Collections.singleton("CloudClusterAdmin"));

    // Removing the cluster binding after the environment one shows each is removed on its own and
    // the organization binding is unaffected.
    response =
        orgAdminClient
            .removeRoleForPrincipal(
                RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
                "CloudClusterAdmin",
                new MdsScope(CLOUD_CLUSTER_SCOPE_A1))
            .execute();
    assertTrue(response.isSuccessful());

    checkEnvARoles(
        RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN),
        Collections.singleton("OrganizationAdmin"),
        NO_ROLES,
        NO_ROLES);
  }

  /**
   * A different principal holding OrganizationAdmin in the same organization can be removed by
   * orgAdminClient, unlike the admin's own binding in testRemoveSelfRoles.
   */
  @Test
  public void testRemoveOtherOrgAdminRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveOtherOrgAdminRole"));
    Response<Void> response =
        orgAdminClient
            .addClusterRoleForPrincipal(
                principalString, "OrganizationAdmin", new MdsScope(ORG_SCOPE))
            .execute();
    assertTrue(response.isSuccessful());

    checkRoles(
        principalString,
        Collections.singleton("OrganizationAdmin"),
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES);

    response =
        orgAdminClient
            .removeRoleForPrincipal(
                principalString, "OrganizationAdmin", new MdsScope(ORG_SCOPE))
            .execute();
    assertTrue(response.isSuccessful());

    checkRoles(principalString, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES, NO_ROLES);
  }

  /**
   * Removing EnvironmentAdmin at env A leaves CloudClusterAdmin at A1 in place, so a single-role
   * removal does not reach child scopes.
   */
  @Test
  public void testRemoveRole() throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveRole"));

    setupTwoRoleUser(principalString);

    Response<Void> response =
        orgAdminClient
            .removeRoleForPrincipal(
                principalString, "EnvironmentAdmin", new MdsScope(ENV_SCOPE_A))
            .execute();
    assertTrue(response.isSuccessful());

    checkEnvARoles(
        principalString, NO_ROLES, NO_ROLES, Collections.singleton("CloudClusterAdmin"));
  }

  /**
   * Each row holds a test name, the scope for remove-all, the scope for CloudClusterAdmin
   * (EnvironmentAdmin is always at ENV_SCOPE_A), then the expected sets at org, env A, A1, env B
   * and B2 in checkRoles order. Remove-all clears the given scope and those below it: in
   * EnvA_test2 the cluster role sits on B2, so deleting at env A leaves only {CloudClusterAdmin}
   * at B2; in EnvB_test1 both A-branch roles remain.
   */
  @DataProvider
  public Object[][] removeAll() {
    return new Object[][] {
      // Org delete
      {
        "Org_test1",
        ORG_SCOPE,
        CLOUD_CLUSTER_SCOPE_A1,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES
      },
      {
        "Org_test2",
        ORG_SCOPE,
        CLOUD_CLUSTER_SCOPE_B2,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES
      },
      // Env delete
      {
        "EnvA_test1",
        ENV_SCOPE_A,
        CLOUD_CLUSTER_SCOPE_A1,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES
      },
      {
        "EnvA_test2",
        ENV_SCOPE_A,
        CLOUD_CLUSTER_SCOPE_B2,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        Collections.singleton("CloudClusterAdmin")
      },
      {
        "EnvB_test1",
        ENV_SCOPE_B,
        CLOUD_CLUSTER_SCOPE_A1,
        NO_ROLES,
        Collections.singleton("EnvironmentAdmin"),
        Collections.singleton("CloudClusterAdmin"),
        NO_ROLES,
        NO_ROLES
      },
      {
        "EnvB_test2",
        ENV_SCOPE_B,
        CLOUD_CLUSTER_SCOPE_B2,
        NO_ROLES,
        Collections.singleton("EnvironmentAdmin"),
        NO_ROLES,
        NO_ROLES,
        NO_ROLES
      },
      // CloudCluster delete
      {
        "CloudClusterA1_test1",
        CLOUD_CLUSTER_SCOPE_A1,
        CLOUD_CLUSTER_SCOPE_A1,
        NO_ROLES,
        Collections.singleton("EnvironmentAdmin"),
        NO_ROLES,
        NO_ROLES,
        NO_ROLES
      },
      {
        "CloudClusterA1_test2",
        CLOUD_CLUSTER_SCOPE_A1,
        CLOUD_CLUSTER_SCOPE_B2,
        NO_ROLES,
        Collections.singleton("EnvironmentAdmin"),
        NO_ROLES,
        NO_ROLES,
        Collections.singleton("CloudClusterAdmin")
      }
    };
  }

  /**
   * Each row gets its own principal and bindings; a remove-all at any scope must succeed, even
   * where it matches nothing, as in EnvB_test2 for the cluster role on B2's sibling branch.
   */
  @Test(dataProvider = "removeAll")
  public void testRemoveAllRoles(
      String testName,
      Scope scopeToDeleteAt,
      Scope clusterAdminScope,
      Set<String> expectedOrgRoles,
      Set<String> expectedEnvARoles,
      Set<String> expectedCloudClusterA1Roles,
      Set<String> expectedEnvBRoles,
      Set<String> expectedCloudClusterB2Roles)
      throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveAllRoles"));

    // The environment role is fixed to ENV_SCOPE_A; only the cluster role's placement varies by
    // row.
    setupTwoRoleUser(principalString, ENV_SCOPE_A, clusterAdminScope);

    Response<Void> response =
        orgAdminClient.removeAllRolesForPrincipal(principalString, new MdsScope(scopeToDeleteAt)).execute();
    assertTrue(response.isSuccessful());
    checkRoles(
        principalString,
        expectedOrgRoles,
        expectedEnvARoles,
        expectedCloudClusterA1Roles,
        expectedEnvBRoles,
        expectedCloudClusterB2Roles);
  }

  /** Remove-all cases with topic role resources bound at Kafka cluster scope. */
  @DataProvider
  public Object[][] removeResource() {
    return new Object[][] {
      {
        "Org_test1",
        ORG_SCOPE,
        CLOUD_CLUSTER_SCOPE_A1,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES
      },
      {
        "lcc-test",
        CLOUD_CLUSTER_SCOPE_A1,
        CLOUD_CLUSTER_SCOPE_A1,
        NO_ROLES,
        Collections.singleton("EnvironmentAdmin"),
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        NO_ROLES,
        Collections.singleton("cluster-b1-topic")
      }
    };
  }

  /**
   * expectedTopicARoles sits between the A1 and env B sets in the parameter list and goes to
   * checkResourceRoles, not checkRoles.
   */
  @Test(dataProvider = "removeResource")
  public void testRemoveAllResourceRoles(
      String testName,
      Scope scopeToDeleteAt,
      Scope clusterAdminScope,
      Set<String> expectedOrgRoles,
      Set<String> expectedEnvARoles,
      Set<String> expectedCloudClusterA1Roles,
      Set<String> expectedTopicARoles,
      Set<String> expectedEnvBRoles,
      Set<String> expectedCloudClusterB2Roles,
      Set<String> expectedTopicBRoles)
      throws Exception {
    String principalString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveAllResourceRoles"));

    setupTwoRoleUser(principalString, ENV_SCOPE_A, clusterAdminScope);
    // The scoped addTopicReads overload puts one topic on each Kafka-cluster scope, so remove-all
    // can be shown to reach resource bindings under a cloud cluster.
    addTopicReads(principalString, KAFKA_CLUSTER_SCOPE_A1, "cluster-a1-topic");
    addTopicReads(principalString, KAFKA_CLUSTER_SCOPE_B2, "cluster-b1-topic");

    Response<Void> response =
        orgAdminClient.removeAllRolesForPrincipal(principalString, new MdsScope(scopeToDeleteAt)).execute();
    assertTrue(response.isSuccessful());
    checkRoles(
        principalString,
        expectedOrgRoles,
        expectedEnvARoles,
        expectedCloudClusterA1Roles,
        expectedEnvBRoles,
        expectedCloudClusterB2Roles);
    checkResourceRoles(principalString, KAFKA_CLUSTER_SCOPE_A1, expectedTopicARoles);
    checkResourceRoles(principalString, KAFKA_CLUSTER_SCOPE_B2, expectedTopicBRoles);
  }

  /**
   * Lists DeveloperRead resource patterns for a principal at one scope and compares them as a
   * list, in order, with literal Topic patterns built from the expected names; each row supplies
   * at most one name, so order does not come into play. On failure the error body text becomes the
   * assertion message.
   */
  private void checkResourceRoles(String targetPrincipal, Scope targetScope, Set<String> expectedResourcePatterns) throws IOException{
    Response<List<ResourcePattern>> response =  orgAdminClient.getRoleResourcesForPrincipal(targetPrincipal, "DeveloperRead", new MdsScope(targetScope)).execute();
    assertTrue(response.isSuccessful(), response.errorBody() == null ? "" : response.errorBody().string());
    assertEquals(response.body(), expectedResourcePatterns.stream().map( x -> new ResourcePattern("Topic",x,PatternType.LITERAL)).collect(Collectors.toList()));
  }

  /**
   * orgAdminClient's remove-all at ENV_SCOPE_A clears both the environment binding and the A1
   * cluster binding below it.
   */
  @Test
  public void testPositive_RemoveAllRolesEnvAdminAtEnv() throws Exception {
    String targetString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveAllRolesEnvAdminAtEnvTarget"));

    setupTwoRoleUser(targetString);

    Response<Void> response =
        orgAdminClient.removeAllRolesForPrincipal(targetString, new MdsScope(ENV_SCOPE_A)).execute();
    assertTrue(response.isSuccessful());
    checkEnvARoles(targetString, NO_ROLES, NO_ROLES, NO_ROLES);
  }

  /**
   * Same setup, but envAdminClient asks for remove-all at ORG_SCOPE, above its own binding, and
   * must be refused.
   */
  @Test
  public void testNegative_RemoveAllRolesEnvAdminAtOrg() throws Exception {
    String targetString =
        RoleCrudUtil.kafkaPrincipalString(uniquify("u-testRemoveAllRolesEnvAdminAtOrgTarget"));
    setupTwoRoleUser(targetString);

    Response<Void> response =
        envAdminClient.removeAllRolesForPrincipal(targetString, new MdsScope(ORG_SCOPE)).execute();
    assertFalse(response.isSuccessful());
  }

  /**
   * KafkaPrincipal prints as type, colon, name, so the result has the form User:<name>, with the
   * name derived from U_DEVELOPER_PREFIX through uniquify.
   */
  private String uniqueDeveloperStr() {
    return new KafkaPrincipal("User", uniquify(U_DEVELOPER_PREFIX)).toString();
  }

  /**
   * Fixes the scope to KAFKA_CLUSTER_SCOPE_A1, the same scope checkAuthorization asks about, so
   * unscoped add and remove calls and the checks line up.
   */
  private ResourcesRequest topicReadsResources(String... topicNames) {
    return topicReadsResources(KAFKA_CLUSTER_SCOPE_A1, topicNames);
  }

  /**
   * One request carries every topic as a literal pattern under one scope, so a call with several
   * names is a single batch request; with no names the resource list is empty.
   */
  private ResourcesRequest topicReadsResources(Scope scope, String... topicNames) {
    return new ResourcesRequest(
        new MdsScope(scope),
        Arrays.stream(topicNames)
            .map(n -> new ResourcePattern(TOPIC_RESOURCE_TYPE, n, PatternType.LITERAL))
            .collect(Collectors.toList()));
  }

  /**
   * Scoped overload used when topics must go on a Kafka cluster other than A1; asserts the add
   * succeeded.
   */
  private void addTopicReads(String principalStr, Scope scope, String... topicNames)
      throws IOException {
    Response<Void> add =
        orgAdminClient
            .addRoleResourcesForPrincipal(
                principalStr, "DeveloperRead", topicReadsResources(scope, topicNames))
            .execute();
    assertTrue(add.isSuccessful());
  }

  /**
   * With only strings after the principal, Java picks this overload rather than the Scope one,
   * binding at KAFKA_CLUSTER_SCOPE_A1.
   */
  private void addTopicReads(String principalStr, String... topicNames) throws IOException {
    Response<Void> add =
        orgAdminClient
            .addRoleResourcesForPrincipal(
                principalStr, "DeveloperRead", topicReadsResources(topicNames))
            .execute();
    assertTrue(add.isSuccessful());
  }

  /**
   * Asserts success, so removing a binding that was never added or was already removed must also
   * succeed, as the never-set and twice tests rely on.
   */
  private void removeTopicReads(String principalStr, String... topicNames) throws IOException {
    Response<Void> remove =
        orgAdminClient
            .removeRoleResourcesForPrincipal(
                principalStr, "DeveloperRead", topicReadsResources(topicNames))
            .execute();
    assertTrue(remove.isSuccessful());
  }

  /**
   * Sends one authorize request with one Read action per topic at KAFKA_CLUSTER_SCOPE_A1 and
   * asserts every returned result equals expected, listing all results in the message. E.g. after
   * adding only clicks, asking ALLOWED for clicks and billing fails because billing comes back
   * DENIED, so tests check granted and ungranted names in separate calls.
   */
  private void checkAuthorization(String principalStr, AuthorizeResult expected, String... topicNames)
      throws IOException {
    Response<List<AuthorizeResult>> authorize =
        orgAdminClient
            .authorize(
                new AuthorizeRequest(
                    principalStr,
                    Arrays.stream(topicNames)
                        .map(
                            n ->
                                new Action(
                                    KAFKA_CLUSTER_SCOPE_A1,
                                    TOPIC_RESOURCE_TYPE,
                                    n,
                                    READ_OPERATION))
                        .collect(Collectors.toList())))
            .execute();
    assertTrue(
        authorize.body().stream().allMatch(r -> r.equals(expected)),
        "Expected "
            + expected
            + " but found: "
            + authorize.body().stream().map(Objects::toString).collect(Collectors.joining(", ")));
  }

  /**
   * The DENIED check first shows the fresh developer has no access, so the later ALLOWED comes
   * from the single add.
   */
  @Test
  public void test_AddRoleWithResource() throws Exception {
    String developer = uniqueDeveloperStr();
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
  }

  /**
   * All three topics are added in one request and checked together.
   */
  @Test
  public void test_AddRoleWithMultipleResourcesBatch() throws Exception {
    String developer = uniqueDeveloperStr();
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
    addTopicReads(developer, "clicks", "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
  }

  /**
   * Each add grants only its own topic; after every step the granted names are checked ALLOWED and
   * the rest DENIED.
   */
  @Test
  public void test_AddRoleWithMultipleResourcesIndividually() throws Exception {
    String developer = uniqueDeveloperStr();
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "billing", "payroll");
    addTopicReads(developer, "billing");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing");
    checkAuthorization(developer, AuthorizeResult.DENIED, "payroll");
    addTopicReads(developer, "payroll");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
  }

  /**
   * A second identical add must succeed and leave access unchanged.
   */
  @Test
  public void test_AddRoleWithSameResourceTwice() throws Exception {
    String developer = uniqueDeveloperStr();
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
  }

  /**
   * billing is in both adds; the overlap must not fail the second request or affect the other
   * names.
   */
  @Test
  public void test_AddRoleWithSameResourcesOverlapping() throws Exception {
    String developer = uniqueDeveloperStr();
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
    addTopicReads(developer, "clicks", "billing");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing");
    addTopicReads(developer, "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
  }

  /**
   * Each row pairs a Kafka-level role with a topic resource at organization, environment or
   * cloud-cluster scope. The add, delete and set tests that use it all expect failure, while the
   * same role with topics at KAFKA_CLUSTER_SCOPE_A1 succeeds in addTopicReads.
   */
  @DataProvider
  public Object[][] invalidRoleBindings() {
    return new Object[][] {
      {"kafka role org scope with topic resource", "u-kafka", "ResourceOwner", ORG_SCOPE, "topic1"},
      {"kafka role org scope with topic resource", "u-kafka", "ResourceOwner", ENV_SCOPE_A, "topic1"},
      {"kafka role org scope with topic resource", "u-kafka", "ResourceOwner", CLOUD_CLUSTER_SCOPE_A1, "topic1"},
      {"kafka role org scope with topic resource", "u-kafka", "DeveloperRead", ORG_SCOPE, "topic1"},
      {"kafka role org scope with topic resource", "u-kafka", "DeveloperRead", ENV_SCOPE_A, "topic1"},
      {"kafka role org scope with topic resource", "u-kafka", "DeveloperRead", CLOUD_CLUSTER_SCOPE_A1, "topic1"}
    };
  }

  /**
   * Adding the topic binding at the row's scope must not succeed.
   */
  @Test(dataProvider = "invalidRoleBindings")
  public void test_AddInvalidCloudRoleBinding(String reason, String principalStr, String role, Scope bindingScope, String topicName) throws Exception {
    ResourcesRequest request = new ResourcesRequest(new MdsScope(bindingScope), Arrays.asList(new ResourcePattern(TOPIC_RESOURCE_TYPE, topicName, PatternType.LITERAL)));
    Response<Void> add =
            orgAdminClient
                    .addRoleResourcesForPrincipal(
                            principalStr, role, request)
                    .execute();
    assertFalse(add.isSuccessful());
  }

  /**
   * Removing at the row's scope must also fail, unlike removeTopicReads at the Kafka-cluster
   * scope, which succeeds even when nothing is bound.
   */
  @Test(dataProvider = "invalidRoleBindings")
  public void test_DeleteInvalidCloudRoleBinding(String reason, String principalStr, String role, Scope bindingScope, String topicName) throws Exception {
    ResourcesRequest request = new ResourcesRequest(new MdsScope(bindingScope), Arrays.asList(new ResourcePattern(TOPIC_RESOURCE_TYPE, topicName, PatternType.LITERAL)));
    Response<Void> remove =
            orgAdminClient
                    .removeRoleResourcesForPrincipal(
                            principalStr, role, request)
                    .execute();
    assertFalse(remove.isSuccessful());
  }

  /**
   * Setting resources at the row's scope is checked the same way as add and remove.
   */
  @Test(dataProvider = "invalidRoleBindings")
  public void test_SetInvalidCloudRoleBinding(String reason, String principalStr, String role, Scope bindingScope, String topicName) throws Exception {
    ResourcesRequest request = new ResourcesRequest(new MdsScope(bindingScope), Arrays.asList(new ResourcePattern(TOPIC_RESOURCE_TYPE, topicName, PatternType.LITERAL)));
    Response<Void> set =
            orgAdminClient
                    .setRoleResourcesForPrincipal(
                            principalStr, role, request)
                    .execute();
    assertFalse(set.isSuccessful());
  }

  /**
   * One add then one remove of the same topic must take access from ALLOWED back to DENIED.
   */
  @Test
  public void test_RemoveRoleWithResource() throws Exception {
    String developer = uniqueDeveloperStr();
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
    removeTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
  }

  /**
   * Removing all three topics in one request must deny all three.
   */
  @Test
  public void test_RemoveRoleWithMultipleResourcesBatch() throws Exception {
    String developer = uniqueDeveloperStr();
    addTopicReads(developer, "clicks", "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
    removeTopicReads(developer, "clicks", "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
  }

  /**
   * Each removal takes away only its own topic; the names still bound must stay ALLOWED after
   * every step.
   */
  @Test
  public void test_RemoveRoleWithMultipleResourcesIndividually() throws Exception {
    String developer = uniqueDeveloperStr();
    addTopicReads(developer, "clicks", "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
    removeTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "billing", "payroll");
    removeTopicReads(developer, "billing");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "payroll");
    removeTopicReads(developer, "payroll");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
  }

  /**
   * The second remove of the same topic must succeed and leave it DENIED.
   */
  @Test
  public void test_RemoveRoleWithSameResourceTwice() throws Exception {
    String developer = uniqueDeveloperStr();
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
    removeTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    removeTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
  }

  /**
   * Removing a topic never added must succeed and change nothing.
   */
  @Test
  public void test_RemoveRoleWithResourceNeverSet() throws Exception {
    String developer = uniqueDeveloperStr();
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    removeTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
  }

  /**
   * billing is in both removes; after the first only payroll remains ALLOWED, and the second must
   * succeed although billing is already gone.
   */
  @Test
  public void test_RemoveRoleWithSameResourcesOverlapping() throws Exception {
    String developer = uniqueDeveloperStr();
    addTopicReads(developer, "clicks", "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
    removeTopicReads(developer, "clicks", "billing");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "payroll");
    removeTopicReads(developer, "billing", "payroll");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
  }

  /**
   * After a remove, re-adding and then adding again must still give ALLOWED.
   */
  @Test
  public void test_AddRemoveAddAddRoleWithResources() throws Exception {
    String developer = uniqueDeveloperStr();
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
    removeTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
    addTopicReads(developer, "clicks");
    checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
  }

  /**
   * Ten add-remove rounds on one principal; each round must end DENIED, so anything left over from
   * a round would show up in the next.
   */
  @Test
  public void test_AddRemoveRoleWithResourceRepeatedly() throws Exception {
    String developer = uniqueDeveloperStr();
    for (int i = 0; i < 10; i++) {
      addTopicReads(developer, "clicks");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
      removeTopicReads(developer, "clicks");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
    }
  }

  /**
   * Same ten rounds with all three topics added and removed in single batch requests.
   */
  @Test
  public void test_AddRemoveRoleWithResourceBatchRepeatedly() throws Exception {
    String developer = uniqueDeveloperStr();
    for (int i = 0; i < 10; i++) {
      addTopicReads(developer, "clicks", "billing", "payroll");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
      removeTopicReads(developer, "clicks", "billing", "payroll");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
    }
  }

  /**
   * Each round grants the three topics one by one and removes them one by one, checking granted
   * and ungranted names separately at every step.
   */
  @Test
  public void test_AddRemoveRoleWithResourceIndividuallyRepeatedly() throws Exception {
    String developer = uniqueDeveloperStr();

    for (int i = 0; i < 10; i++) {
      addTopicReads(developer, "clicks");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks");
      checkAuthorization(developer, AuthorizeResult.DENIED, "billing", "payroll");

      addTopicReads(developer, "billing");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing");
      checkAuthorization(developer, AuthorizeResult.DENIED, "payroll");

      addTopicReads(developer, "payroll");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");

      removeTopicReads(developer, "clicks");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "billing", "payroll");
      removeTopicReads(developer, "billing");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "payroll");
      removeTopicReads(developer, "payroll");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
    }
  }

  /**
   * Each round repeats the overlapping add and remove pattern, with billing in both requests of
   * each pair.
   */
  @Test
  public void test_AddRemoveRoleWithResourceOverlappingRepeatedly() throws Exception {
    String developer = uniqueDeveloperStr();
    for (int i = 0; i < 10; i++) {
      addTopicReads(developer, "clicks", "billing");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing");
      addTopicReads(developer, "billing", "payroll");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "clicks", "billing", "payroll");
      removeTopicReads(developer, "clicks", "billing");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing");
      checkAuthorization(developer, AuthorizeResult.ALLOWED, "payroll");
      removeTopicReads(developer, "billing", "payroll");
      checkAuthorization(developer, AuthorizeResult.DENIED, "clicks", "billing", "payroll");
    }
  }
}
