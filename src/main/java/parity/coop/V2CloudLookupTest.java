/*
 * Exercises the role-binding lookup endpoints of the V2RbacRestApi across a fixed hierarchy of two
 * organizations, their environments, cloud clusters and Kafka cluster scopes. setUpUsers runs once
 * before the tests: it creates the users through ldapCrud, builds one REST client per user into
 * retrofitClients, and then grants roles top-down so that each admin hands out roles inside its
 * own subtree. Data providers, run in parallel, pair a calling user with a scope, role or resource
 * and the expected status code, bindings, principals or patterns. Each test method sends one
 * request through that caller's client and compares the reply. The clients and the setup grants
 * are shared by every test, and three tests add further bindings of their own while running.
 */
package parity.coop;

import com.google.common.collect.ImmutableSet;

import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.RoleBinding;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Utils;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

import static io.confluent.testing.TestIndependenceUtil.uniquify;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.apache.kafka.common.utils.SecurityUtils.parseKafkaPrincipal;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

/**
 * These have a dependency on ldap being up.
 */
@Test
public class V2CloudLookupTest extends ParityTestBase {

  /**
   * The organization ids are passed through uniquify, and every scope below is built from them, so
   * each expectation in this class uses the same values and no assertion depends on the literal
   * text of an id.
   */
  public static final String ORG_ID = uniquify("ddf5d3f5-89f2-4c6c-8d53-f881794d532f");
  /**
   * Second organization, used only by the org 2 principals; the cross-org rows expect those
   * principals to get 403 or empty results against org 1 scopes.
   */
  public static final String ORG_2_ID = uniquify("22222222-89f2-4c6c-8d53-f881794d5322");

  // Scopes
  private final MdsScope ORG_SCOPE =
      MdsScope.of(
          new Scope.Builder(
                  "organization=" + ORG_ID)
              .build());
  /**
   * Scope for the second organization; U_ORG_2_ADMIN receives OrganizationAdmin here during setup,
   * which is what lets it grant the org 2 environment role afterwards.
   */
  private final MdsScope ORG_2_SCOPE =
      MdsScope.of(new Scope.Builder("organization=" + ORG_2_ID).build());

  /**
   * Environment scopes come from childScope on ORG_SCOPE; the data providers expect an
   * OrganizationAdmin on ORG_SCOPE to see and alter bindings here, so these are treated as lying
   * under the organization.
   */
  private final MdsScope ENV_1_SCOPE = childScope(ORG_SCOPE, "environment=env-1");
  private final MdsScope ENV_2_SCOPE = childScope(ORG_SCOPE, "environment=env-2");

  /**
   * Cloud-cluster scopes under env-1; the lkc-2 scope gets no bindings at all, and the rows for it
   * expect the admins above it to get 200 with an empty list while the lkc-1 cluster admin gets
   * 403.
   */
  private final MdsScope ENV_1_CLUSTER_1_SCOPE = childScope(ENV_1_SCOPE, "cloud-cluster=lkc-1");
  private final MdsScope ENV_1_CLUSTER_2_SCOPE = childScope(ENV_1_SCOPE, "cloud-cluster=lkc-2");
  /**
   * Cloud cluster under ENV_2_SCOPE; the env-2 cluster admin and, through its Kafka scope, the
   * env-2 DeveloperRead principal hold their bindings here.
   */
  private final MdsScope ENV_2_CLUSTER_1_SCOPE = childScope(ENV_2_SCOPE, "cloud-cluster=lkc-2");


  /**
   * Kafka scopes keep the cloud-cluster path and add a Kafka cluster id with withKafkaCluster;
   * every resource-level binding (Topic, Group, TransactionalId) in setup is placed at a scope of
   * this kind, not at the cloud-cluster scope itself.
   */
  private final MdsScope ENV_1_CLUSTER_1_KAFKA_SCOPE =
      new MdsScope(new Scope.Builder(ENV_1_CLUSTER_1_SCOPE.path()).withKafkaCluster("lkc-1").build());

  /**
   * Kafka scope for the env-2 cluster; only U_ENV_2_DEVELOPER_READ_LITERAL has a binding here, and
   * it appears only in the principal lookup made at ORG_SCOPE.
   */
  private final MdsScope ENV_2_CLUSTER_1_KAFKA_SCOPE =
      new MdsScope(new Scope.Builder(ENV_2_CLUSTER_1_SCOPE.path()).withKafkaCluster("lkc-2").build());

  /**
   * Org 2 reuses org 1's segment names (env-1, lkc-1), so the cross-org rows check that identical
   * names under another organization give no access.
   */
  private final MdsScope ORG_2_ENV_1_SCOPE = childScope(ORG_2_SCOPE, "environment=env-1");
  private final MdsScope ORG_2_ENV_1_CLUSTER_1_SCOPE =
      childScope(ORG_2_ENV_1_SCOPE, "cloud-cluster=lkc-1");
  /**
   * Target scope for the overlap tests, which add ResourceOwner bindings here for org 2 principals
   * while they run.
   */
  private final MdsScope ORG_2_ENV_1_CLUSTER_1_KAFKA_SCOPE =
      new MdsScope(
          new Scope.Builder(ORG_2_ENV_1_CLUSTER_1_SCOPE.path()).withKafkaCluster("lkc-1").build());


  // Principals
  private final String U_ORG_ADMIN = uniquify("u-orgadm");

  /**
   * Principal names are passed through uniquify like the org ids; rows and expected bindings refer
   * to these fields rather than to literal names, so changing a base name needs no other edit.
   */
  private final String U_ENV_1_ADMIN = uniquify("env1-admin");
  private final String U_ENV_2_ADMIN = uniquify("env2-admin");

  private final String U_ENV_1_CLUSTER_1_ADMIN = uniquify("env1-cluster1-admin");
  private final String U_ENV_2_CLUSTER_1_ADMIN = uniquify("env2-cluster1-admin");

  /**
   * U_MULTI_ADMIN holds EnvironmentAdmin on env-1 and CloudClusterAdmin on lkc-1;
   * U_REDUNDANT_ADMIN holds those two plus OrganizationAdmin on org 1, so each appears in the
   * expected lists for every scope it has a role at.
   */
  private final String U_MULTI_ADMIN = uniquify("multi-admin");
  private final String U_REDUNDANT_ADMIN = uniquify("redundant-admin");
  /**
   * MetricsViewer on ORG_SCOPE: in the managed lookups it sees only its own binding there with
   * alterAccess false and gets 403 at every lower scope.
   */
  private final String U_METRICS_VIEWER = uniquify("metrics-viewer");

  /**
   * Resource owners on Topic in the lkc-1 Kafka scope, one per pattern shape: literal topic-1,
   * prefixed topic-, and the literal name *.
   */
  private final String U_RESOURCE_OWNER_LITERAL = uniquify("u-ro-literal");
  private final String U_RESOURCE_OWNER_PREFIX = uniquify("u-ro-prefix");
  private final String U_RESOURCE_OWNER_WILDCARD = uniquify("u-ro-wildcard");

  /**
   * DeveloperRead holders with the same three pattern shapes, used as targets whose bindings the
   * resource owners can or cannot see.
   */
  private final String U_DEVELOPER_READ_LITERAL = uniquify("u-dr-literal");
  private final String U_DEVELOPER_READ_PREFIX = uniquify("u-dr-prefix");
  private final String U_DEVELOPER_READ_WILDCARD = uniquify("u-dr-wildcard");

  /**
   * Same literal topic-1 read as U_DEVELOPER_READ_LITERAL but in env-2's Kafka scope; it shows up
   * only when the lookup is made at ORG_SCOPE.
   */
  private final String U_ENV_2_DEVELOPER_READ_LITERAL = uniquify("u-env2-dr-literal");
  /**
   * U_RED_HERRING reads a Group named topic-1, so a lookup that matched on resource name alone
   * would pick it up; Topic rows must leave it out. U_RO_DR_MIXED holds both DeveloperRead and
   * ResourceOwner to check alterAccess per resource.
   */
  private final String U_RED_HERRING = uniquify("u-dr-herring");
  private final String U_RO_DR_MIXED = uniquify("u-ro-dr-mixed");

  /**
   * DeveloperWrite on TransactionalId tid-1, the only TransactionalId binding in the lkc-1 Kafka
   * scope.
   */
  private final String U_DEVELOPER_WRITE_TRANSID = uniquify("u-dw-transid");

  /**
   * Org 2 admin chain, built in setup from ORG_2_SCOPE downward and used as callers in the
   * cross-org rows.
   */
  private final String U_ORG_2_ADMIN = uniquify("u-org2adm");
  private final String U_ORG_2_ENV_1_ADMIN = uniquify("org2-env1-admin");
  private final String U_ORG_2_ENV_1_CLUSTER_1_ADMIN = uniquify("org2-env1-cluster1-admin");
  /**
   * The overlap principals get their bindings inside their own tests, not in setUpUsers.
   */
  private final String U_ORG_2_OVERLAP = uniquify("u-ro-overlap");
  private final String U_ORG_2_OVERLAP_WILDCARD = uniquify("u-ro-overlap-wildcard");

  // Clients per user
  private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

