/*
 * Integration tests for the v2 RBAC REST API covering three operations: bulk removal of role
 * bindings at a scope, duplicating an organization's role bindings into another organization, and
 * undeleting removed bindings by user or by scope CRN. Most tests build a cloud-cluster CRN under
 * a fresh organization id. They seed one OrganizationAdmin, one EnvironmentAdmin and one
 * CloudClusterAdmin with setAllRolesForHierarchy, then confirm the starting state with
 * checkRolesForHierarchy and numRoleBindings. Each test then calls the operation through suClient
 * or userClient and checks the status code and the bindings left afterwards. setup must run first,
 * because USER and userClient are shared by every test in the instance.
 */
package cloud.meldenia;

import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.ConfluentResourceName;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.rbacapi.entities.DuplicateRequest;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ScopeUndeleteRequest;
import io.confluent.rbacapi.entities.UserUndeleteRequest;
import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Call;
import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/**
 * Each test puts its bindings under an organization id made by uniquify or a random UUID, so other
 * tests' bindings do not change the per-organization counts checked here.
 */
@Test
public class V2CloudLifecycleTest extends ParityTestBase {
  /**
   * The principal whose bindings and requests are tested as the non-seeded caller;
   * checkRolesForHierarchy leaves it out of its counts, so tests can give it roles without
   * changing the expected numbers.
   */
  private final String USER = TestIndependenceUtil.uniquify("u-lifecycle");
  /**
   * Built in setup for USER; used for the requests expected to return 403, so each one is made
   * with USER's bindings rather than suClient's.
   */
  private V2RbacRestApi userClient;
  /**
   * Shared by all tests to turn CRN strings into canonical names and to resolve them into Scope
   * objects whose ancestors can be looked up by binding scope.
   */
  private static final ConfluentCloudCrnAuthority authority =
      new ConfluentCloudCrnAuthority(10);

  /**
   * Creates the LDAP user before the client is built for it; every test that uses userClient
   * depends on both having run.
   */
  @BeforeClass
  public void setup() throws IOException {
    ldapCrud.createUsers(new String[]{USER});
    userClient =
        V2RbacRetrofitFactory.build(
            MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, USER);
  }

  /**
   * Grants three newly uniquified principals the admin role at each level above and including the
   * cluster, and returns their names ordered organization, environment, cluster;
   * removeAllRolesForHierarchy and the undelete loops rely on that index order. Each call makes
   * new principals, so calling it twice on the same organization would add a second
   * OrganizationAdmin there.
   */
  private String[] setAllRolesForHierarchy(ConfluentResourceName clusterName)
      throws CrnSyntaxException, IOException {
    // Resolving a cloud-cluster CRN gives a scope that has environment and organization ancestors,
    // which the ancestorWithBindingScope calls below walk up to.
    Assert.assertEquals(clusterName.resourceType(), "cloud-cluster");
    Scope clusterScope = authority.resolveScopePattern(clusterName).scope();
    String[] usernames = {TestIndependenceUtil.uniquify("u-org"),
        TestIndependenceUtil.uniquify("u-env"), TestIndependenceUtil.uniquify("u-cluster")};
    Assert.assertTrue(suClient.addClusterRoleForPrincipal(
        RoleCrudUtil.kafkaPrincipalString(usernames[0]),
        "OrganizationAdmin",
        new MdsScope(clusterScope.ancestorWithBindingScope(
            "organization"))).execute().isSuccessful());
    Assert.assertTrue(suClient.addClusterRoleForPrincipal(
        RoleCrudUtil.kafkaPrincipalString(usernames[1]),
        "EnvironmentAdmin",
        new MdsScope(clusterScope.ancestorWithBindingScope(
            "environment"))).execute().isSuccessful());
    Assert.assertTrue(suClient.addClusterRoleForPrincipal(
        RoleCrudUtil.kafkaPrincipalString(usernames[2]),
        "CloudClusterAdmin",
        new MdsScope(clusterScope)).execute().isSuccessful());
    return usernames;
  }

  /**
   * Removes the seeded admin binding at each level whose flag is true. usernames must be the array
   * returned by setAllRolesForHierarchy for the same cluster, because index 0, 1 and 2 are matched
   * to the organization, environment and cluster roles. Each removal is asserted successful, so an
   * already-removed binding fails the test.
   */
  private void removeAllRolesForHierarchy(ConfluentResourceName clusterName, String[] usernames,
                                          boolean org, boolean env, boolean ccluster)
      throws CrnSyntaxException, IOException {
    Assert.assertEquals(clusterName.resourceType(), "cloud-cluster");
    Scope clusterScope = authority.resolveScopePattern(clusterName).scope();
    if (org) {
      Assert.assertTrue(suClient.removeRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(usernames[0]),
          "OrganizationAdmin",
          new MdsScope(clusterScope.ancestorWithBindingScope(
              "organization"))).execute().isSuccessful());
    }
    if (env) {
      Assert.assertTrue(suClient.removeRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(usernames[1]),
          "EnvironmentAdmin",
          new MdsScope(clusterScope.ancestorWithBindingScope(
              "environment"))).execute().isSuccessful());
    }
    if (ccluster) {
      Assert.assertTrue(suClient.removeRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(usernames[2]),
          "CloudClusterAdmin",
          new MdsScope(clusterScope)).execute().isSuccessful());
    }
  }

  private int numRoleBindings(String orgId) throws IOException {
    Response<V2ListResponse<V2SingleRoleBindingResponse>> listResponse = suCloudClient.listRoleBindings(null,null,
        "crn://confluent.cloud/organization=" + orgId + "/*",0,null,null).execute();
    Assert.assertTrue(listResponse.isSuccessful());
    List<V2SingleRoleBindingResponse> data = listResponse.body().data;
    return data.size();
  }

  /**
   * For each of the three levels, fetches the principals holding that level's admin role at the
   * scope and asserts that the count, excluding USER, equals the expected number; on failure the
   * message lists all principals found. The returned map stores the full principal sets, with USER
   * included, under the keys "organization", "environment" and "cloud-cluster", for
   * before-and-after comparisons.
   */
  private Map<String, Set<String>> checkRolesForHierarchy(ConfluentResourceName clusterName,
                                                          int orgAdmins, int envAdmins,
                                                          int clusterAdmins, int developers)
      throws CrnSyntaxException, IOException {
    Scope clusterScope = authority.resolveScopePattern(clusterName).scope();
    Map<String, Set<String>> principals = new HashMap<>();
    Scope scope = clusterScope.ancestorWithBindingScope("organization");
    List<String> listRoleBindings = suClient.getPrincipalsWithRole(
        "OrganizationAdmin", new MdsScope(scope)).execute().body();
    Assert.assertEquals(listRoleBindings.stream()
        .filter(rb -> !rb.equals(principalStr(USER))).count(),
        orgAdmins,
        String.join(", ", listRoleBindings));
    principals.put("organization", new HashSet<>(listRoleBindings));
    scope = clusterScope.ancestorWithBindingScope("environment");
    listRoleBindings = suClient.getPrincipalsWithRole(
        "EnvironmentAdmin", new MdsScope(scope)).execute().body();
    Assert.assertEquals(listRoleBindings.stream()
        .filter(rb -> !rb.equals(principalStr(USER))).count(),
        envAdmins,
        String.join(", ", listRoleBindings));
    principals.put("environment", new HashSet<>(listRoleBindings));
    listRoleBindings = suClient.getPrincipalsWithRole(
        "CloudClusterAdmin", new MdsScope(clusterScope)).execute().body();
    Assert.assertEquals(listRoleBindings.stream()
        .filter(rb -> !rb.equals(principalStr(USER))).count(),
        clusterAdmins,
        String.join(", ", listRoleBindings));
    principals.put("cloud-cluster", new HashSet<>(listRoleBindings));
    return principals;
  }

  /**
   * KafkaPrincipal.toString gives "User:<name>", the form the checks compare against the strings
   * returned by getPrincipalsWithRole.
   */
  private String principalStr(String name) {
    return new KafkaPrincipal("User", name).toString();
  }

  /**
   * Grants USER the role at the given scope through suClient and asserts success, so a test starts
   * from a known binding for the caller under test.
   */
  private void addRoleBindingForUser(String role, Scope scope) throws IOException {
    String principalStr = principalStr(USER);
    MdsScope mdsScope = new MdsScope(scope);
    Call<Void> request = suClient.addClusterRoleForPrincipal(
        principalStr, role, mdsScope);
    Assert.assertTrue(request.execute().isSuccessful());
  }

  /**
   * Removing all bindings at the organization scope returns 204 and empties every level, so the
   * removal reaches the environment and cluster bindings beneath the organization.
   */
  @Test
  public void testRemoveAllRoleBindingsForOrgAsCCRBA() throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc") +
            "/environment=env-d/cloud-cluster=lkc-ef123");
    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    // Each removal request carries its own uniquified transaction id; the null and empty cases at
    // the end of the class expect 400.
    String transactionid = TestIndependenceUtil.uniquify("transaction");
    Assert.assertEquals(suClient.removeAllRoleBindingsForScope(transactionid,
        authority.resolveScopePattern(clusterName).scope()
            .ancestorWithBindingScope("organization")).execute().code(), 204);
    checkRolesForHierarchy(clusterName, 0, 0, 0, 0);
  }

  /**
   * Rows are the role given to USER, the level at which it is given, and the level at which USER
   * then tries a bulk removal; the nine rows cover every pairing of the three levels.
   */
  @DataProvider
  public Object[][] removeScopePermissions() {
    return new Object[][]{
        // OrganizationAdmin
        {"OrganizationAdmin", "organization", "organization"},
        {"OrganizationAdmin", "organization", "environment"},
        {"OrganizationAdmin", "organization", "cloud-cluster"},
        // EnvironmentAdmin
        {"EnvironmentAdmin", "environment", "organization"},
        {"EnvironmentAdmin", "environment", "environment"},
        {"EnvironmentAdmin", "environment", "cloud-cluster"},
        // ClusterAdmin
        {"CloudClusterAdmin", "cloud-cluster", "organization"},
        {"CloudClusterAdmin", "cloud-cluster", "environment"},
        {"CloudClusterAdmin", "cloud-cluster", "cloud-cluster"}
    };
  }

  /**
   * Even with an admin role at the removal scope or above it, USER's bulk removal is expected to
   * return 403, and the seeded bindings must stay at one per level.
   */
  @Test(dataProvider = "removeScopePermissions")
  public void testRemoveAllRoleBindingsAtScopeWithRoles(String role, String roleScope,
                                                        String removeScope) throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc") +
            "/environment=env-d/cloud-cluster=lkc-ef123");
    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    addRoleBindingForUser(role, authority.resolveScopePattern(clusterName).scope()
        .ancestorWithBindingScope(roleScope));
    String transactionid = TestIndependenceUtil.uniquify("transaction");
    Assert.assertEquals(userClient.removeAllRoleBindingsForScope(transactionid,
        authority.resolveScopePattern(clusterName).scope()
            .ancestorWithBindingScope(removeScope)).execute().code(), 403);
    // USER's own new binding is filtered out by checkRolesForHierarchy, so this checks only that
    // the seeded principals are untouched.
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
  }

  /**
   * Source bindings live under env-d/lkc-ef123 and landing bindings under env-w/lkc-vu987 in the
   * destination organization. landingClusterInSourceName points at the source's environment and
   * cluster ids inside the destination organization, which is where the copied bindings are
   * checked.
   */
  @Test
  public void testDuplicateRoleBindingsForOrgAsCCRBA() throws Exception {
    String sourceOrgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + sourceOrgId +
            "/environment=env-d/cloud-cluster=lkc-ef123");
    String orgdup = UUID.randomUUID().toString();
    ConfluentResourceName landingClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgdup +
            "/environment=env-w/cloud-cluster=lkc-vu987");
    ConfluentResourceName landingClusterInSourceName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgdup +
            "/environment=env-d/cloud-cluster=lkc-ef123");
    setAllRolesForHierarchy(sourceClusterName);
    Map<String, Set<String>> checkRolesForSource =
        checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    setAllRolesForHierarchy(landingClusterName);
    Map<String, Set<String>> checkRolesForDestination =
        checkRolesForHierarchy(landingClusterName, 1, 1, 1, 1);
    String transactionId = TestIndependenceUtil.uniquify("transaction");
    Response<Void> response = suClient.duplicateRolesForOrg(sourceOrgId,
        new DuplicateRequest(orgdup, transactionId)).execute();
    // After the duplicate returns 204, the source must be unchanged and the destination must gain
    // the source's bindings.
    Assert.assertEquals(response.code(), 204);
    Map<String, Set<String>> checkRolesForSourceAfter =
        checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    // The destination organization now has two OrganizationAdmins, its own and the one copied from
    // the source, while its existing environment and cluster admins stay as they were.
    Map<String, Set<String>> checkRolesForDestinationAfter =
        checkRolesForHierarchy(landingClusterName, 2, 1, 1, 1);
    // Same destination organization, so again two OrganizationAdmins; the environment and cluster
    // levels here hold only the principals copied from the source.
    Map<String, Set<String>> checkRolesForMovedAfter =
        checkRolesForHierarchy(landingClusterInSourceName, 2, 1, 1, 1);
    Assert.assertEqualsDeep(checkRolesForSource, checkRolesForSourceAfter);
    // The expected organization set after duplication is the union of both organizations' admins
    // from before, e.g. {User:u-org-a} and {User:u-org-b} give a two-member set.
    Set<String> orgAdminCombined = new HashSet<>();
    orgAdminCombined.addAll(checkRolesForSource.get("organization"));
    orgAdminCombined.addAll(checkRolesForDestination.get("organization"));
    Assert.assertEquals(checkRolesForMovedAfter.get("organization"), orgAdminCombined);
    Assert.assertEquals(checkRolesForMovedAfter.get("environment"), checkRolesForSource.get("environment"));
    Assert.assertEquals(checkRolesForMovedAfter.get("cloud-cluster"), checkRolesForSource.get("cloud-cluster"));
    Assert.assertEquals(checkRolesForDestinationAfter.get("organization"), orgAdminCombined);
    Assert.assertEquals(checkRolesForDestinationAfter.get("environment"), checkRolesForDestination.get("environment"));
    Assert.assertEquals(checkRolesForDestinationAfter.get("cloud-cluster"), checkRolesForDestination.get("cloud-cluster"));
  }

  /**
   * USER is made OrganizationAdmin of both organizations before the landing hierarchy is seeded,
   * yet duplicating through userClient must return 403 and leave both hierarchies exactly as
   * captured.
   */
  @Test
  public void testDuplicateRoleBindingsForOrgAsOrgAdminFails() throws Exception {
    String sourceOrgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + sourceOrgId +
            "/environment=env-d/cloud-cluster=lkc-ef123");

    String orgdup = UUID.randomUUID().toString();
    ConfluentResourceName landingClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgdup +
            "/environment=env-w/cloud-cluster=lkc-vu987");

    setAllRolesForHierarchy(sourceClusterName);
    addRoleBindingForUser("OrganizationAdmin", authority.resolveScopePattern(sourceClusterName).scope()
        .ancestorWithBindingScope("organization"));
    addRoleBindingForUser("OrganizationAdmin", authority.resolveScopePattern(landingClusterName).scope()
        .ancestorWithBindingScope("organization"));
    Map<String, Set<String>> checkRolesForSource =
        checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    setAllRolesForHierarchy(landingClusterName);
    Map<String, Set<String>> checkRolesForDestination =
        checkRolesForHierarchy(landingClusterName, 1, 1, 1, 1);
    String transactionId = TestIndependenceUtil.uniquify("transaction");
    Assert.assertEquals(userClient.duplicateRolesForOrg(sourceOrgId,
              new DuplicateRequest(orgdup, transactionId)).execute().code(), 403);
    Map<String, Set<String>> checkRolesForSourceAfter =
        checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    Map<String, Set<String>> checkRolesForDestinationAfter =
        checkRolesForHierarchy(landingClusterName, 1, 1, 1, 1);
    Assert.assertEqualsDeep(checkRolesForSource, checkRolesForSourceAfter);
    Assert.assertEqualsDeep(checkRolesForDestination, checkRolesForDestinationAfter);
  }

  /**
   * Rows are the destination organization id and the transaction id: a missing or empty
   * transaction id, or a destination that is null, empty or not a UUID. Each row is expected to be
   * rejected.
   */
  @DataProvider
  public Object[][] badDuplicateRequest() {
    return new Object[][]{
        {UUID.randomUUID().toString(), null},
        {UUID.randomUUID().toString(), ""},
        {null, "reasons"},
        {"", "reasons"},
        {"not a uuid", "reasons"}
    };
  }

  /**
   * The request is sent by suClient, so the 400 comes from the request body alone; both
   * hierarchies must match their captured state afterwards.
   */
  @Test(dataProvider = "badDuplicateRequest")
  public void testDuplicateRoleBindingsWithBadDuplicateRequestFails(String destOrganizationId,
                                                                    String transactionId) throws Exception {
    String sourceOrgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + sourceOrgId +
            "/environment=env-d/cloud-cluster=lkc-ef123");

    String orgdup = UUID.randomUUID().toString();
    ConfluentResourceName landingClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgdup +
            "/environment=env-w/cloud-cluster=lkc-vu987");
    ConfluentResourceName landingClusterInSourceName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgdup +
            "/environment=env-d/cloud-cluster=lkc-ef123");

    setAllRolesForHierarchy(sourceClusterName);
    Map<String, Set<String>> checkRolesForSource =
        checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    setAllRolesForHierarchy(landingClusterName);
    Map<String, Set<String>> checkRolesForDestination =
        checkRolesForHierarchy(landingClusterName, 1, 1, 1, 1);
    Response<Void> response = suClient.duplicateRolesForOrg(sourceOrgId,
        new DuplicateRequest(destOrganizationId, transactionId)).execute();
    Assert.assertEquals(response.code(), 400);
    Map<String, Set<String>> checkRolesForSourceAfter =
        checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    Map<String, Set<String>> checkRolesForDestinationAfter =
        checkRolesForHierarchy(landingClusterName, 1, 1, 1, 1);
    Assert.assertEqualsDeep(checkRolesForSource, checkRolesForSourceAfter);
    Assert.assertEqualsDeep(checkRolesForDestination, checkRolesForDestinationAfter);
  }

  /**
   * Each row removes a different subset of the three seeded bindings, with no reason supplied.
   */
  @DataProvider
  public Object[][] userUndeleteRequest() {
    return new Object[][] {
        // reason, org role binding deleted, env role binding deleted, ccluster role binding deleted
        {null, true, true, false},
        {null, false, false, true},
        {null, true, false, true}
    };
  }

  /**
   * Removes the flagged bindings, checks the reduced count, then undeletes each removed principal
   * by organization id and username and expects the count to return to 3.
   */
  @Test(dataProvider = "userUndeleteRequest")
  public void testUserUndeleteSuccessful(String reason, boolean org, boolean env, boolean ccluster)
      throws IOException, CrnSyntaxException {
    String orgId = UUID.randomUUID().toString();
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgId +
            "/environment=env-d/cloud-cluster=lkc-ef123");
    String[] usernames = setAllRolesForHierarchy(sourceClusterName);
    checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    Assert.assertEquals(numRoleBindings(orgId), 3);
    List<Boolean> roleBindingRemoved = Arrays.asList(org, env, ccluster);
    removeAllRolesForHierarchy(sourceClusterName, usernames, roleBindingRemoved.get(0),
        roleBindingRemoved.get(1), roleBindingRemoved.get(2));
    // Counts the bindings left: a removed flag contributes 0, a kept one 1, so {true, true, false}
    // gives 0+0+1 = 1.
    int remainingTotal = roleBindingRemoved.stream().map(x -> x?0:1).reduce(0, Integer::sum);
    Assert.assertEquals(numRoleBindings(orgId), remainingTotal);
    // Index i selects both the flag and usernames[i], so only principals whose binding was
    // actually removed are undeleted, one call each, each expected to return 200.
    for (int i = 0; i < roleBindingRemoved.size(); i++) {
      if (roleBindingRemoved.get(i)) {
        Response<Void> undeleteResponse = suClient.userUndelete(new UserUndeleteRequest(orgId, usernames[i], reason)).execute();
        Assert.assertEquals(undeleteResponse.code(), 200);
      }
    }
    Assert.assertEquals(numRoleBindings(orgId), 3);
  }

  /**
   * A null organization or username column means the real seeded value is used; a non-null value
   * replaces it with one that matches nothing seeded. A reason of "123" with real values still
   * expects 400, and only the all-null last row expects 200.
   */
  @DataProvider
  public Object[][] userUndeleteRequestNoParameterMatch() {
    return new Object[][] {
        // reason, org role binding deleted, env role binding deleted, ccluster role binding deleted, org, user1, user2, user3, expected code
        {null, true, true, false, null, "fakeUser", "fakeUser2", null, 400},
        {null, false, false, true, "4483300a-00bf-4f54-bae0-38b1e0bc69ad", null, null, null, 400},
        {"123", true, false, true, null, null, null, null, 400},
        {"123", true, true, true, "4483300a-00bf-4f54-bae0-38b1e0bc69ad", "fakeUser3", null, "fakeUser4", 400},
        {null, true, true, true, null, null, null, null, 200},
    };
  }

  /**
   * Like testUserUndeleteSuccessful, but the undelete calls may use a wrong organization, wrong
   * usernames or a given reason, and the expected status code comes from the row.
   */
  @Test(dataProvider = "userUndeleteRequestNoParameterMatch")
  public void testUserUndeleteNoParameterMatch(String reason, boolean org, boolean env, boolean ccluster,
                                               String orgWrong, String username1, String username2, String username3,
                                               int response)
      throws IOException, CrnSyntaxException {
    String orgId = UUID.randomUUID().toString();
    String orgUndelete;
    // A non-null orgWrong is sent in place of the organization the bindings were created in.
    if (orgWrong != null) {
      orgUndelete = orgWrong;
    } else {
      orgUndelete = orgId;
    }
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + orgId +
            "/environment=env-d/cloud-cluster=lkc-ef123");
    String[] usernames = setAllRolesForHierarchy(sourceClusterName);
    String[] usernamesUndelete = {username1, username2, username3};
    // Fills each null slot with the seeded name at the same position, so a row can point just one
    // user at a non-matching name; e.g. {"fakeUser", "fakeUser2", null} keeps the real cluster
    // admin.
    for (int i = 0; i < usernamesUndelete.length; i++) {
      if (usernamesUndelete[i] == null) {
        usernamesUndelete[i] = usernames[i];
      }
    }
    checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    Assert.assertEquals(numRoleBindings(orgId), 3);
    List<Boolean> roleBindingRemoved = Arrays.asList(org, env, ccluster);
    removeAllRolesForHierarchy(sourceClusterName, usernames, roleBindingRemoved.get(0),
        roleBindingRemoved.get(1), roleBindingRemoved.get(2));
    int remainingTotal = roleBindingRemoved.stream().map(x -> x?0:1).reduce(0, Integer::sum);
    Assert.assertEquals(numRoleBindings(orgId), remainingTotal);
    for (int i = 0; i < roleBindingRemoved.size(); i++) {
      if (roleBindingRemoved.get(i)) {
        Response<Void> undeleteResponse = suClient.userUndelete(new UserUndeleteRequest(orgUndelete, usernamesUndelete[i], reason)).execute();
        Assert.assertEquals(undeleteResponse.code(), response);
      }
    }
    // Only the row with every override and reason null expects the full count of 3 to return. In
    // every other row no binding is restored, so the count stays at remainingTotal; for the row
    // that removes only the cluster binding, that is 2.
    if (reason == null && orgWrong == null && username1 == null && username2 == null && username3 == null) {
      Assert.assertEquals(numRoleBindings(orgId), 3);
    } else {
      Assert.assertEquals(numRoleBindings(orgId), remainingTotal);
    }
  }

  /**
   * Two reason values that undelete requests are expected to reject.
   */
  @DataProvider
  public Object[][] testUndeleteBadReasonField() {
    return new Object[][] {
        {""}, {"{:}"}
    };
  }

  /**
   * No bindings are created for this organization or user; the test asserts that both the
   * scope-based and the user-based undelete return 400 when given one of these reasons.
   */
  @Test(dataProvider = "testUndeleteBadReasonField")
  public void testUndeleteBadReasonField(String reason)
      throws IOException {
    String org = UUID.randomUUID().toString();
    String user = "u-kzy123";
    String crn = "crn://confluent.cloud/organization=" + org;
    Response<Void> response = suClient.scopeUndelete(new ScopeUndeleteRequest(crn, reason)).execute();
    Assert.assertEquals(response.code(), 400);
    Response<Void> response2 = suClient.userUndelete(new UserUndeleteRequest(org, user, reason)).execute();
    Assert.assertEquals(response2.code(), 400);
  }

  /**
   * Rows are the CRN to undelete, the organization, environment and cluster ids to seed, the
   * removal flags, and the binding count expected after undeleting. Undeleting a scope brings back
   * removed bindings at that scope and below it, but not above it. Row 0 removes the organization
   * and environment bindings, leaving 1; undeleting at the environment restores only the
   * environment binding, giving 2. Row 4 removes the organization and cluster bindings and
   * undeletes at the cluster, also giving 2.
   */
  @DataProvider
  public Object[][] testUndeleteByScopeSuccess() {
    String[] uniqOrgId = new String[8];
    String[] uniqEnvId = new String[8];
    String[] uniqCclusterId = new String[8];
    for (int i = 0; i < 8; i++) {
      uniqOrgId[i] = TestIndependenceUtil.uniquify("org");
      uniqEnvId[i] = TestIndependenceUtil.uniquify("env");
      uniqCclusterId[i] = TestIndependenceUtil.uniquify("lkc");
    }
    return new Object[][] {
        {"crn://confluent.cloud/organization=" + uniqOrgId[0] + "/environment=" + uniqEnvId[0], uniqOrgId[0], uniqEnvId[0], uniqCclusterId[0], true, true, false, 2},
        {"crn://confluent.cloud/organization=" + uniqOrgId[1], uniqOrgId[1], uniqEnvId[1], uniqCclusterId[1], true, true, true, 3},
        {"crn://confluent.cloud/organization=" + uniqOrgId[2], uniqOrgId[2], uniqEnvId[2], uniqCclusterId[2], false, false, true, 3},
        // True means role binding removed, so false means role binding left over
        {"crn://confluent.cloud/organization=" + uniqOrgId[3], uniqOrgId[3], uniqEnvId[3], uniqCclusterId[3], true, false, true, 3},
        {"crn://confluent.cloud/organization=" + uniqOrgId[4] + "/environment=" + uniqEnvId[4] + "/cloud-cluster=" + uniqCclusterId[4], uniqOrgId[4], uniqEnvId[4], uniqCclusterId[4], true, false, true, 2}
    };
  }

  /**
   * The cluster CRN is built from the row's ids, so each row seeds its own organization, which
   * numRoleBindings then counts.
   */
  @Test(dataProvider = "testUndeleteByScopeSuccess")
  public void testUndeleteByScopeSuccess(String crn, String org, String env, String cluster, boolean org_r_b, boolean env_r_b, boolean ccluster_r_b, int expectedRoleBindings)
      throws IOException, CrnSyntaxException {
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + org +
        "/environment=" + env + "/cloud-cluster=" + cluster);
    String[] usernames = setAllRolesForHierarchy(sourceClusterName);
    checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    Assert.assertEquals(numRoleBindings(org), 3);
    List<Boolean> roleBindingRemoved = Arrays.asList(org_r_b, env_r_b, ccluster_r_b);
    removeAllRolesForHierarchy(sourceClusterName, usernames, roleBindingRemoved.get(0),
        roleBindingRemoved.get(1), roleBindingRemoved.get(2));
    int remainingTotal = roleBindingRemoved.stream().map(x -> x?0:1).reduce(0, Integer::sum);
    Assert.assertEquals(numRoleBindings(org), remainingTotal);
    // The undelete carries a null reason, which the user-undelete rows also accept with 200.
    Response<Void> undeleteResponse = suClient.scopeUndelete(new ScopeUndeleteRequest(crn, null)).execute();
    Assert.assertEquals(undeleteResponse.code(), 200);
    Assert.assertEquals(numRoleBindings(org), expectedRoleBindings);
  }

  /**
   * In each row the CRN does not match the seeded hierarchy. Row 0 seeds organization uniqOrgId[0]
   * with cluster "000" but names organization "000". Row 1 seeds environment "001" while the CRN
   * names uniqEnvId[1]. Row 2 seeds organization "002" while the CRN names uniqOrgId[2]. Each
   * expected count equals the count left after removal, so nothing is restored.
   */
  @DataProvider
  public Object[][] testUndeleteByScopeWrongCRN() {
    String[] uniqOrgId = new String[3];
    String[] uniqEnvId = new String[3];
    String[] uniqCclusterId = new String[3];
    for (int i = 0; i < 3; i++) {
      uniqOrgId[i] = TestIndependenceUtil.uniquify("org");
      uniqEnvId[i] = TestIndependenceUtil.uniquify("env");
      uniqCclusterId[i] = TestIndependenceUtil.uniquify("lkc");
    }
    return new Object[][] {
        // Here org_r_b tells whether you should delete the org or not.
        {"crn://confluent.cloud/organization=000/environment=" + uniqEnvId[0] + "/cloud-cluster=" + uniqCclusterId[0], uniqOrgId[0], uniqEnvId[0], "000", true, true, false, 1},
        {"crn://confluent.cloud/organization=" + uniqOrgId[1] + "/environment=" + uniqEnvId[1] + "/cloud-cluster=" + uniqCclusterId[1], uniqOrgId[1], "001", uniqCclusterId[1], true, true, true, 0},
        {"crn://confluent.cloud/organization=" + uniqOrgId[2], "002", uniqEnvId[2], uniqCclusterId[2], true, false, true, 1}
    };
  }

  /**
   * Same setup as testUndeleteByScopeSuccess, but the undelete is expected to return 400 and leave
   * the count where the removal left it; e.g. row 1 removes all three bindings and stays at 0.
   */
  @Test(dataProvider = "testUndeleteByScopeWrongCRN")
  public void testUndeleteByScopeWrongCRN(String crn, String org, String env, String cluster, boolean org_r_b, boolean env_r_b, boolean ccluster_r_b, int expectedRoleBindings)
      throws IOException, CrnSyntaxException {
    ConfluentResourceName sourceClusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + org +
            "/environment=" + env + "/cloud-cluster=" + cluster);
    String[] usernames = setAllRolesForHierarchy(sourceClusterName);
    checkRolesForHierarchy(sourceClusterName, 1, 1, 1, 1);
    Assert.assertEquals(numRoleBindings(org), 3);
    List<Boolean> roleBindingRemoved = Arrays.asList(org_r_b, env_r_b, ccluster_r_b);
    removeAllRolesForHierarchy(sourceClusterName, usernames, roleBindingRemoved.get(0),
        roleBindingRemoved.get(1), roleBindingRemoved.get(2));
    int remainingTotal = roleBindingRemoved.stream().map(x -> x?0:1).reduce(0, Integer::sum);
    Assert.assertEquals(numRoleBindings(org), remainingTotal);
    Response<Void> undeleteResponse = suClient.scopeUndelete(new ScopeUndeleteRequest(crn, null)).execute();
    Assert.assertEquals(undeleteResponse.code(), 400);
    Assert.assertEquals(numRoleBindings(org), expectedRoleBindings);
  }

  /**
   * A null transaction id must make the organization-wide removal fail with 400, with all three
   * seeded bindings still present afterwards.
   */
  @Test
  public void testRemoveAllRoleBindingsWithNullTransactionIdFails() throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc") +
            "/environment=env-d/cloud-cluster=lkc-ef123");

    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    Response<Void> voidResponse2 = suClient.removeAllRoleBindingsForScope(null,
        authority.resolveScopePattern(clusterName).scope()
            .ancestorWithBindingScope("organization")).execute();
    Assert.assertFalse(voidResponse2.isSuccessful());
    Assert.assertEquals(voidResponse2.code(), 400);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
  }

  /**
   * Same as the null case, with an empty transaction id instead: 400, and the seeded bindings left
   * at one per level.
   */
  @Test
  public void testRemoveAllRoleBindingsWithEmptyTransactionIdFails() throws Exception {
    ConfluentResourceName clusterName = authority.canonicalCrn(
        "crn://confluent.cloud/organization=" + TestIndependenceUtil.uniquify("aaa-bbb-ccc") +
            "/environment=env-d/cloud-cluster=lkc-ef123");

    setAllRolesForHierarchy(clusterName);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
    Response<Void> voidResponse2 = suClient.removeAllRoleBindingsForScope("",
        authority.resolveScopePattern(clusterName).scope()
            .ancestorWithBindingScope("organization")).execute();
    Assert.assertFalse(voidResponse2.isSuccessful());
    Assert.assertEquals(voidResponse2.code(), 400);
    checkRolesForHierarchy(clusterName, 1, 1, 1, 1);
  }

}