  /**
   * Each user in this list is created through ldapCrud and gets a client; tests fetch clients with
   * retrofitClients.get, which returns null for a name missing here, so a caller used in a row
   * must be listed.
   */
  private final List<String> users =
      Arrays.asList(
          U_ORG_ADMIN,
          U_ENV_1_ADMIN,
          U_ENV_2_ADMIN,
          U_ENV_1_CLUSTER_1_ADMIN,
          U_MULTI_ADMIN,
          U_REDUNDANT_ADMIN,
          U_METRICS_VIEWER,
          U_RESOURCE_OWNER_LITERAL,
          U_RESOURCE_OWNER_PREFIX,
          U_RESOURCE_OWNER_WILDCARD,
          U_ENV_2_DEVELOPER_READ_LITERAL,
          U_DEVELOPER_READ_LITERAL,
          U_DEVELOPER_READ_PREFIX,
          U_DEVELOPER_READ_WILDCARD,
          U_RED_HERRING,
          U_RO_DR_MIXED,
          U_DEVELOPER_WRITE_TRANSID,
          U_ORG_2_ADMIN,
          U_ORG_2_ENV_1_ADMIN,
          U_ORG_2_ENV_1_CLUSTER_1_ADMIN,
          U_ORG_2_OVERLAP,
          U_ORG_2_OVERLAP_WILDCARD);

  /**
   * Runs once before the tests of this class, so every data-provider row sees the full set of
   * grants made here.
   */
  @BeforeClass
  public void setUpUsers() throws Exception {
    // Users are created before any client is built or role granted, so every later step refers to
    // an existing user.
    ldapCrud.createUsers(users);
    // One client per user, all pointed at the same host and actualMdsPort; the user name given to
    // the factory is how each test picks who makes the request.
    for (String user : users) {
      retrofitClients.put(
          user, V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    }

    // The first grant comes from suClient, the only caller in setup not tied to a test user; each
    // later org 1 grant is issued by U_ORG_ADMIN or by an env admin that this chain created.
    Response<Void> response = suClient
        .addClusterRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin", ORG_SCOPE)
        .execute();
    // Every step asserts success, so a failed grant stops setup here instead of surfacing later as
    // a wrong count in a data-driven test.
    assertTrue(response.isSuccessful());
    // Delegated grants: these are issued by U_ORG_ADMIN and rely on the OrganizationAdmin grant
    // just above, so they must run after it.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_ENV_1_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE).execute().isSuccessful());
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_ENV_2_ADMIN, "EnvironmentAdmin", ENV_2_SCOPE).execute().isSuccessful());

    // Cluster admins are granted by the env admins themselves, one level further down, so these
    // lines rely on the EnvironmentAdmin grants above.
    assertTrue(retrofitClients.get(U_ENV_1_ADMIN).addClusterRoleForPrincipal("User:" + U_ENV_1_CLUSTER_1_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE).execute().isSuccessful());
    assertTrue(retrofitClients.get(U_ENV_2_ADMIN).addClusterRoleForPrincipal("User:" + U_ENV_2_CLUSTER_1_ADMIN, "CloudClusterAdmin", ENV_2_CLUSTER_1_SCOPE).execute().isSuccessful());

    // u-multi-admin has role to kafka both at environment and cluster levels
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_MULTI_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE).execute().isSuccessful());
    // A second binding for the same principal at a nested scope; the self lookups expect both
    // bindings back for this user.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_MULTI_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE).execute().isSuccessful());

    // u-redundant-admin has role to kafka at org, environment and cluster levels
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_REDUNDANT_ADMIN, "OrganizationAdmin", ORG_SCOPE).execute().isSuccessful());
    // Holding roles at three nested levels checks that results keep the lower bindings next to the
    // OrganizationAdmin one: lookupRoleBindings expects all three.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_REDUNDANT_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE).execute().isSuccessful());
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_REDUNDANT_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE).execute().isSuccessful());

    // Granted at ORG_SCOPE only, so this principal has no binding at any environment or cluster.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + U_METRICS_VIEWER, "MetricsViewer", ORG_SCOPE).execute().isSuccessful());

    // u-resource-owner-literal owns topic "topic-1" on ENV_1_CLUSTER_1: lkc-1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_RESOURCE_OWNER_LITERAL, "ResourceOwner", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL)))).execute().isSuccessful());
    // u-resource-owner-prefix has access to all topics with prefix "topic-" on ENV_1_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_RESOURCE_OWNER_PREFIX, "ResourceOwner", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "topic-", PatternType.PREFIXED)))).execute().isSuccessful());
    // u-resource-owner-wildcard has access to all topics with name * on ENV_1_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_RESOURCE_OWNER_WILDCARD, "ResourceOwner", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "*", PatternType.LITERAL)))).execute().isSuccessful());

    // All developer, and resource owner addition below will be done by org admin.

    // u-developer-read-literal has access to all Read topics with name topic-1 on ENV_1_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_DEVELOPER_READ_LITERAL, "DeveloperRead", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL)))).execute().isSuccessful());
    // u-developer-read-prefix has access to all Read topics with name topic- on ENV_1_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_DEVELOPER_READ_PREFIX, "DeveloperRead", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "topic-", PatternType.PREFIXED)))).execute().isSuccessful());

    // u-developer-read-wildcard has access to all Read topics with name * on ENV_1_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_DEVELOPER_READ_WILDCARD, "DeveloperRead", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "*", PatternType.LITERAL)))).execute().isSuccessful());

    // u-env-2-developer-read-literal has access to all Read topics with name topic-1 on ENV_2_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_ENV_2_DEVELOPER_READ_LITERAL, "DeveloperRead", new ResourcesRequest(ENV_2_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL)))).execute().isSuccessful());

    // u-dr-herring should have no impact on actual resources
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_RED_HERRING, "DeveloperRead", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Group", "topic-1", PatternType.LITERAL)))).execute().isSuccessful());

    // u-ro-dr-mixed is a DeveloperRead on owned-1 and unowned-2 and ResourceOwner on owned-1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_RO_DR_MIXED, "DeveloperRead", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Arrays.asList(new ResourcePattern("Topic", "owned-1", PatternType.LITERAL), new ResourcePattern("Topic", "unowned-2", PatternType.LITERAL)))).execute().isSuccessful());
    // A second request for the same principal with a different role on owned-1 only; the managed
    // lookup later expects the DeveloperRead binding returned per topic, with alterAccess true
    // only where ResourceOwner also applies.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_RO_DR_MIXED, "ResourceOwner", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("Topic", "owned-1", PatternType.LITERAL)))).execute().isSuccessful());

    // u-dw-transid has access to write transactional-id tid-1 on ENV_1_CLUSTER_1
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addRoleResourcesForPrincipal("User:" + U_DEVELOPER_WRITE_TRANSID, "DeveloperWrite", new ResourcesRequest(ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.singletonList(new ResourcePattern("TransactionalId", "tid-1", PatternType.LITERAL)))).execute().isSuccessful());

    // Org 2 is seeded the same way, starting again from suClient; org 2 principals get no role in
    // org 1, which the cross-org rows depend on.
    assertTrue(suClient.addClusterRoleForPrincipal(RoleCrudUtil.kafkaPrincipalString(U_ORG_2_ADMIN), "OrganizationAdmin", ORG_2_SCOPE).execute().isSuccessful());
    // Each org 2 grant is issued by the principal granted just before it, so these three lines
    // must keep their order.
    assertTrue(retrofitClients.get(U_ORG_2_ADMIN).addClusterRoleForPrincipal("User:" + U_ORG_2_ENV_1_ADMIN, "EnvironmentAdmin", ORG_2_ENV_1_SCOPE).execute().isSuccessful());
    assertTrue(retrofitClients.get(U_ORG_2_ENV_1_ADMIN).addClusterRoleForPrincipal("User:" + U_ORG_2_ENV_1_CLUSTER_1_ADMIN, "CloudClusterAdmin", ORG_2_ENV_1_CLUSTER_1_SCOPE).execute().isSuccessful());
  }

  /**
   * Rows run in parallel; each row only reads the clients and the setup grants.
   */
  @DataProvider(parallel = true)
  public Object[][] managedRoleBindingsAtScope() {
    // Shared empty list for scopes that hold no bindings at all.
    List<RoleBinding> noBindings = Collections.emptyList();

    // Expected lists are compared by position against the response, so their order has to match
    // the order the server returns rather than the order of the grants: U_ORG_ADMIN, granted
    // first, is listed last here.
    List<RoleBinding> expectedOrgBindings =  Arrays.asList(
        new RoleBinding(new KafkaPrincipal("User", U_METRICS_VIEWER), "MetricsViewer", ORG_SCOPE.scope(), Collections.emptySet()),
        new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet()),
        new RoleBinding(new KafkaPrincipal("User", U_ORG_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet())
    );

    // MetricsViewer can list ORG_SCOPE but is expected to see only its own binding there.
    List<RoleBinding> expectedMetricsViewerBindings = Collections.singletonList(
        new RoleBinding(new KafkaPrincipal("User", U_METRICS_VIEWER), "MetricsViewer", ORG_SCOPE.scope(), Collections.emptySet())
    );

    // Only the EnvironmentAdmin bindings at ENV_1_SCOPE itself; the CloudClusterAdmin bindings at
    // lkc-1 under it are not expected, so this lookup covers one exact scope.
    List<RoleBinding> expectedEnv1Bindings =  Arrays.asList(
        new RoleBinding(new KafkaPrincipal("User", U_ENV_1_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
        new RoleBinding(new KafkaPrincipal("User", U_MULTI_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
        new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet())
    );

    List<RoleBinding> expectedEnv2Bindings =  Collections.singletonList(
        new RoleBinding(new KafkaPrincipal("User", U_ENV_2_ADMIN), "EnvironmentAdmin", ENV_2_SCOPE.scope(), Collections.emptySet())
    );

    // Only the bindings at the lkc-1 cloud-cluster scope; the resource bindings in its Kafka scope
    // are not listed, they are covered by managedResourceRoleBindings.
    List<RoleBinding> expectedEnv1Cluster1Bindings =  Arrays.asList(
        new RoleBinding(new KafkaPrincipal("User", U_ENV_1_CLUSTER_1_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet()),
        new RoleBinding(new KafkaPrincipal("User", U_MULTI_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet()),
        new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
    );

    //User, MdsScope, Expected Http Status, Expected Bindings, Alter Access
    return new Object[][] {
        // At org level (ORG_SCOPE): Only Org admins can alter access
        {U_ORG_ADMIN, ORG_SCOPE, 200, expectedOrgBindings, true},
        {U_REDUNDANT_ADMIN, ORG_SCOPE, 200, expectedOrgBindings, true},
        {U_ENV_1_ADMIN, ORG_SCOPE, 403, null, false},
        {U_ENV_2_ADMIN, ORG_SCOPE, 403, null, false},
        {U_ENV_1_CLUSTER_1_ADMIN, ORG_SCOPE, 403, null, false},
        {U_MULTI_ADMIN, ORG_SCOPE, 403, null, false},
        {U_METRICS_VIEWER, ORG_SCOPE, 200, expectedMetricsViewerBindings, false},

        // At environment ENV_1_SCOPE: Org admin and enviornment admins can alter access
        // Cluster admins cannot alter access
        {U_ORG_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
        {U_ENV_1_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
        {U_MULTI_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
        {U_REDUNDANT_ADMIN, ENV_1_SCOPE, 200, expectedEnv1Bindings, true},
        {U_ENV_2_ADMIN, ENV_1_SCOPE, 403, null, false},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_SCOPE, 403, null, false},
        {U_METRICS_VIEWER, ENV_1_SCOPE, 403, null, false},

        // At environment ENV_2_SCOPE
        {U_ORG_ADMIN, ENV_2_SCOPE, 200, expectedEnv2Bindings, true},
        {U_ENV_2_ADMIN, ENV_2_SCOPE, 200, expectedEnv2Bindings, true},
        {U_ENV_1_ADMIN, ENV_2_SCOPE, 403, null, false},
        {U_MULTI_ADMIN, ENV_2_SCOPE, 403, null, false},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_2_SCOPE, 403, null, false},
        {U_METRICS_VIEWER, ENV_2_SCOPE, 403, null, false},

        // At cluster ENV_1_CLUSTER_1_SCOPE: org admin, environment admin and cluster admin can alter acess
        {U_ORG_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
        {U_ENV_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
        {U_MULTI_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
        {U_REDUNDANT_ADMIN, ENV_1_CLUSTER_1_SCOPE, 200, expectedEnv1Cluster1Bindings, true},
        {U_ENV_2_ADMIN, ENV_1_CLUSTER_1_SCOPE, 403, null, false},
        {U_METRICS_VIEWER, ENV_1_CLUSTER_1_SCOPE, 403, null, false},

        // At cluster ENV_1_CLUSTER_2_SCOPE, and all of ENV_1_CLUSTER_1 bindings should not be visible since they
        // have no rolebindings in ENV_1_CLUSTER_2_SCOPE.
        {U_ORG_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, true},
        {U_ENV_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, true},
        {U_MULTI_ADMIN, ENV_1_CLUSTER_2_SCOPE, 200, noBindings, true},
        {U_ENV_2_ADMIN, ENV_1_CLUSTER_2_SCOPE, 403, null, false},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, 403, null, false},
        {U_METRICS_VIEWER, ENV_1_CLUSTER_2_SCOPE, 403, null, false},
    };
  }

  /**
   * Calls managedRoleBindingsAtScope as the given principal; on 403 rows expectedBindings is null
   * and is not read, because the body check sits behind isSuccessful.
   */
  @Test(dataProvider = "managedRoleBindingsAtScope")
  public void test_managedRoleBindingsAtScope(String principal, MdsScope mdsScope,
      Integer httpCode, List<RoleBinding> expectedBindings, Boolean alterAccess) throws Exception {
    V2RbacRestApi selfRbacRestApi = retrofitClients.get(principal);
    Response<List<ManagedRoleBinding>> response =
        selfRbacRestApi.managedRoleBindingsAtScope(mdsScope).execute();
    // Status is checked first, so a 200 where 403 is expected fails here rather than at the size
    // check.
    assertEquals(response.code(), (int) httpCode);
    if (response.isSuccessful()) {
      List<ManagedRoleBinding> results = response.body();
      // Size is checked before the loop, so missing or extra bindings fail with a clear count and
      // the index loop cannot run past expectedBindings.
      assertEquals(results.size(), expectedBindings.size());

      for (int i = 0; i < results.size(); i++) {
        // alterAccess is one value per row, so every returned binding in a row must share it: true
        // for U_ORG_ADMIN at ENV_1_SCOPE, false for U_METRICS_VIEWER at ORG_SCOPE.
        assertEquals(results.get(i).alterAccess, (boolean) alterAccess);
        // Position-wise equality: results.get(i) must equal expectedBindings.get(i), and the index
        // goes into the failure message.
        assertEquals(results.get(i).roleBinding, expectedBindings.get(i), "Differ at " + i);
      }
    }
  }

  /**
   * Managed bindings inside the lkc-1 Kafka scope, optionally filtered by resource type, as seen
   * by admins, resource owners and developers.
   */
  @DataProvider(parallel = true)
  public Object[][] managedResourceRoleBindings() {
    List<RoleBinding> noBindings = Collections.emptyList();

    // All 10 bindings in the lkc-1 Kafka scope, in the order the server is expected to return
    // them; the filtered rows derive their expectations from this list and so inherit its order.
    List<RoleBinding> allEnv1Cluster1KafkaBindings = Arrays.asList(
        new RoleBinding(
            new KafkaPrincipal("User", U_RED_HERRING),
            "DeveloperRead",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Group", "topic-1", PatternType.LITERAL))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_READ_LITERAL),
            "DeveloperRead",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_READ_PREFIX),
            "DeveloperRead",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "topic-", PatternType.PREFIXED))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_READ_WILDCARD),
            "DeveloperRead",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "*", PatternType.LITERAL))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_WRITE_TRANSID),
            "DeveloperWrite",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("TransactionalId", "tid-1", PatternType.LITERAL))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_RO_DR_MIXED),
            "DeveloperRead",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Arrays.asList(
                new ResourcePattern("Topic", "owned-1", PatternType.LITERAL),
                new ResourcePattern("Topic", "unowned-2", PatternType.LITERAL)
            )
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_RO_DR_MIXED),
            "ResourceOwner",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "owned-1", PatternType.LITERAL))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_RESOURCE_OWNER_LITERAL),
            "ResourceOwner",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_RESOURCE_OWNER_PREFIX),
            "ResourceOwner",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "topic-", PatternType.PREFIXED))
        ),
        new RoleBinding(
            new KafkaPrincipal("User", U_RESOURCE_OWNER_WILDCARD),
            "ResourceOwner",
            ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(),
            Collections.singletonList(new ResourcePattern("Topic", "*", PatternType.LITERAL))
        )
    );

    // One true per binding, 10 in all, since each admin row that can see this scope is expected to
    // alter every binding in it.
    List<Boolean> allTrue = allEnv1Cluster1KafkaBindings.stream().map(x -> true).collect(Collectors.toList());

    // User, Expected Bindings, Expected Alter Access, resourcetype, Http Status
    return new Object[][] {
        // Resource Type parameter: passing null
        {U_ORG_ADMIN, allEnv1Cluster1KafkaBindings, allTrue, null, 200},
        {U_ENV_1_ADMIN, allEnv1Cluster1KafkaBindings, allTrue, null, 200},
        {U_ENV_1_CLUSTER_1_ADMIN, allEnv1Cluster1KafkaBindings, allTrue, null, 200},
        {U_MULTI_ADMIN, allEnv1Cluster1KafkaBindings, allTrue, null, 200},
        {U_REDUNDANT_ADMIN, allEnv1Cluster1KafkaBindings, allTrue, null, 200},


        // Org 2 admin and env 2 admin have no access to ENV_1_CLUSTER_1
        {U_ORG_2_ADMIN, noBindings, Collections.emptyList(), null, 403},
        {U_ENV_2_ADMIN, noBindings, Collections.emptyList(), null, 403},

        // With Literal, Prefixed, and Wildcard Resource Owner
        {U_RESOURCE_OWNER_LITERAL, allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.resources().stream().allMatch(rp -> rp.resourceType().name().equals("Topic") && rp.name().equals("topic-1"))).collect(Collectors.toList()), Collections.nCopies(2, true), null, 200},
        {U_RESOURCE_OWNER_PREFIX, allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.resources().stream().allMatch(rp -> rp.resourceType().name().equals("Topic") && rp.name().startsWith("topic-"))).collect(Collectors.toList()), Collections.nCopies(4, true), null, 200},
        {U_RESOURCE_OWNER_WILDCARD, allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.resources().stream().allMatch(rp -> rp.resourceType().name().equals("Topic"))).collect(Collectors.toList()), Collections.nCopies(8, true), null, 200},

        // With Literal, Prefixed, and Wildcard Developer Read. Only Org or Env admin can change the role bindings
        // The users can only see their rolebinding.
        {U_DEVELOPER_READ_LITERAL,  allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.principal().getName().equals(U_DEVELOPER_READ_LITERAL)).collect(Collectors.toList()), Collections.singletonList(false), null, 200},
        {U_DEVELOPER_READ_PREFIX,  allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.principal().getName().equals(U_DEVELOPER_READ_PREFIX)).collect(Collectors.toList()), Collections.singletonList(false), null, 200},
        {U_DEVELOPER_READ_WILDCARD,  allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.principal().getName().equals(U_DEVELOPER_READ_WILDCARD)).collect(Collectors.toList()), Collections.singletonList(false), null, 200},

        // With Red herring should have no impact on other query
        {U_RED_HERRING,  allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.principal().getName().equals(U_RED_HERRING)).collect(Collectors.toList()), Collections.singletonList(false), null, 200},

        // u-ro-dr-mixed is a DeveloperRead on owned-1 and unowned-2 and ResourceOwner on owned-1, and can alter only the owned-1 bindings.
        {U_RO_DR_MIXED, Arrays.asList(
            new RoleBinding(
                new KafkaPrincipal("User", U_RO_DR_MIXED), "DeveloperRead", ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(), Collections.singletonList(new ResourcePattern("Topic", "owned-1", PatternType.LITERAL))
            ),
            new RoleBinding(
                new KafkaPrincipal("User", U_RO_DR_MIXED), "DeveloperRead", ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(), Collections.singletonList(new ResourcePattern("Topic", "unowned-2", PatternType.LITERAL))
            ), new RoleBinding(
                new KafkaPrincipal("User", U_RO_DR_MIXED), "ResourceOwner", ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(), Collections.singletonList(new ResourcePattern("Topic", "owned-1", PatternType.LITERAL))
            )
        ), Arrays.asList(true, false, true), null, 200},

        // Topic resource type:
        {U_ORG_ADMIN, allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.resources().stream().allMatch(rp -> rp.resourceType().name().equals("Topic"))).collect(Collectors.toList()), Collections.nCopies(8, true), "Topic", 200},

        // Consumer group resource type:
        {U_ORG_ADMIN, allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.resources().stream().allMatch(rp -> rp.resourceType().name().equals("Group"))).collect(Collectors.toList()), Collections.nCopies(1, true), "Group", 200},

        // TransactionalId resource type:
        {U_ORG_ADMIN, allEnv1Cluster1KafkaBindings.stream().filter(rb -> rb.resources().stream().allMatch(rp -> rp.resourceType().name().equals("TransactionalId"))).collect(Collectors.toList()), Collections.nCopies(1, true), "TransactionalId", 200},
    };
  }


  /**
   * Same request as test_managedRoleBindingsAtScope, always at ENV_1_CLUSTER_1_KAFKA_SCOPE, with
   * an optional resourceType filter where null means none. Worked count for
   * U_RESOURCE_OWNER_PREFIX: the row keeps bindings whose every pattern is a Topic starting with
   * topic-, which are the literal and prefixed DeveloperRead and ResourceOwner bindings, 4 in all,
   * matching nCopies(4, true); for the wildcard owner every Topic binding qualifies, 8.
   */
  @Test(dataProvider = "managedResourceRoleBindings")
  public void test_managedResourceRoleBindings(String principal, List<RoleBinding> expectedBindings, List<Boolean> expectedAlterAccess, String resourceType, int expectedResponseCode) throws Exception {
    V2RbacRestApi selfRbacRestApi = retrofitClients.get(principal);
    // resourceType is sent as given; the null rows expect every binding the caller may see, the
    // Topic, Group and TransactionalId rows only those of that type.
    Response<List<ManagedRoleBinding>> response =
        selfRbacRestApi.managedRoleBindingsAtScope(ENV_1_CLUSTER_1_KAFKA_SCOPE, resourceType).execute();
    assertEquals(response.code(), expectedResponseCode);
    if (response.isSuccessful()) {
      List<ManagedRoleBinding> results = response.body();
      // Both expected lists are checked against the result size, so a row whose alterAccess list
      // is shorter than its bindings fails here; 403 rows skip both.
      assertEquals(results.size(), expectedBindings.size());
      assertEquals(results.size(), expectedAlterAccess.size());
      for (int i = 0; i < results.size(); i++) {
        // Per-binding alterAccess: for U_RO_DR_MIXED it is true, false, true, so only the owned-1
        // bindings may be altered while the unowned-2 DeveloperRead may not.
        assertEquals(results.get(i).alterAccess, (boolean) expectedAlterAccess.get(i));
        assertEquals(results.get(i).roleBinding, expectedBindings.get(i), "Differ at " + i);
      }
    }
  }


  /**
   * Each string here is expected to get 400, including the lower-case and upper-case spellings of
   * Topic and a string of escaped characters, so resource type names are matched exactly.
   */
  @DataProvider(parallel = true)
  public Object[][] invalidResourceTypes() {
    // All invalid resource types are rejected with 400.
    return new Object[][] {
        {"NoSuchResource"},
        {""},
        {"123"},
        {"topic"},
        {"TOPIC"},
        {"Transactional ID"},
        {"\ud83d\ude42"}
    };
  }

  /**
   * Always queried as U_ORG_ADMIN, who can see this scope, so the 400 comes from the resource type
   * and not from authorization.
   */
  @Test(dataProvider = "invalidResourceTypes")
  public void test_invalidResourceTypeInManaged(String resourceType) throws IOException {
    // Bad request 400 error
    V2RbacRestApi client = retrofitClients.get(U_ORG_ADMIN);
    Response<List<ManagedRoleBinding>> response =
        client.managedRoleBindingsAtScope(ENV_1_CLUSTER_1_KAFKA_SCOPE, resourceType).execute();
    assertEquals(400, response.code());
    // Only the message prefix is checked, so any text the server appends after it does not affect
    // the result.
    assertTrue(response.errorBody().string().contains("Invalid resource type : "));
  }


  /**
   * Org 2 principals ask for managed bindings in org 1 scopes; every crossOrgPrincipals row must
   * get 403.
   */
  @Test(dataProvider = "crossOrgPrincipals")
  public void test_selfLookup_crossOrgLookupManagedRoleBindings(
      String callingPrincipal,
      String unused,
      MdsScope scope
  ) throws Exception {
    V2RbacRestApi client = retrofitClients.get(callingPrincipal);
    // Query managedRolebindings by self.
    Response<List<ManagedRoleBinding>> response = client.managedRoleBindingsAtScope(scope).execute();
    assertEquals(response.code(), 403);
  }

  /**
   * Each listed principal's own bindings over all known clusters, as a set.
   */
  @DataProvider(parallel = true)
  public Object[][] lookupRoleBindings() {
    return new Object[][]{
        // principal -> Set<RoleBinding> own rolebindings
        {
            U_ORG_ADMIN, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_ORG_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_REDUNDANT_ADMIN, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_ENV_1_ADMIN, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_ENV_1_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_ENV_2_ADMIN, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_ENV_2_ADMIN), "EnvironmentAdmin", ENV_2_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_ENV_1_CLUSTER_1_ADMIN, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_ENV_1_CLUSTER_1_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_MULTI_ADMIN, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_MULTI_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_MULTI_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        }
    };
  }

  @Test(dataProvider = "lookupRoleBindings")
  public void test_lookupRolebindings(String principal, Set<RoleBinding> expectedRoleBindings) throws Exception {
    V2RbacRestApi selfRbacRestApi = retrofitClients.get(principal);
    // The target is the caller itself, with the User: prefix; the second argument is passed as
    // null.
    Response<List<ScopeRoleBindingMapping>> response =
        selfRbacRestApi.rolebindingsForKnownClusters("User:" + principal, null).execute();

    assertEquals(response.code(), 200);
    // Collected into a set, so the comparison ignores the order of mappings and of map entries.
    Set<RoleBinding> actualBindings = new HashSet<>();
    // The response nests scope, then principal string, then role, then a pattern collection; each
    // role under a principal becomes one RoleBinding at that mapping's scope.
    for (ScopeRoleBindingMapping mapping : response.body()) {
      // scope <-> bindings
      Scope scope = mapping.scope().scope();
      for (String actualPrincipal : mapping.rolebindings().keySet()) {
        for (String role : mapping.rolebindings().get(actualPrincipal).keySet()) {
          actualBindings.add(
              new RoleBinding(
                  parseKafkaPrincipal(actualPrincipal),
                  role,
                  scope,
                  mapping.rolebindings().get(actualPrincipal).get(role)
              ));
        }
      }
    }
    // For U_REDUNDANT_ADMIN this expects three bindings at three scopes, so the lookup must return
    // bindings at every level where the principal holds a role.
    assertEquals(actualBindings, expectedRoleBindings);
  }


  /**
   * A target user's bindings at a scope and below it, as seen by a calling user.
   */
  @DataProvider(parallel = true)
  public Object[][] roleBindingsAtScope() {
    // Single-binding sets at the lkc-1 Kafka scope, reused across callers and scope levels.
    Set<RoleBinding> literalRead = Utils.mkSet(
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_READ_LITERAL), "DeveloperRead", ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(), Collections.singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL))
        )
    );
    Set<RoleBinding> prefixRead = Utils.mkSet(
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_READ_PREFIX), "DeveloperRead", ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(), Collections.singletonList(new ResourcePattern("Topic", "topic-", PatternType.PREFIXED))
        )
    );
    Set<RoleBinding> wildcardRead = Utils.mkSet(
        new RoleBinding(
            new KafkaPrincipal("User", U_DEVELOPER_READ_WILDCARD), "DeveloperRead", ENV_1_CLUSTER_1_KAFKA_SCOPE.scope(), Collections.singletonList(new ResourcePattern("Topic", "*", PatternType.LITERAL))
        )
    );

    // Rows show the scope argument reaches nested scopes: U_REDUNDANT_ADMIN at ENV_1_SCOPE returns
    // its env-1 and lkc-1 bindings but not its OrganizationAdmin one above, and U_ORG_ADMIN at
    // ENV_1_SCOPE returns nothing since its only binding sits higher. A resource owner sees a
    // DeveloperRead binding only when its own pattern covers it: the owner of prefix topic- sees
    // the topic-1 and topic- reads but not *.
    return new Object[][]{
        // callingUser, targetUser, targetScope, Set<RoleBinding> targetRolebindings
        // Targeting self
        {
            U_ORG_ADMIN, U_ORG_ADMIN, ORG_SCOPE, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_ORG_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet())
        )
        },
        {U_ORG_ADMIN, U_ORG_ADMIN, ENV_1_SCOPE, Collections.emptySet()},// OrganizationAdmin has no bindings at ENV_1
        {
            U_REDUNDANT_ADMIN, U_REDUNDANT_ADMIN, ENV_1_CLUSTER_1_SCOPE, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_REDUNDANT_ADMIN, U_REDUNDANT_ADMIN, ENV_1_SCOPE, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        },
        {
            U_REDUNDANT_ADMIN, U_REDUNDANT_ADMIN, ORG_SCOPE, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        },

        // Targeting other
        {
            U_ORG_ADMIN, U_REDUNDANT_ADMIN, ORG_SCOPE, Utils.mkSet(
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "OrganizationAdmin", ORG_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "EnvironmentAdmin", ENV_1_SCOPE.scope(), Collections.emptySet()),
            new RoleBinding(new KafkaPrincipal("User", U_REDUNDANT_ADMIN), "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE.scope(), Collections.emptySet())
        )
        },

        // Resources

        // Literal resource
        {U_ORG_ADMIN, U_DEVELOPER_READ_LITERAL, ORG_SCOPE, literalRead},
        {U_ORG_ADMIN, U_DEVELOPER_READ_LITERAL, ENV_1_SCOPE, literalRead},
        {U_ORG_ADMIN, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_SCOPE, literalRead},
        {U_ORG_ADMIN, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_KAFKA_SCOPE, literalRead},

        // The literal resource owner sees only bindings on its literal topic.
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_LITERAL, ORG_SCOPE, literalRead},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_LITERAL, ENV_1_SCOPE, literalRead},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_SCOPE, literalRead},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_KAFKA_SCOPE, literalRead},

        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_PREFIX, ORG_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_PREFIX, ENV_1_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_PREFIX, ENV_1_CLUSTER_1_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_PREFIX, ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.emptySet()},

        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_WILDCARD, ORG_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_WILDCARD, ENV_1_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_WILDCARD, ENV_1_CLUSTER_1_SCOPE,Collections.emptySet()},
        {U_RESOURCE_OWNER_LITERAL, U_DEVELOPER_READ_WILDCARD, ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.emptySet()},

        // Prefix resource
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_LITERAL, ORG_SCOPE, literalRead},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_LITERAL, ENV_1_SCOPE, literalRead},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_SCOPE, literalRead},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_KAFKA_SCOPE, literalRead},

        // Only Prefix resource owner and org owner can view bindings for DeveloperRead in prefix.
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_PREFIX, ORG_SCOPE, prefixRead},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_PREFIX, ENV_1_SCOPE, prefixRead},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_PREFIX, ENV_1_CLUSTER_1_SCOPE, prefixRead},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_PREFIX, ENV_1_CLUSTER_1_KAFKA_SCOPE, prefixRead},

        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_WILDCARD, ORG_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_WILDCARD, ENV_1_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_WILDCARD, ENV_1_CLUSTER_1_SCOPE, Collections.emptySet()},
        {U_RESOURCE_OWNER_PREFIX, U_DEVELOPER_READ_WILDCARD, ENV_1_CLUSTER_1_KAFKA_SCOPE, Collections.emptySet()},

        // Wildcard resource
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_LITERAL, ORG_SCOPE, literalRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_LITERAL, ENV_1_SCOPE, literalRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_SCOPE, literalRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_LITERAL, ENV_1_CLUSTER_1_KAFKA_SCOPE, literalRead},

        // Only wildcard resource owner and org owner can view bindings for DeveloperRead in wildcard.
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_PREFIX, ORG_SCOPE, prefixRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_PREFIX, ENV_1_SCOPE, prefixRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_PREFIX, ENV_1_CLUSTER_1_SCOPE, prefixRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_PREFIX, ENV_1_CLUSTER_1_KAFKA_SCOPE, prefixRead},

        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_WILDCARD, ORG_SCOPE, wildcardRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_WILDCARD, ENV_1_SCOPE, wildcardRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_WILDCARD, ENV_1_CLUSTER_1_SCOPE, wildcardRead},
        {U_RESOURCE_OWNER_WILDCARD, U_DEVELOPER_READ_WILDCARD, ENV_1_CLUSTER_1_KAFKA_SCOPE, wildcardRead}
    };
  }

  @Test(dataProvider = "roleBindingsAtScope")
  public void test_lookupRolebindingsAtScope(
      String callingPrincipal,
      String targetPrincipal,
      MdsScope targetScope,
      Set<RoleBinding> expectedRolebindings) throws Exception {
    V2RbacRestApi callerRbacRestApi = retrofitClients.get(callingPrincipal);
    // The caller and the target may differ; the target is sent with the User: prefix.
    Response<List<ScopeRoleBindingMapping>> response = callerRbacRestApi.rolebindingsForPrincipalInScope("User:" + targetPrincipal, targetScope).execute();
    // Every row expects 200; a binding the caller cannot see shows up as an empty set, not as 403.
    assertEquals(response.code(), 200);

    // Flattened into a set of RoleBinding, so order in the response does not matter.
    Set<RoleBinding> actualRolebindings = convertToRolebindings(response.body());
    assertEquals(actualRolebindings, expectedRolebindings);
  }

  /**
   * For each crossOrgPrincipals row the org 2 caller asks about six org 1 principals in turn, and
   * each request must get 403; the first other status stops the loop with an assertion error.
   */
  @Test(dataProvider = "crossOrgPrincipals")
  public void test_crossOrgLookupRolebindings(
      String org2CallingPrincipal,
      String unused,
      MdsScope scope) throws Exception {
    V2RbacRestApi callerRbacRestApi = retrofitClients.get(org2CallingPrincipal);
      for (String user : Arrays
          .asList(U_ORG_ADMIN, U_ENV_1_ADMIN, U_ENV_2_ADMIN, U_ENV_1_CLUSTER_1_ADMIN,
              U_MULTI_ADMIN, U_REDUNDANT_ADMIN)) {
        Response<List<ScopeRoleBindingMapping>> response = callerRbacRestApi.rolebindingsForPrincipalInScope(
            "User:" + user, scope).execute();
        assertEquals(response.code(), 403);
      }
  }

  /**
   * Principals holding a role at exactly the given scope, queried by U_ORG_ADMIN.
   */
  @DataProvider(parallel = true)
  public Object[][] org1PrincipalsWithValidRole() {
    // Role and scope pairs without holders expect 200 with an empty set: EnvironmentAdmin at
    // ORG_SCOPE is empty although env admins exist below it, so this lookup does not descend into
    // child scopes.
    return new Object[][]{
        {"OrganizationAdmin", ORG_SCOPE, ImmutableSet.of("User:" + U_ORG_ADMIN, "User:" + U_REDUNDANT_ADMIN)},
        {"EnvironmentAdmin", ENV_1_SCOPE, ImmutableSet.of("User:" + U_ENV_1_ADMIN, "User:" + U_MULTI_ADMIN, "User:" + U_REDUNDANT_ADMIN)},
        {"EnvironmentAdmin", ENV_2_SCOPE, ImmutableSet.of("User:" + U_ENV_2_ADMIN)},
        {"CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE, ImmutableSet.of("User:" + U_ENV_1_CLUSTER_1_ADMIN, "User:" + U_MULTI_ADMIN, "User:" + U_REDUNDANT_ADMIN)},
        // empty results.
        {"EnvironmentAdmin", ORG_SCOPE, Collections.EMPTY_SET},
        {"OrganizationAdmin", ENV_2_SCOPE, Collections.EMPTY_SET},
        {"EnvironmentAdmin", ENV_1_CLUSTER_1_SCOPE, Collections.EMPTY_SET},
        // empty env
        {"EnvironmentAdmin", childScope(ORG_SCOPE, "environment=EmptyEnv"), Collections.EMPTY_SET},
    };
  }

  @Test(dataProvider = "org1PrincipalsWithValidRole")
  public void test_org1AdminLookupPrincipals(String roleName,
                                             MdsScope scope,
                                             Set<String> expectedPrincipals
  ) throws Exception {
    // Every row is queried as the org 1 OrganizationAdmin, so all of them expect 200.
    V2RbacRestApi orgAdminClient = retrofitClients.get(U_ORG_ADMIN);
    Response<List<String>> response = orgAdminClient.getPrincipalsWithRole(roleName, scope).execute();
    assertEquals(response.code(), 200);
    // A raw HashSet is built from the body so the comparison ignores order and duplicates; Set
    // equality holds across ImmutableSet, HashSet and EMPTY_SET.
    assertEquals(new HashSet(response.body()),
        expectedPrincipals,
        "Actual response:" + response.body()
    );
  }

  /**
   * Principal lookups made by the environment 1 admin of org 1.
   */
  @DataProvider(parallel = true)
  public Object[][] org1_envPrincipalsWithValidRole() {
    // Same lookup made by U_ENV_1_ADMIN: 200 only inside env-1, for the environment itself and
    // lkc-1 under it; the organization, env-2, its cluster and an environment with no bindings all
    // give 403.
    return new Object[][]{
        // No Org admin access
        {"OrganizationAdmin", ORG_SCOPE, 403, null},
        {"EnvironmentAdmin", ORG_SCOPE, 403, null},

        // Own environment access
        {
            "EnvironmentAdmin", ENV_1_SCOPE, 200,
            ImmutableSet.of("User:" + U_ENV_1_ADMIN, "User:" + U_MULTI_ADMIN, "User:" + U_REDUNDANT_ADMIN)
        },

        // Cluster access inside own environment
        {
            "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE, 200,
            ImmutableSet.of("User:" + U_ENV_1_CLUSTER_1_ADMIN, "User:" + U_MULTI_ADMIN, "User:" + U_REDUNDANT_ADMIN)
        },

        // env doesn't contain rolebinding for user or not valid at all.
        {"EnvironmentAdmin", ENV_2_SCOPE, 403, null},
        {"OrganizationAdmin", ENV_2_SCOPE, 403, null},

        // empty environment, and a cluster in another environment
        {"EnvironmentAdmin", childScope(ORG_SCOPE, "environment=EmptyEnv"), 403, null},
        {"CloudClusterAdmin", ENV_2_CLUSTER_1_SCOPE, 403, null},
    };
  }

  @Test(dataProvider = "org1_envPrincipalsWithValidRole")
  public void test_envAdminLookupPrincipals(
      String roleName,
      MdsScope scope,
      int expectedStatusCode,
      Set<String> expectedPrincipals
  ) throws Exception {
    V2RbacRestApi envAdminClient = retrofitClients.get(U_ENV_1_ADMIN);
    Response<List<String>> response = envAdminClient.getPrincipalsWithRole(roleName, scope).execute();
    assertEquals(response.code(), expectedStatusCode);
    // The body is checked only on success; the 403 rows carry a null expected set that is not
    // read.
    if (response.isSuccessful()) {
      assertEquals(new HashSet(response.body()),
          expectedPrincipals,
          "Actual response:" + response.body()
      );
    }
  }

  /**
   * Shared by three cross-org tests; each row pairs an org 2 caller with an org 1 scope and
   * expects 403.
   */
  @DataProvider(parallel = true)
  public Object[][] crossOrgPrincipals() {
    // The EmptyEnv row checks that an org 1 scope with no bindings is still refused to an org 2
    // principal.
    return new Object[][]{
        // org2CallingUser, roleName, targetScope
        {U_ORG_2_ADMIN, "OrganizationAdmin", ORG_SCOPE},
        {U_ORG_2_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE},
        {U_ORG_2_ENV_1_ADMIN, "EnvironmentAdmin", ENV_1_SCOPE},
        {U_ORG_2_ADMIN, "CloudClusterAdmin", ENV_1_CLUSTER_1_SCOPE},

        // Empty Env doesn't matter
        {U_ORG_2_ADMIN, "EnvironmentAdmin", childScope(ORG_SCOPE, "environment=EmptyEnv")}
    };
  }

  @Test(dataProvider = "crossOrgPrincipals")
  public void test_crossOrgLookupPrincipals(
      String org2CallingPrincipal,
      String roleName,
      MdsScope scope) throws Exception {
    V2RbacRestApi client = retrofitClients.get(org2CallingPrincipal);
    // The role name column is sent here, so each row names a role that exists at its scope in org
    // 1.
    Response<List<String>> response = client.getPrincipalsWithRole(roleName, scope).execute();

    // Forbidden 403 error
    assertEquals(response.code(), 403);
  }

  /**
   * MdsScope.of(null) sends a scope with no value; either 400 or 403 is accepted, since the test
   * only requires the request to be refused.
   */
  @Test
  public void test_lookupPrincipalWithInvalidScope() throws Exception {
    V2RbacRestApi callerRbacRestApi = retrofitClients.get(U_ORG_ADMIN);
    Response<List<String>> response = callerRbacRestApi
        .getPrincipalsWithRole("EnvironmentAdmin", MdsScope.of(null)).execute();

    // Invalid scope
    // Bad request 400 error
    // Or Forbidden Exception 403
    assertTrue(response.code() == 400 || response.code() == 403);
  }

  @Test
  public void test_lookupPrincipalWithInvalidRole() throws Exception {
    V2RbacRestApi callerRbacRestApi = retrofitClients.get(U_ORG_ADMIN);
    // This role name matches no known role, so the reply is expected to be 400 with an error body
    // naming the role problem.
    Response<List<String>> response = callerRbacRestApi
        .getPrincipalsWithRole("EnvironemntAdmin", ORG_SCOPE).execute();

    // Bad request 400 error
    assertEquals(response.code(), 400);
    // The error body is read once into responseMsg and then checked for its prefix.
    String responseMsg = response.errorBody().string();
    assertTrue(responseMsg.contains("Invalid role name :"));
  }

  /**
   * Builds the literal * pattern that admin lookups are expected to return for a resource type;
   * clusterResourceLookup uses it for the Topic case.
   */
  private ResourcePattern wildcardResourcePattern(String resourceType) {
    return new ResourcePattern(resourceType, "*", PatternType.LITERAL);
  }

  /**
   * Caller and scope map to whether the caller may alter access there; the org 2 row shows that no
   * access gives 200 with an empty list, not 403.
   */
  @DataProvider(parallel = true)
  public Object[][] adminResourceLookup() {
    return new Object[][]{
        // callingPrincipal, scope -> canAlterAccess
        // Organization
        {U_ORG_ADMIN, ORG_SCOPE, true},
        {U_ENV_1_ADMIN, ORG_SCOPE, false},
        {U_ENV_1_CLUSTER_1_ADMIN, ORG_SCOPE, false},

        // Org admin cannot alter access in Org 2
        {U_ORG_ADMIN, ORG_2_SCOPE, false},

        // Environment
        {U_ORG_ADMIN, ENV_1_SCOPE, true},
        {U_ENV_1_ADMIN, ENV_1_SCOPE, true},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_SCOPE, false},
        {U_ENV_1_ADMIN, ENV_2_SCOPE, false},

        // Cluster
        {U_ORG_ADMIN, ENV_1_CLUSTER_1_SCOPE, true},
        {U_ENV_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, true},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_SCOPE, true},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_2_SCOPE, false},

        // Kafka
        {U_ORG_ADMIN, ENV_1_CLUSTER_1_KAFKA_SCOPE, true},
        {U_ENV_1_ADMIN, ENV_1_CLUSTER_1_KAFKA_SCOPE, true},
        {U_ENV_1_CLUSTER_1_ADMIN, ENV_1_CLUSTER_1_KAFKA_SCOPE, true},
    };
  }

  /**
   * Admins that can alter access in the scope get a wildcard pattern for each checked resource type;
   * otherwise empty results are returned.
   */
  @Test(dataProvider = "adminResourceLookup")
  public void test_lookupAllowedResourcePatternsForAdmin(
      String callingPrincipal,
      MdsScope scope,
      boolean expected
  ) throws Exception {
    // Three lookups per row with different resource types and operations, all of which must agree
    // with the same expected flag.
    V2RbacRestApi client = retrofitClients.get(callingPrincipal);

    // Topic and Create: an admin who can alter access here gets a single literal * Topic pattern.
    Response<List<ResourcePattern>> response = client
        .allowedResourcePatternsForSelf("Topic", "Create", scope).execute();

    assertEquals(response.code(), 200);
    assertEquals(
        response.body(),
        (expected
            ? singletonList(new ResourcePattern("Topic", "*", PatternType.LITERAL))
            : emptyList())
    );


    // Group and Read, expected to follow the same rule as Topic.
    Response<List<ResourcePattern>> response1 = client
        .allowedResourcePatternsForSelf("Group", "Read", scope).execute();

    assertEquals(response1.code(), 200);
    assertEquals(
        response1.body(),
        (expected
            ? singletonList(new ResourcePattern("Group", "*", PatternType.LITERAL))
            : emptyList())
    );

    // TransactionalId and Write, again the same rule.
    Response<List<ResourcePattern>> response2 = client
        .allowedResourcePatternsForSelf("TransactionalId", "Write", scope).execute();

    assertEquals(response2.code(), 200);
    assertEquals(
        response2.body(),
        (expected
            ? singletonList(new ResourcePattern("TransactionalId", "*", PatternType.LITERAL))
            : emptyList())
    );
  }

  /**
   * Resource patterns the caller may use for a given type and operation in the lkc-1 Kafka scope.
   */
  @DataProvider(parallel = true)
  public Object[][] clusterResourceLookup() {
    List<ResourcePattern> wildcardTopic = singletonList(wildcardResourcePattern("Topic"));
    List<ResourcePattern> prefixedTopic = singletonList(new ResourcePattern("Topic", "topic-", PatternType.PREFIXED));
    List<ResourcePattern> literalTopic = singletonList(new ResourcePattern("Topic", "topic-1", PatternType.LITERAL));
    // Results follow the role per operation: ResourceOwner covers Create and Read, DeveloperRead
    // only Read, so U_RO_DR_MIXED gets owned-1 for Create but owned-1 and unowned-2 for Read. None
    // of the Topic bindings yields a Group or TransactionalId pattern, so those rows are empty
    // except for the holder of that type.
    return new Object[][]{
        // callingPrincipal, resourceType, operation -> expectedResourceAccess
        {U_RESOURCE_OWNER_WILDCARD, "Topic", "Create", wildcardTopic},
        {U_RESOURCE_OWNER_PREFIX, "Topic", "Create", prefixedTopic},
        {U_RESOURCE_OWNER_LITERAL, "Topic", "Create", literalTopic},
        {U_RO_DR_MIXED, "Topic", "Create", Collections
            .singletonList(new ResourcePattern("Topic", "owned-1", PatternType.LITERAL))},
        {U_DEVELOPER_READ_WILDCARD, "Topic", "Create", emptyList()},
        {U_DEVELOPER_READ_PREFIX, "Topic", "Create", emptyList()},
        {U_DEVELOPER_READ_LITERAL, "Topic", "Create", emptyList()},

        {U_RESOURCE_OWNER_WILDCARD, "Topic", "Read", wildcardTopic},
        {U_RESOURCE_OWNER_PREFIX, "Topic", "Read", prefixedTopic},
        {U_RESOURCE_OWNER_LITERAL, "Topic", "Read", literalTopic},
        {U_RO_DR_MIXED, "Topic", "Read", Arrays.asList(
            new ResourcePattern("Topic", "owned-1", PatternType.LITERAL),
            new ResourcePattern("Topic", "unowned-2", PatternType.LITERAL)
        )},
        {U_DEVELOPER_READ_WILDCARD, "Topic", "Read", wildcardTopic},
        {U_DEVELOPER_READ_PREFIX, "Topic", "Read", prefixedTopic},
        {U_DEVELOPER_READ_LITERAL, "Topic", "Read", literalTopic},

        {U_RESOURCE_OWNER_WILDCARD, "Group", "Read", emptyList()},
        {U_RESOURCE_OWNER_PREFIX, "Group", "Read", emptyList()},
        {U_RESOURCE_OWNER_LITERAL, "Group", "Read", emptyList()},
        {U_RO_DR_MIXED, "Group", "Read", emptyList()},
        {U_DEVELOPER_READ_WILDCARD, "Group", "Read", emptyList()},
        {U_DEVELOPER_READ_PREFIX, "Group", "Read", emptyList()},
        {U_DEVELOPER_READ_LITERAL, "Group", "Read", emptyList()},
        {U_RED_HERRING, "Group", "Read", Collections
            .singletonList(new ResourcePattern("Group", "topic-1", PatternType.LITERAL))},

        // TransactionalId Resource
        {U_RESOURCE_OWNER_WILDCARD, "TransactionalId", "Write", emptyList()},
        {U_RESOURCE_OWNER_PREFIX, "TransactionalId", "Write", emptyList()},
        {U_RESOURCE_OWNER_LITERAL, "TransactionalId", "Write", emptyList()},
        {U_RO_DR_MIXED, "TransactionalId", "Write", emptyList()},
        {U_DEVELOPER_READ_WILDCARD, "TransactionalId", "Write", emptyList()},
        {U_DEVELOPER_READ_PREFIX, "TransactionalId", "Write", emptyList()},
        {U_DEVELOPER_READ_LITERAL, "TransactionalId", "Write", emptyList()},
        {U_DEVELOPER_WRITE_TRANSID, "TransactionalId", "Write",
            Collections.singletonList(new ResourcePattern("TransactionalId", "tid-1", PatternType.LITERAL))},
    };
  }

  @Test(dataProvider = "clusterResourceLookup")
  public void test_lookupAllowedResourcePatternsForSelf(
      String callingPrincipal,
      String resourceType,
      String operation,
      List<ResourcePattern> expectedPatterns
  ) throws Exception {
    V2RbacRestApi client = retrofitClients.get(callingPrincipal);

    // Always at ENV_1_CLUSTER_1_KAFKA_SCOPE, where every resource binding in setup lives.
    Response<List<ResourcePattern>> response = client
        .allowedResourcePatternsForSelf(resourceType, operation, ENV_1_CLUSTER_1_KAFKA_SCOPE).execute();

    assertEquals(response.code(), 200);
    // List equality, so the order of returned patterns matters, such as owned-1 before unowned-2.
    assertEquals(
        response.body(),
        expectedPatterns
    );
  }

  /**
   * Adds 18 overlapping Topic patterns in one ResourceOwner request for U_ORG_2_OVERLAP in org 2,
   * then expects the self lookup to return only the patterns not covered by another one.
   */
  @Test
  public void test_lookupOverlapping() throws IOException {
    // Issued by U_ORG_2_ADMIN, who holds OrganizationAdmin on ORG_2_SCOPE from setup, so this test
    // relies on setUpUsers.
    assertTrue(retrofitClients.get(U_ORG_2_ADMIN).addRoleResourcesForPrincipal(
        "User:" + U_ORG_2_OVERLAP,
        "ResourceOwner",
        new ResourcesRequest(ORG_2_ENV_1_CLUSTER_1_KAFKA_SCOPE, Arrays.asList(
            new ResourcePattern("Topic", "abcde", PatternType.PREFIXED),
            new ResourcePattern("Topic", "abc", PatternType.PREFIXED),
            new ResourcePattern("Topic", "abcdef", PatternType.LITERAL),
            new ResourcePattern("Topic", "abcde", PatternType.LITERAL),
            new ResourcePattern("Topic", "abcd", PatternType.LITERAL),
            new ResourcePattern("Topic", "abc", PatternType.LITERAL),
            new ResourcePattern("Topic", "ab", PatternType.LITERAL),
            new ResourcePattern("Topic", "a", PatternType.LITERAL),
            new ResourcePattern("Topic", "fghij", PatternType.PREFIXED),
            new ResourcePattern("Topic", "fgh", PatternType.PREFIXED),
            new ResourcePattern("Topic", "f", PatternType.PREFIXED),
            new ResourcePattern("Topic", "fghijk", PatternType.LITERAL),
            new ResourcePattern("Topic", "fghij", PatternType.LITERAL),
            new ResourcePattern("Topic", "fghi", PatternType.LITERAL),
            new ResourcePattern("Topic", "fgh", PatternType.LITERAL),
            new ResourcePattern("Topic", "fg", PatternType.LITERAL),
            new ResourcePattern("Topic", "f", PatternType.LITERAL),
            new ResourcePattern("Topic", "z", PatternType.LITERAL)
        ))
    ).execute().isSuccessful());
    // Worked reduction: prefixed abc covers prefixed abcde and the literals abc, abcd, abcde and
    // abcdef; prefixed f covers prefixed fgh and fghij and every literal starting with f; a, ab
    // and z fall under no prefix, so five patterns remain, in this order.
    List<ResourcePattern> expectedPatterns = Arrays.asList(
        new ResourcePattern("Topic", "a", PatternType.LITERAL),
        new ResourcePattern("Topic", "ab", PatternType.LITERAL),
        new ResourcePattern("Topic", "abc", PatternType.PREFIXED),
        new ResourcePattern("Topic", "f", PatternType.PREFIXED),
        new ResourcePattern("Topic", "z", PatternType.LITERAL)
    );
    V2RbacRestApi client = retrofitClients.get(U_ORG_2_OVERLAP);
    Response<List<ResourcePattern>> response = client
        .allowedResourcePatternsForSelf("Topic", "Create", ORG_2_ENV_1_CLUSTER_1_KAFKA_SCOPE).execute();

    assertEquals(response.code(), 200);
    // Compared as an ordered list, so the server's sort order is part of the expectation.
    assertEquals(
        response.body(),
        expectedPatterns
    );
  }

  /**
   * The same patterns plus a literal * and a prefixed ab; since * stands for every Topic name, the
   * lookup is expected to return it alone.
   */
  @Test
  public void test_lookupOverlappingWildcard() throws IOException {
    assertTrue(retrofitClients.get(U_ORG_2_ADMIN).addRoleResourcesForPrincipal(
        "User:" + U_ORG_2_OVERLAP_WILDCARD,
        "ResourceOwner",
        new ResourcesRequest(ORG_2_ENV_1_CLUSTER_1_KAFKA_SCOPE, Arrays.asList(
            new ResourcePattern("Topic", "*", PatternType.LITERAL),
            new ResourcePattern("Topic", "ab", PatternType.PREFIXED),
            new ResourcePattern("Topic", "abc", PatternType.PREFIXED),
            new ResourcePattern("Topic", "abcdef", PatternType.LITERAL),
            new ResourcePattern("Topic", "abcde", PatternType.LITERAL),
            new ResourcePattern("Topic", "abcd", PatternType.LITERAL),
            new ResourcePattern("Topic", "abc", PatternType.LITERAL),
            new ResourcePattern("Topic", "ab", PatternType.LITERAL),
            new ResourcePattern("Topic", "a", PatternType.LITERAL),
            new ResourcePattern("Topic", "fghij", PatternType.PREFIXED),
            new ResourcePattern("Topic", "fgh", PatternType.PREFIXED),
            new ResourcePattern("Topic", "f", PatternType.PREFIXED),
            new ResourcePattern("Topic", "fghijk", PatternType.LITERAL),
            new ResourcePattern("Topic", "fghij", PatternType.LITERAL),
            new ResourcePattern("Topic", "fghi", PatternType.LITERAL),
            new ResourcePattern("Topic", "fgh", PatternType.LITERAL),
            new ResourcePattern("Topic", "fg", PatternType.LITERAL),
            new ResourcePattern("Topic", "f", PatternType.LITERAL),
            new ResourcePattern("Topic", "z", PatternType.LITERAL)
        ))
    ).execute().isSuccessful());
    List<ResourcePattern> expectedPatterns = Collections.singletonList(
        new ResourcePattern("Topic", "*", PatternType.LITERAL)
    );
    V2RbacRestApi client = retrofitClients.get(U_ORG_2_OVERLAP_WILDCARD);
    Response<List<ResourcePattern>> response = client
        .allowedResourcePatternsForSelf("Topic", "Create", ORG_2_ENV_1_CLUSTER_1_KAFKA_SCOPE).execute();

    assertEquals(response.code(), 200);
    assertEquals(
        response.body(),
        expectedPatterns
    );
  }

  /**
   * Principals holding a role on a named resource, as seen by resource owners, the org admin and
   * developers.
   */
  @DataProvider(parallel = true)
  public Object[][] lookupPrincipalsWithRoleOnResource() {
    // Four principals whose DeveloperRead matches topic-1: literal topic-1, prefixed topic-,
    // literal *, and the env-2 literal one.
    List<String> developerReadAllTopic1Principals = Arrays.asList(
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_LITERAL),
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_PREFIX),
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_WILDCARD),
        RoleCrudUtil.kafkaPrincipalString(U_ENV_2_DEVELOPER_READ_LITERAL)
    );

    // The same without the env-2 principal: what callers confined to the lkc-1 Kafka scope are
    // expected to see.
    List<String> developerReadTopic1Principals = Arrays.asList(
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_LITERAL),
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_PREFIX),
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_WILDCARD)
    );

    // For the name topic- the literal topic-1 binding no longer matches, which leaves the prefixed
    // and * holders.
    List<String> developerReadNonLiteralTopic1Principals = Arrays.asList(
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_PREFIX),
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_WILDCARD)
    );

    // For the name *, only the binding whose name is * matches.
    List<String> developerReadWildcardPrincipals = Arrays.asList(
        RoleCrudUtil.kafkaPrincipalString(U_DEVELOPER_READ_WILDCARD)
    );

    // Access follows the caller's own pattern: the literal owner of topic-1 gets 403 for topic-
    // and *, the prefix owner gets 200 for topic- but 403 for *, and only the * owner and the org
    // admin get 200 for every name. DeveloperRead holders get 403 even for a topic they read.
    return new Object[][]{
        // callingUser, roleName, resourceType, resourceName, scope, expectedCode -> List<Principal>

        // Literal Resource
        {
            U_RESOURCE_OWNER_LITERAL,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            200,
            developerReadTopic1Principals
        },
        {
            U_RESOURCE_OWNER_PREFIX,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            200,
            developerReadTopic1Principals
        },
        {
            U_RESOURCE_OWNER_WILDCARD,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            200,
            developerReadTopic1Principals
        },

        // All principals are visible in ORG_SCOPE because OrgAdmin has the role at ORG_SCOPE.
        {
            U_ORG_ADMIN,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ORG_SCOPE,
            200,
            developerReadAllTopic1Principals
        },

        // `topic-` is not covered by the literal resource owner's access
        {
            U_RESOURCE_OWNER_LITERAL,
            "DeveloperRead",
            "Topic",
            "topic-",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            403,
            Collections.emptyList()
        },
        {
            U_RESOURCE_OWNER_PREFIX,
            "DeveloperRead",
            "Topic",
            "topic-",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            200,
            developerReadNonLiteralTopic1Principals
        },
        {
            U_RESOURCE_OWNER_WILDCARD,
            "DeveloperRead",
            "Topic",
            "topic-",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            200,
            developerReadNonLiteralTopic1Principals
        },
        {
            U_ORG_ADMIN,
            "DeveloperRead",
            "Topic",
            "topic-",
            ORG_SCOPE,
            200,
            developerReadNonLiteralTopic1Principals
        },

        // wildcard, not valid literal access
        {
            U_RESOURCE_OWNER_LITERAL,
            "DeveloperRead",
            "Topic",
            "*",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            403,
            Collections.emptyList()
        },
        {
            U_RESOURCE_OWNER_PREFIX,
            "DeveloperRead",
            "Topic",
            "*",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            403,
            Collections.emptyList()
        },
        {
            U_RESOURCE_OWNER_WILDCARD,
            "DeveloperRead",
            "Topic",
            "*",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            200,
            developerReadWildcardPrincipals
        },
        {
            U_ORG_ADMIN,
            "DeveloperRead",
            "Topic",
            "*",
            ORG_SCOPE,
            200,
            developerReadWildcardPrincipals
        },


        // DeveloperRead users cannot look up principals
        {
            U_DEVELOPER_READ_LITERAL,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            403,
            Collections.emptyList()
        },
        {
            U_DEVELOPER_READ_PREFIX,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            403,
            Collections.emptyList()
        },
        {
            U_DEVELOPER_READ_WILDCARD,
            "DeveloperRead",
            "Topic",
            "topic-1",
            ENV_1_CLUSTER_1_KAFKA_SCOPE,
            403,
            Collections.emptyList()
        }
    };
  }

  @Test(dataProvider = "lookupPrincipalsWithRoleOnResource")
  public void test_lookupPrincipalsWithRoleOnResource(String callingUser,
                                                      String roleName,
                                                      String resourceType,
                                                      String resourceName,
                                                      MdsScope mdsScope,
                                                      int expectedCode,
                                                      List<String> expectedPrincipals
  ) throws IOException {
    V2RbacRestApi client = retrofitClients.get(callingUser);
    // Role, resource type and name pick what to match; rows expect the holders of that role whose
    // pattern covers the name.
    Response<List<String>> response = client
        .getPrincipalsWithRoleOnResource(
            roleName,
            resourceType,
            resourceName,
            mdsScope)
        .execute();
    assertEquals(response.code(), expectedCode);
    // Only 200 rows compare the body; the 403 rows pass an empty list that is not read.
    if (expectedCode == 200) {
      // List equality, so the order of principals matters.
      assertEquals(
          response.body(),
          expectedPrincipals
      );
    }
  }

  /**
   * Public inside a class annotated with Test, so TestNG runs it as a test without an annotation
   * of its own. It grants KsqlAdmin on a KSQL cluster under a separate cloud cluster and checks
   * that the managed lookup at that cloud cluster returns both holders there but not the binding
   * on another KSQL cluster id.
   */
  public void test_lookupPrincipalsWithKsqlRoles() throws IOException {
    String KsqlUser = "ksql-admin";
    String KsqlUser2 = "ksql-admin2";
    // These two users are created here and are not in users, so they have no client; every call in
    // this test goes through U_ORG_ADMIN.
    ldapCrud.createUsers(KsqlUser, KsqlUser2);

    // A cloud cluster used only by this test, so its scope starts with no bindings.
    MdsScope ENV_1_CLUSTER_KSQL_SCOPE = childScope(ENV_1_SCOPE, "cloud-cluster=lkc-for-ksql");
    String foundKsqlClusterId = "lksqlc-found";
    // withCluster adds a KSQL cluster id below the cloud-cluster path, keyed by the cluster type
    // value from ClusterType.
    MdsScope ksqlScope = new MdsScope(new Scope.Builder(ENV_1_CLUSTER_KSQL_SCOPE.path())
        .withCluster(ClusterType.KSQL_CLUSTER.value(), foundKsqlClusterId).build());

    // KsqlAdmin(ksql-admin) should be returned by managedRolebindings.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + KsqlUser, "KsqlAdmin", ksqlScope).execute().isSuccessful());
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + KsqlUser2, "KsqlAdmin", ksqlScope).execute().isSuccessful());

    // KsqlAdmin(ksql-admin2) at another ksqlClusterId under cloud-cluster-1, it should not be returned.
    MdsScope otherKsqlScope = new MdsScope(new Scope.Builder(ENV_1_CLUSTER_1_SCOPE.path())
        .withCluster(ClusterType.KSQL_CLUSTER.value(), "lksqlc-notfound").build());
    // This binding sits under ENV_1_CLUSTER_1_SCOPE, a different cloud cluster, so it lies outside
    // searchScope.
    assertTrue(retrofitClients.get(U_ORG_ADMIN).addClusterRoleForPrincipal("User:" + KsqlUser2, "KsqlAdmin", otherKsqlScope).execute().isSuccessful());

    // The search scope is the cloud cluster alone with no KSQL id, so the expected bindings are
    // the ones in the KSQL cluster under it.
    MdsScope searchScope = new MdsScope(new Scope.Builder(ENV_1_CLUSTER_KSQL_SCOPE.path()).build());
    // The resource type filter is passed as null and the third argument as true.
    Response<List<ManagedRoleBinding>> response = retrofitClients.get(U_ORG_ADMIN)
        .managedRoleBindingsAtScope(searchScope, null, true)
        .execute();
    // The error body is read only when one exists and serves as the failure message.
    assertEquals(response.code(), 200, response.errorBody() == null ? "" : response.errorBody().string());
    // Exactly 2: both users' KsqlAdmin on lksqlc-found; the second user's binding on
    // lksqlc-notfound must not appear.
    assertEquals(response.body().size(), 2);
    assertTrue(response.body().stream().allMatch(x -> x.roleBinding.role().equals("KsqlAdmin")));
    assertTrue(response.body().stream().anyMatch(x -> x.roleBinding.principal().getName().equals("ksql-admin")));
    assertTrue(response.body().stream().anyMatch(x -> x.roleBinding.principal().getName().equals("ksql-admin2")));
    // Each returned binding's KSQL cluster id must be lksqlc-found, so a result from the other
    // cluster fails here even if the count matched.
    assertTrue(response.body().stream().allMatch(x ->
        x.roleBinding.scope().clusters().get(ClusterType.KSQL_CLUSTER.value()).equals(foundKsqlClusterId)
    ));
  }

  /**
   * Flattens scope mappings into RoleBinding objects the same way test_lookupRolebindings does
   * inline, so the results compare with the expected sets.
   */
  @NotNull
  private Set<RoleBinding> convertToRolebindings(List<ScopeRoleBindingMapping> scopeRolebindingMappings) {
    // Flattens the scope mappings into a set of rolebindings
    Set<RoleBinding> actualRolebindings = new HashSet<>();
    // SRBM : MdsScope, Map<principal, Map<role, resource patterns>>
    for (ScopeRoleBindingMapping srbm : scopeRolebindingMappings) {
      // The MdsScope wrapper is unwrapped with scope() so the built RoleBinding compares equal to
      // expected ones, which are built from ORG_SCOPE.scope() and the like.
      MdsScope scope = srbm.scope();
      for (String principal : srbm.rolebindings().keySet()) {
        // One principal may hold several roles at a scope; each role becomes its own RoleBinding.
        Map<String, Collection<ResourcePattern>> roleToPatterns = srbm.rolebindings().get(principal);
        for (String roleName : roleToPatterns.keySet()) {
          Collection<ResourcePattern> patterns = roleToPatterns.get(roleName);
          // parseKafkaPrincipal turns the User:name key back into a KafkaPrincipal comparable to
          // new KafkaPrincipal("User", name) in the expected sets.
          RoleBinding rb = new RoleBinding(parseKafkaPrincipal(principal),
              roleName,
              scope.scope(),
              patterns
          );
          // Added to a set, so two mappings yielding the same binding count once.
          actualRolebindings.add(rb);
        }
      }
    }
    // An empty response list gives an empty set, which matches the Collections.emptySet() rows.
    return actualRolebindings;
  }
}
