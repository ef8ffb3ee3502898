/*
 * Sets up, once per test class, a shared role-binding fixture for V2 cloud RBAC REST tests and
 * offers helpers to query and check it. setupRoleBindingTestBase creates LDAP users and builds one
 * REST client per user. It then creates 31 role bindings across two organizations and replaces
 * each binding field with a copy that holds the server-assigned id. Those copies are grouped into
 * expected-result lists. Subclass tests call the API and pass the response, with one of these
 * lists, to checkListResponse or checkListResponsePaginated. Both sort results by creation time
 * and compare them by index, so every expected list must keep creation order. principalHasRole and
 * principalHasRoleBinding read role state back through suClient.
 */
package cloud.cyvevia;

import io.confluent.crn.ConfluentCloudCrnAuthority;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.crn.ScopedResourcePattern;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

public abstract class V2CloudRbacRoleBindingTestBase extends ParityTestBase {
  /**
   * Every principal name is passed through TestIndependenceUtil.uniquify. Each name is used as the
   * LDAP user, as the key into retrofitClients, and through RoleCrudUtil.kafkaPrincipalString as
   * the principal of its bindings.
   */
  protected final String ORG_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_org");
  protected final String ENV_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_env");
  protected final String ENV_2_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_env_2");
  protected final String C_C_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_c_c");
  protected final String ENV_2_C_C_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_env_2_c_c");
  protected final String MULTI_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_multi");
  protected final String REDUNDANT_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_redundant");
  protected final String CLUSTER_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_cluster");
  protected final String TOPIC_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_topic");
  protected final String TOPIC_WILDCARD_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_topic_wildcard");
  protected final String TOPIC_PREFIX_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_topic_prefix");
  protected final String TOPIC_OWNER_2 = TestIndependenceUtil.uniquify("u-rbac-rolebinding_topic_2");
  protected final String GROUP_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_group");
  protected final String GROUP_WILDCARD_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_group_wildcard");
  protected final String GROUP_PREFIX_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_group_prefix");
  protected final String DEVELOPER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_developer");
  protected final String NOBODY = TestIndependenceUtil.uniquify("u-rbac-rolebinding_nobody");
  protected final String CLUSTER_3_TOPIC_OWNER = TestIndependenceUtil.uniquify("u-rbac-rolebinding_cluster_3_topic");
  protected final String ORG_2_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_org_2");
  protected final String ORG_2_ENV_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_org_2_env");
  protected final String ORG_2_CC_ADMIN = TestIndependenceUtil.uniquify("u-rbac-rolebinding_org_2_c_c");
  /**
   * Both organization ids come from the same uniquify("org") call pattern. They are the only
   * segment that tells the org-1 CRNs from the org-2 CRNs, because the environment and cluster
   * parts below repeat env-d and lkc-ef123.
   */
  protected final String ORG_ID = TestIndependenceUtil.uniquify("org");
  protected final String ORG_2_ID = TestIndependenceUtil.uniquify("org");
  /**
   * The CRNs are built by concatenation from the one above, so instance initializers running in
   * textual order require each to be declared below its parts. For example, topicCrn becomes
   * orgCrn + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1".
   */
  protected final String orgCrn = "crn://confluent.cloud/organization=" + ORG_ID;
  protected final String envCrn = orgCrn + "/environment=env-d";
  protected final String clusterCrn = envCrn + "/cloud-cluster=lkc-ef123";
  protected final String kafkaCrn = clusterCrn + "/kafka=lkc-ef123";
  protected final String topicCrn = kafkaCrn + "/topic=topic1";
  protected final String topic2Crn = kafkaCrn + "/topic=topic2";
  protected final String otherTopicCrn = kafkaCrn + "/topic=othertopic";
  /**
   * These three differ only in the text before the trailing star: "t*" also covers topic1 and
   * topic2, "topic*" covers both of those too, and "othertopic*" covers neither. The expected
   * prefix list below depends on exactly this split.
   */
  protected final String topicPrefixCrn = kafkaCrn + "/topic=t*";
  protected final String topicTopicPrefixCrn = kafkaCrn + "/topic=topic*";
  protected final String otherTopicPrefixCrn = kafkaCrn + "/topic=othertopic*";
  /**
   * A bare "*" after topic= or group= is the wildcard form. It is kept in topicWildcardBindings
   * and groupWildcardBindings, but it is left out of the prefix lists.
   */
  protected final String topicWildcardCrn = kafkaCrn + "/topic=*";
  protected final String groupCrn = kafkaCrn + "/group=group1";
  protected final String groupPrefixCrn = kafkaCrn + "/group=g*";
  protected final String groupWildcardCrn = kafkaCrn + "/group=*";
  protected final String transactionCrn = kafkaCrn + "/transaction=transaction1";
  /**
   * A second environment in org 1, so that listing under envCrn can be checked to leave out its
   * two bindings, which are gathered in org1RolebindingsEnv2AndBelow.
   */
  protected final String env2Crn = orgCrn + "/environment=env-e";
  protected final String env2ClusterCrn = env2Crn + "/cloud-cluster=lkc-ef321";
  protected final String envCluster2Crn = envCrn + "/cloud-cluster=lkc-fe321";
  /**
   * A topic on a third cluster, lkc-fe123, in the same environment env-d. Its binding therefore
   * appears in the environment-level expected list but not in the cloud-cluster list for
   * lkc-ef123.
   */
  protected final String envCluster3TopicCrn = envCrn + "/cloud-cluster=lkc-fe123/kafka=lkc-fe123/topic=topic1";
  /**
   * Organization 2 reuses env-d and lkc-ef123, so any check that keeps org-2 bindings out of org-1
   * results rests on the organization segment alone.
   */
  protected final String org2Crn = "crn://confluent.cloud/organization=" + ORG_2_ID;
  protected final String org2envCrn = org2Crn + "/environment=env-d";
  protected final String org2clusterCrn = org2envCrn + "/cloud-cluster=lkc-ef123";
  /**
   * No binding in this class is created on subjectCrn; subclasses read it directly.
   */
  protected final String subjectCrn = envCrn + "/schema-registry=lsrc-sr123/subject=subject1";

  /**
   * Each binding starts with a null id because the server assigns ids on creation.
   * setupRoleBindingTestBase reassigns these non-final fields with id-bearing copies, so a test
   * reading them before setup completes sees the null id.
   */
  protected V2RoleBinding orgAdminOrgAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "OrganizationAdmin", orgCrn);
  /**
   * ORG_ADMIN gets a second role at the same org CRN, so one principal owns two bindings on one
   * pattern.
   */
  protected V2RoleBinding orgAdminMetricsViewerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "MetricsViewer", orgCrn);

  protected V2RoleBinding envAdminEnvAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ENV_ADMIN), "EnvironmentAdmin", envCrn);
  protected V2RoleBinding envAdminMetricsViewerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ENV_ADMIN), "MetricsViewer", envCrn);

  protected V2RoleBinding env2AdminEnvAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), "EnvironmentAdmin", env2Crn);

  /**
   * C_C_ADMIN mirrors ENV_ADMIN one level down, with an admin role and MetricsViewer on the same
   * cloud-cluster CRN.
   */
  protected V2RoleBinding ccAdminCCAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(C_C_ADMIN), "CloudClusterAdmin", clusterCrn);
  protected V2RoleBinding ccAdminMetricsViewerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(C_C_ADMIN), "MetricsViewer", clusterCrn);

  protected V2RoleBinding env2CCAdminCCRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(ENV_2_C_C_ADMIN), "CloudClusterAdmin", env2ClusterCrn);

  /**
   * MULTI_ADMIN holds admin roles at two nested levels, environment and cluster, so it appears in
   * both the env and the cluster expected lists.
   */
  protected V2RoleBinding multiAdminEnvAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "EnvironmentAdmin", envCrn);
  protected V2RoleBinding multiAdminCCAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "CloudClusterAdmin", clusterCrn);

  /**
   * REDUNDANT_ADMIN holds admin roles at org, environment and cluster levels at once. Each of its
   * three bindings shows up in the expected list of the matching level and of every level above
   * it.
   */
  protected V2RoleBinding redundantAdminOrgAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), "OrganizationAdmin", orgCrn);
  protected V2RoleBinding redundantAdminEnvAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), "EnvironmentAdmin", envCrn);
  protected V2RoleBinding redundantAdminCCAdminRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), "CloudClusterAdmin", clusterCrn);

  /**
   * This ResourceOwner binding is on the kafka CRN itself rather than on a topic or group beneath
   * it; clusterBinding holds only this binding.
   */
  protected V2RoleBinding clusterOwnerResourceOwnerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(CLUSTER_OWNER), "ResourceOwner", kafkaCrn);

  protected V2RoleBinding topicOwnerResourceOwnerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER), "ResourceOwner", topicCrn);

  protected V2RoleBinding topicOwner2ResourceOwnerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER_2), "ResourceOwner", topic2Crn);

  /**
   * TOPIC_OWNER_2 gets four ResourceOwner bindings: two literal topics and two prefixes. Of these,
   * only topic2 and "topic*" start with "t", so only those two are in topicPrefixBindings.
   */
  protected V2RoleBinding topicOwner2ResourceOwnerOtherTopicRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER_2), "ResourceOwner", otherTopicCrn);

  protected V2RoleBinding topicWildcardOwnerResourceOwnerRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(TOPIC_WILDCARD_OWNER), "ResourceOwner", topicWildcardCrn);

  protected V2RoleBinding topicPrefixOwnerResourceOwnerRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(TOPIC_PREFIX_OWNER), "ResourceOwner", topicPrefixCrn);

  protected V2RoleBinding topicOwner2TopicPrefixRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER_2), "ResourceOwner", topicTopicPrefixCrn);

  protected V2RoleBinding topicOwner2OtherTopicPrefixRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER_2), "ResourceOwner", otherTopicPrefixCrn);

  protected V2RoleBinding groupOwnerResourceOwnerRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(GROUP_OWNER), "ResourceOwner", groupCrn);

  protected V2RoleBinding groupWildcardOwnerResourceOwnerRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(GROUP_WILDCARD_OWNER), "ResourceOwner", groupWildcardCrn);

  protected V2RoleBinding groupPrefixOwnerResourceOwnerRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(GROUP_PREFIX_OWNER), "ResourceOwner", groupPrefixCrn);

  /**
   * DEVELOPER holds three different roles on the same literal topic. With TOPIC_OWNER's binding,
   * that makes four entries in topicBindings, all on topicCrn.
   */
  protected V2RoleBinding developerDeveloperReadRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(DEVELOPER), "DeveloperRead", topicCrn);

  protected V2RoleBinding developerDeveloperWriteRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(DEVELOPER), "DeveloperWrite", topicCrn);

  protected V2RoleBinding developerDeveloperManageRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(DEVELOPER), "DeveloperManage", topicCrn);

  protected V2RoleBinding cluster3TopicOwnerResourceOwnerRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(CLUSTER_3_TOPIC_OWNER), "ResourceOwner", envCluster3TopicCrn);

  /**
   * The three org-2 bindings form a separate hierarchy whose admin client is org2AdminClient. None
   * of them is counted in MAX_NUM_RB_RETURNED_FROM_ORG_1.
   */
  protected V2RoleBinding org2AdminOrgAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ORG_2_ADMIN), "OrganizationAdmin", org2Crn);

  protected V2RoleBinding org2EnvAdminEnvAdminRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(ORG_2_ENV_ADMIN), "EnvironmentAdmin", org2envCrn);

  protected V2RoleBinding org2CCAdminCCAdminRb =
      new V2RoleBinding(null,
          RoleCrudUtil.kafkaPrincipalString(ORG_2_CC_ADMIN), "CloudClusterAdmin", org2clusterCrn);

  /**
   * These lists are filled only at the end of setup, after every binding field has been replaced
   * with its id-bearing copy. Each is ordered by creation, matching the createdAt sort done in the
   * check methods.
   */
  protected List<V2RoleBinding> org1Rolebindings;
  protected List<V2RoleBinding> expectedOrgBindings;
  protected List<V2RoleBinding> org1RolebindingsEnvAndBelow;
  protected List<V2RoleBinding> org1RolebindingsEnv2AndBelow;
  protected List<V2RoleBinding> org1RolebindingsCCAndBelow;
  protected List<V2RoleBinding> developerBindings;
  protected List<V2RoleBinding> topicBindings;
  protected List<V2RoleBinding> topicWildcardBindings;
  protected List<V2RoleBinding> topicPrefixBindings;
  protected List<V2RoleBinding> groupBindings;
  protected List<V2RoleBinding> groupWildcardBindings;
  protected List<V2RoleBinding> groupPrefixBindings;
  protected List<V2RoleBinding> clusterBinding;
  protected List<V2RoleBinding> cluster3TopicBinding;
  protected List<V2RoleBinding> org2Rolebindings;
  /**
   * Set to the size of org1Rolebindings, which is 28 after setup. Before setup it is zero.
   */
  protected int MAX_NUM_RB_RETURNED_FROM_ORG_1;

  protected V2CloudRbacRoleBindingRestApi orgAdminClient;
  protected V2CloudRbacRoleBindingRestApi org2AdminClient;

  /**
   * Keyed by the user name. Each value is a client built with that name as its third argument, so
   * a test can issue calls as any of the 21 users.
   */
  protected final Map<String, V2CloudRbacRoleBindingRestApi> retrofitClients = new HashMap<>();

  /**
   * The 21 names passed to ldapCrud.createUsers and used to build clients. NOBODY is the only one
   * given no role binding here.
   */
  protected final List<String> users = Arrays.asList(
      ORG_ADMIN, ENV_ADMIN, ENV_2_ADMIN, C_C_ADMIN, ENV_2_C_C_ADMIN, MULTI_ADMIN, REDUNDANT_ADMIN,
      CLUSTER_OWNER, TOPIC_OWNER, TOPIC_WILDCARD_OWNER, TOPIC_PREFIX_OWNER, TOPIC_OWNER_2,
      GROUP_OWNER, GROUP_WILDCARD_OWNER, GROUP_PREFIX_OWNER, DEVELOPER, NOBODY,
      ORG_2_ADMIN, ORG_2_ENV_ADMIN, ORG_2_CC_ADMIN, CLUSTER_3_TOPIC_OWNER);

  /**
   * Static, so every subclass and instance shares one authority. It is used only to canonicalize
   * CRNs and resolve them into a scope and a resource pattern.
   */
  protected static final ConfluentCloudCrnAuthority authority = new ConfluentCloudCrnAuthority(10);

  /**
   * Runs under TestNG before the first test of the class. Every create call is asserted successful
   * before its body is read, so a failed create stops setup with an assertion error rather than a
   * null dereference on response.body().
   */
  @BeforeClass
  public void setupRoleBindingTestBase() throws IOException {
    // Users are created before any client is built or binding is made that names them as
    // principal.
    ldapCrud.createUsers(users);

    // One client per user, all aimed at MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST and
    // actualMdsPort; these clients are reused by tests, whereas resultCodeForDelete builds its
    // own.
    for (String user : users) {
      retrofitClients.put(
          user, V2CloudRbacRoleBindingRestRetrofitFactory.build(
              MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
    }
    // The two admin clients are pulled from the map once, so the create calls below run as
    // ORG_ADMIN or ORG_2_ADMIN.
    orgAdminClient = retrofitClients.get(ORG_ADMIN);
    org2AdminClient = retrofitClients.get(ORG_2_ADMIN);

    // Timing starts after the clients are built, so the printed figure covers only binding
    // creation and list building.
    long start = System.currentTimeMillis();

    // The two org-level bindings of ORG_ADMIN are created through suCloudClient. They come first
    // because every later org-1 binding is created through orgAdminClient, that is, as ORG_ADMIN.
    Response<V2SingleRoleBindingResponse> response =
        suCloudClient.createRoleBinding(orgAdminOrgAdminRb).execute();
    // Checked before body().id is read, because Retrofit leaves body() null on a non-2xx response.
    Assert.assertTrue(response.isSuccessful());
    // The field is replaced with a new V2RoleBinding that copies principal, role and CRN pattern
    // and takes the id from the response. The expected lists and the id comparisons in
    // assertEqualsV2SingleRoleBindingResponse rely on this id.
    orgAdminOrgAdminRb =
        new V2RoleBinding(
            response.body().id,
            orgAdminOrgAdminRb.getPrincipal(),
            orgAdminOrgAdminRb.getRoleName(),
            orgAdminOrgAdminRb.getCrnPattern());

    // The same create, assert and replace pattern repeats for each binding. A binding added to the
    // fixture needs all three steps, plus an entry in org1Rolebindings in creation order.
    response = suCloudClient.createRoleBinding(orgAdminMetricsViewerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    orgAdminMetricsViewerRb =
        new V2RoleBinding(
            response.body().id,
            orgAdminMetricsViewerRb.getPrincipal(),
            orgAdminMetricsViewerRb.getRoleName(),
            orgAdminMetricsViewerRb.getCrnPattern());

    // From here on, org-1 bindings are created by ORG_ADMIN's own client rather than
    // suCloudClient.
    response = orgAdminClient.createRoleBinding(envAdminEnvAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    envAdminEnvAdminRb =
        new V2RoleBinding(
            response.body().id,
            envAdminEnvAdminRb.getPrincipal(),
            envAdminEnvAdminRb.getRoleName(),
            envAdminEnvAdminRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(envAdminMetricsViewerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    envAdminMetricsViewerRb =
        new V2RoleBinding(
            response.body().id,
            envAdminMetricsViewerRb.getPrincipal(),
            envAdminMetricsViewerRb.getRoleName(),
            envAdminMetricsViewerRb.getCrnPattern());

    // The env-e admin binding is created between env-d bindings; because the lists are sorted by
    // createdAt, org1Rolebindings must keep it in this same position.
    response = orgAdminClient.createRoleBinding(env2AdminEnvAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    env2AdminEnvAdminRb =
        new V2RoleBinding(
            response.body().id,
            env2AdminEnvAdminRb.getPrincipal(),
            env2AdminEnvAdminRb.getRoleName(),
            env2AdminEnvAdminRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(ccAdminCCAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    ccAdminCCAdminRb =
        new V2RoleBinding(
            response.body().id,
            ccAdminCCAdminRb.getPrincipal(),
            ccAdminCCAdminRb.getRoleName(),
            ccAdminCCAdminRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(ccAdminMetricsViewerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    ccAdminMetricsViewerRb =
        new V2RoleBinding(
            response.body().id,
            ccAdminMetricsViewerRb.getPrincipal(),
            ccAdminMetricsViewerRb.getRoleName(),
            ccAdminMetricsViewerRb.getCrnPattern());

    // A cluster admin binding in env-e, which keeps it out of every env-d and lkc-ef123 list and
    // puts it in org1RolebindingsEnv2AndBelow.
    response = orgAdminClient.createRoleBinding(env2CCAdminCCRb).execute();
    Assert.assertTrue(response.isSuccessful());
    env2CCAdminCCRb =
        new V2RoleBinding(
            response.body().id,
            env2CCAdminCCRb.getPrincipal(),
            env2CCAdminCCRb.getRoleName(),
            env2CCAdminCCRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(multiAdminEnvAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    multiAdminEnvAdminRb =
        new V2RoleBinding(
            response.body().id,
            multiAdminEnvAdminRb.getPrincipal(),
            multiAdminEnvAdminRb.getRoleName(),
            multiAdminEnvAdminRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(multiAdminCCAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    multiAdminCCAdminRb =
        new V2RoleBinding(
            response.body().id,
            multiAdminCCAdminRb.getPrincipal(),
            multiAdminCCAdminRb.getRoleName(),
            multiAdminCCAdminRb.getCrnPattern());

    // REDUNDANT_ADMIN's OrganizationAdmin binding is created by ORG_ADMIN through orgAdminClient,
    // unlike ORG_ADMIN's own org-level bindings, which come from suCloudClient.
    response = orgAdminClient.createRoleBinding(redundantAdminOrgAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    redundantAdminOrgAdminRb =
        new V2RoleBinding(
            response.body().id,
            redundantAdminOrgAdminRb.getPrincipal(),
            redundantAdminOrgAdminRb.getRoleName(),
            redundantAdminOrgAdminRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(redundantAdminEnvAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    redundantAdminEnvAdminRb =
        new V2RoleBinding(
            response.body().id,
            redundantAdminEnvAdminRb.getPrincipal(),
            redundantAdminEnvAdminRb.getRoleName(),
            redundantAdminEnvAdminRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(redundantAdminCCAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    redundantAdminCCAdminRb =
        new V2RoleBinding(
            response.body().id,
            redundantAdminCCAdminRb.getPrincipal(),
            redundantAdminCCAdminRb.getRoleName(),
            redundantAdminCCAdminRb.getCrnPattern());

    // The resource-level bindings start here. Their order from this point sets the tail order of
    // org1Rolebindings, org1RolebindingsEnvAndBelow and org1RolebindingsCCAndBelow.
    response = orgAdminClient.createRoleBinding(clusterOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    clusterOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            clusterOwnerResourceOwnerRb.getPrincipal(),
            clusterOwnerResourceOwnerRb.getRoleName(),
            clusterOwnerResourceOwnerRb.getCrnPattern());

    // The topic and group bindings are created in the same order in which they appear in
    // topicBindings, topicWildcardBindings, topicPrefixBindings and the group lists.
    response = orgAdminClient.createRoleBinding(topicOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            topicOwnerResourceOwnerRb.getPrincipal(),
            topicOwnerResourceOwnerRb.getRoleName(),
            topicOwnerResourceOwnerRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(topicWildcardOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicWildcardOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            topicWildcardOwnerResourceOwnerRb.getPrincipal(),
            topicWildcardOwnerResourceOwnerRb.getRoleName(),
            topicWildcardOwnerResourceOwnerRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(topicPrefixOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicPrefixOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            topicPrefixOwnerResourceOwnerRb.getPrincipal(),
            topicPrefixOwnerResourceOwnerRb.getRoleName(),
            topicPrefixOwnerResourceOwnerRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(topicOwner2ResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicOwner2ResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            topicOwner2ResourceOwnerRb.getPrincipal(),
            topicOwner2ResourceOwnerRb.getRoleName(),
            topicOwner2ResourceOwnerRb.getCrnPattern());

    // The other-topic binding is created before TOPIC_OWNER_2's prefix bindings, and each topic
    // list repeats this order.
    response = orgAdminClient.createRoleBinding(topicOwner2ResourceOwnerOtherTopicRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicOwner2ResourceOwnerOtherTopicRb =
        new V2RoleBinding(
            response.body().id,
            topicOwner2ResourceOwnerOtherTopicRb.getPrincipal(),
            topicOwner2ResourceOwnerOtherTopicRb.getRoleName(),
            topicOwner2ResourceOwnerOtherTopicRb.getCrnPattern());

    // The prefix binding is created after both literal topic bindings of TOPIC_OWNER_2, so in
    // topicPrefixBindings topicOwner2ResourceOwnerRb comes before topicOwner2TopicPrefixRb.
    response = orgAdminClient.createRoleBinding(topicOwner2TopicPrefixRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicOwner2TopicPrefixRb =
        new V2RoleBinding(
            response.body().id,
            topicOwner2TopicPrefixRb.getPrincipal(),
            topicOwner2TopicPrefixRb.getRoleName(),
            topicOwner2TopicPrefixRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(topicOwner2OtherTopicPrefixRb).execute();
    Assert.assertTrue(response.isSuccessful());
    topicOwner2OtherTopicPrefixRb =
        new V2RoleBinding(
            response.body().id,
            topicOwner2OtherTopicPrefixRb.getPrincipal(),
            topicOwner2OtherTopicPrefixRb.getRoleName(),
            topicOwner2OtherTopicPrefixRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(groupOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    groupOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            groupOwnerResourceOwnerRb.getPrincipal(),
            groupOwnerResourceOwnerRb.getRoleName(),
            groupOwnerResourceOwnerRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(groupWildcardOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    groupWildcardOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            groupWildcardOwnerResourceOwnerRb.getPrincipal(),
            groupWildcardOwnerResourceOwnerRb.getRoleName(),
            groupWildcardOwnerResourceOwnerRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(groupPrefixOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    groupPrefixOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            groupPrefixOwnerResourceOwnerRb.getPrincipal(),
            groupPrefixOwnerResourceOwnerRb.getRoleName(),
            groupPrefixOwnerResourceOwnerRb.getCrnPattern());

    // The three developer bindings are created last among lkc-ef123 bindings, which is why they
    // close every list that includes them.
    response = orgAdminClient.createRoleBinding(developerDeveloperReadRb).execute();
    Assert.assertTrue(response.isSuccessful());
    developerDeveloperReadRb =
        new V2RoleBinding(
            response.body().id,
            developerDeveloperReadRb.getPrincipal(),
            developerDeveloperReadRb.getRoleName(),
            developerDeveloperReadRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(developerDeveloperWriteRb).execute();
    Assert.assertTrue(response.isSuccessful());
    developerDeveloperWriteRb =
        new V2RoleBinding(
            response.body().id,
            developerDeveloperWriteRb.getPrincipal(),
            developerDeveloperWriteRb.getRoleName(),
            developerDeveloperWriteRb.getCrnPattern());

    response = orgAdminClient.createRoleBinding(developerDeveloperManageRb).execute();
    Assert.assertTrue(response.isSuccessful());
    developerDeveloperManageRb =
        new V2RoleBinding(
            response.body().id,
            developerDeveloperManageRb.getPrincipal(),
            developerDeveloperManageRb.getRoleName(),
            developerDeveloperManageRb.getCrnPattern());

    // Created last in org 1, so it is the final entry of org1Rolebindings and
    // org1RolebindingsEnvAndBelow.
    response = orgAdminClient.createRoleBinding(cluster3TopicOwnerResourceOwnerRb).execute();
    Assert.assertTrue(response.isSuccessful());
    cluster3TopicOwnerResourceOwnerRb =
        new V2RoleBinding(
            response.body().id,
            cluster3TopicOwnerResourceOwnerRb.getPrincipal(),
            cluster3TopicOwnerResourceOwnerRb.getRoleName(),
            cluster3TopicOwnerResourceOwnerRb.getCrnPattern());

    // ORG_2_ADMIN's org binding comes from suCloudClient, just as ORG_ADMIN's did. Only after it
    // is created do the next two calls go through org2AdminClient.
    response = suCloudClient.createRoleBinding(org2AdminOrgAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    org2AdminOrgAdminRb =
        new V2RoleBinding(
            response.body().id,
            org2AdminOrgAdminRb.getPrincipal(),
            org2AdminOrgAdminRb.getRoleName(),
            org2AdminOrgAdminRb.getCrnPattern());

    // Created as ORG_2_ADMIN, after that principal's OrganizationAdmin binding exists.
    response = org2AdminClient.createRoleBinding(org2EnvAdminEnvAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    org2EnvAdminEnvAdminRb =
        new V2RoleBinding(
            response.body().id,
            org2EnvAdminEnvAdminRb.getPrincipal(),
            org2EnvAdminEnvAdminRb.getRoleName(),
            org2EnvAdminEnvAdminRb.getCrnPattern());

    response = org2AdminClient.createRoleBinding(org2CCAdminCCAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    org2CCAdminCCAdminRb =
        new V2RoleBinding(
            response.body().id,
            org2CCAdminCCAdminRb.getPrincipal(),
            org2CCAdminCCAdminRb.getRoleName(),
            org2CCAdminCCAdminRb.getCrnPattern());

    // All 28 org-1 bindings in creation order, the shape a full org-level list is compared
    // against.
    org1Rolebindings =
        Arrays.asList(
            orgAdminOrgAdminRb,
            orgAdminMetricsViewerRb,
            envAdminEnvAdminRb,
            envAdminMetricsViewerRb,
            env2AdminEnvAdminRb,
            ccAdminCCAdminRb,
            ccAdminMetricsViewerRb,
            env2CCAdminCCRb,
            multiAdminEnvAdminRb,
            multiAdminCCAdminRb,
            redundantAdminOrgAdminRb,
            redundantAdminEnvAdminRb,
            redundantAdminCCAdminRb,
            clusterOwnerResourceOwnerRb,
            topicOwnerResourceOwnerRb,
            topicWildcardOwnerResourceOwnerRb,
            topicPrefixOwnerResourceOwnerRb,
            topicOwner2ResourceOwnerRb,
            topicOwner2ResourceOwnerOtherTopicRb,
            topicOwner2TopicPrefixRb,
            topicOwner2OtherTopicPrefixRb,
            groupOwnerResourceOwnerRb,
            groupWildcardOwnerResourceOwnerRb,
            groupPrefixOwnerResourceOwnerRb,
            developerDeveloperReadRb,
            developerDeveloperWriteRb,
            developerDeveloperManageRb,
            cluster3TopicOwnerResourceOwnerRb);
    // Derived from the list rather than written as a number, so adding a binding to
    // org1Rolebindings updates this count.
    MAX_NUM_RB_RETURNED_FROM_ORG_1 = org1Rolebindings.size();
    // The three bindings whose CRN is orgCrn itself: two held by ORG_ADMIN and one by
    // REDUNDANT_ADMIN.
    expectedOrgBindings =
        Arrays.asList(orgAdminOrgAdminRb, orgAdminMetricsViewerRb, redundantAdminOrgAdminRb);

    // The 23 org-1 bindings at or below envCrn: org1Rolebindings without the three org-level ones
    // and the two env-e ones. It includes the lkc-fe123 topic binding because that cluster is also
    // in env-d.
    org1RolebindingsEnvAndBelow =
        Arrays.asList(
            envAdminEnvAdminRb,
            envAdminMetricsViewerRb,
            ccAdminCCAdminRb,
            ccAdminMetricsViewerRb,
            multiAdminEnvAdminRb,
            multiAdminCCAdminRb,
            redundantAdminEnvAdminRb,
            redundantAdminCCAdminRb,
            clusterOwnerResourceOwnerRb,
            topicOwnerResourceOwnerRb,
            topicWildcardOwnerResourceOwnerRb,
            topicPrefixOwnerResourceOwnerRb,
            topicOwner2ResourceOwnerRb,
            topicOwner2ResourceOwnerOtherTopicRb,
            topicOwner2TopicPrefixRb,
            topicOwner2OtherTopicPrefixRb,
            groupOwnerResourceOwnerRb,
            groupWildcardOwnerResourceOwnerRb,
            groupPrefixOwnerResourceOwnerRb,
            developerDeveloperReadRb,
            developerDeveloperWriteRb,
            developerDeveloperManageRb,
            cluster3TopicOwnerResourceOwnerRb);
    // Only the two bindings under env2Crn, in creation order.
    org1RolebindingsEnv2AndBelow = Arrays.asList(env2AdminEnvAdminRb, env2CCAdminCCRb);

    // The 18 bindings at or below clusterCrn (lkc-ef123). This is the environment list without the
    // four env-level bindings and without cluster3TopicOwnerResourceOwnerRb, which sits on
    // lkc-fe123.
    org1RolebindingsCCAndBelow =
        Arrays.asList(
            ccAdminCCAdminRb,
            ccAdminMetricsViewerRb,
            multiAdminCCAdminRb,
            redundantAdminCCAdminRb,
            clusterOwnerResourceOwnerRb,
            topicOwnerResourceOwnerRb,
            topicWildcardOwnerResourceOwnerRb,
            topicPrefixOwnerResourceOwnerRb,
            topicOwner2ResourceOwnerRb,
            topicOwner2ResourceOwnerOtherTopicRb,
            topicOwner2TopicPrefixRb,
            topicOwner2OtherTopicPrefixRb,
            groupOwnerResourceOwnerRb,
            groupWildcardOwnerResourceOwnerRb,
            groupPrefixOwnerResourceOwnerRb,
            developerDeveloperReadRb,
            developerDeveloperWriteRb,
            developerDeveloperManageRb);

    // DEVELOPER's three roles, all on topicCrn.
    developerBindings =
        Arrays.asList(developerDeveloperReadRb, developerDeveloperWriteRb, developerDeveloperManageRb);
    // The four bindings whose CRN is exactly topicCrn.
    topicBindings =
        Arrays.asList(topicOwnerResourceOwnerRb, developerDeveloperReadRb, developerDeveloperWriteRb, developerDeveloperManageRb);
    // All ten topic bindings under kafkaCrn: literal topics, prefixes and the bare wildcard, in
    // creation order.
    topicWildcardBindings =
        Arrays.asList(
            topicOwnerResourceOwnerRb,
            topicWildcardOwnerResourceOwnerRb,
            topicPrefixOwnerResourceOwnerRb,
            topicOwner2ResourceOwnerRb,
            topicOwner2ResourceOwnerOtherTopicRb,
            topicOwner2TopicPrefixRb,
            topicOwner2OtherTopicPrefixRb,
            developerDeveloperReadRb,
            developerDeveloperWriteRb,
            developerDeveloperManageRb);
    // The seven topic bindings whose topic name or prefix starts with "t": topic1, t*, topic2,
    // topic* and the three developer bindings. The entries for othertopic, othertopic* and the
    // bare wildcard are left out.
    topicPrefixBindings =
        Arrays.asList(
            topicOwnerResourceOwnerRb,
            topicPrefixOwnerResourceOwnerRb,
            topicOwner2ResourceOwnerRb,
            topicOwner2TopicPrefixRb,
            developerDeveloperReadRb,
            developerDeveloperWriteRb,
            developerDeveloperManageRb);
    // The only binding whose CRN is exactly groupCrn.
    groupBindings = Arrays.asList(groupOwnerResourceOwnerRb);
    // All three group bindings under kafkaCrn, including the bare wildcard.
    groupWildcardBindings =
        Arrays.asList(
            groupOwnerResourceOwnerRb,
            groupWildcardOwnerResourceOwnerRb,
            groupPrefixOwnerResourceOwnerRb);
    // Group bindings whose name or prefix starts with "g": group1 and g*. The bare wildcard is
    // left out.
    groupPrefixBindings =
        Arrays.asList(groupOwnerResourceOwnerRb, groupPrefixOwnerResourceOwnerRb);
    // Single-element lists are still Lists, so they can go straight to checkListResponse.
    clusterBinding = Arrays.asList(clusterOwnerResourceOwnerRb);
    cluster3TopicBinding = Arrays.asList(cluster3TopicOwnerResourceOwnerRb);
    // The three org-2 bindings in creation order. None of them is in any org-1 list.
    org2Rolebindings =
        Arrays.asList(org2AdminOrgAdminRb, org2EnvAdminEnvAdminRb, org2CCAdminCCAdminRb);

    // Printed to standard output only; nothing asserts on the elapsed time.
    long finish = System.currentTimeMillis();
    System.out.println("elapsed ms: " + (finish - start));
  }

  /** Checks whether the principal holds the role at the scope of the given CRN. */
  protected boolean principalHasRole(String principalStr, String role, String crn)
      throws CrnSyntaxException, IOException {
    // canonicalCrn first normalizes the CRN text, then resolveScopePattern splits it; only the
    // scope part is used here. Both calls can throw CrnSyntaxException on a malformed CRN.
    Scope scope = authority.resolveScopePattern(authority.canonicalCrn(crn)).scope();

    // A CRN that resolves to the root scope answers false without any request to the server.
    if (scope.equals(Scope.ROOT_SCOPE)) {
      return false;
    }

    // The role names the principal holds at that scope, fetched through suClient. The body is read
    // without checking the status code.
    List<String> roles =
        suClient.getRoleNamesForPrincipal(principalStr, new MdsScope(scope)).execute().body();

    // A null body, which Retrofit gives for a non-2xx reply, counts as not having the role.
    return roles != null && roles.contains(role);
  }

  /** Checks whether the principal has the role bound to the resource pattern of the given CRN. */
  protected boolean principalHasRoleBinding(String principalStr, String role, String crn)
      throws CrnSyntaxException, IOException {
    // Unlike principalHasRole, this keeps the resource pattern part of the resolved CRN as well as
    // the scope, so it checks a binding on a specific resource and not just a role at the scope.
    ScopedResourcePattern scopedResourcePattern = authority.resolveScopePattern(authority.canonicalCrn(crn));
    Scope scope = scopedResourcePattern.scope();

    // The same root-scope shortcut as principalHasRole: false, with no request sent.
    if (scope.equals(Scope.ROOT_SCOPE)) {
      return false;
    }

    // The resources on which the principal holds this role within the scope.
    List<ResourcePattern> resourcePatternList =
        suClient.getRoleResourcesForPrincipal(principalStr, role, new MdsScope(scope)).execute().body();

    // Matched with List.contains, so the result depends on ResourcePattern equality; a null body
    // gives false.
    return resourcePatternList != null && resourcePatternList.contains(scopedResourcePattern.resourcePattern());
  }

  /**
   * Returns the raw HTTP status of a delete issued as caller and asserts nothing, so a test can
   * expect success or a refusal. The client is built fresh, so caller need not be one of the
   * fixture users.
   */
  protected int resultCodeForDelete(String caller,
      String principalStr, String role, String crn) throws Exception {
    // The id is null; the delete is described only by principal, role and CRN.
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, crn);
    V2CloudRbacRoleBindingRestApi client = V2CloudRbacRoleBindingRestRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, caller);

    return client.deleteRoleBinding(v2RoleBinding).execute().code();
  }

  /**
   * The status code is always asserted. The body checks run only when the response is successful,
   * so an expected error code passes with any body, and expectedBindings is then ignored.
   */
  protected void checkListResponse(
      Response<V2ListResponse<V2SingleRoleBindingResponse>> response, Integer expectedCode,
      List<V2RoleBinding> expectedBindings, String expectedApiVersion) {
    Assert.assertEquals(response.code(), expectedCode.intValue());

    if (response.isSuccessful()) {
      Assert.assertEquals(response.body().getApiVersion(), expectedApiVersion);
      // The list envelope uses kind "RoleBindingList"; each element is checked for "RoleBinding"
      // in the shared helper.
      Assert.assertEquals(response.body().getKind(), "RoleBindingList");

      // The data list from the body is sorted in place, which changes the order callers see if
      // they read it afterwards.
      List<V2SingleRoleBindingResponse> results = response.body().data;
      // Sorted on the createdAt string itself, so this lines up with the expected list only
      // because that list is in creation order.
      Collections.sort(results, Comparator.comparing(r -> r.metadata.createdAt));
      // The size check comes before the loop, so get(i) on the expected list cannot run past its
      // end.
      Assert.assertEquals(results.size(), expectedBindings.size());
      // The base URL for the self links is the request URL cut just after its last
      // "role-bindings". For example, "/x/role-bindings?crn_pattern=p" becomes "/x/role-bindings".
      // The request URL must contain that segment.
      String responseUrl = response.raw().request().url().toString();
      String locationBaseUrl =
          responseUrl.substring(
              0, responseUrl.lastIndexOf("role-bindings") + "role-bindings".length());
      int i = 0;
      for (; i < results.size(); i++) {
        assertEqualsV2SingleRoleBindingResponse(
            results.get(i), expectedBindings.get(i), expectedApiVersion, locationBaseUrl);
      }
      // A null next link asserts that all results came back in one page; paged results go to
      // checkListResponsePaginated instead.
      Assert.assertNull(response.body().metadata.next);
    }
  }

  /**
   * The caller gathers the bindings from every page. The response is read only for its request
   * URL, so no status, kind or next-link check is made here.
   */
  protected void checkListResponsePaginated(
      Response<V2ListResponse<V2SingleRoleBindingResponse>> response,
      List<V2SingleRoleBindingResponse> bindings,
      List<V2RoleBinding> expectedBindings, String expectedApiVersion) {
    // This sorts the caller's list in place by createdAt, with the same ordering rule as
    // checkListResponse.
    Collections.sort(bindings, Comparator.comparing(r -> r.metadata.createdAt));
    Assert.assertEquals(bindings.size(), expectedBindings.size());
    // Uses whichever page response the caller passed; only the part up to "role-bindings" is kept,
    // so the query string of that page does not matter.
    String responseUrl = response.raw().request().url().toString();
    String locationBaseUrl =
        responseUrl.substring(
            0, responseUrl.lastIndexOf("role-bindings") + "role-bindings".length());
    for (int i = 0; i < bindings.size(); i++) {
      assertEqualsV2SingleRoleBindingResponse(
          bindings.get(i), expectedBindings.get(i), expectedApiVersion, locationBaseUrl);
    }
  }

  /**
   * Checks one returned element against one expected binding: envelope fields, metadata timestamps
   * and links, then the four binding fields.
   */
  private void assertEqualsV2SingleRoleBindingResponse(
      V2SingleRoleBindingResponse responseActual, V2RoleBinding rbExpected,
      String expectedApiVersion, String locationBaseUrl) {
    // The per-element apiVersion must equal the list's expected version.
    Assert.assertEquals(responseActual.getApiVersion(), expectedApiVersion);
    Assert.assertEquals(responseActual.getKind(), "RoleBinding");
    // Parse-only: a malformed createdAt throws DateTimeParseException and fails the test; the
    // parsed value is not kept.
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(responseActual.metadata.createdAt);

    // Decided by a substring of the version string, so any version containing "admindash" takes
    // the relaxed branch.
    boolean isAdminDash = expectedApiVersion.contains("admindash");
    // For admindash, the deleted_at field may be present and must then be a valid timestamp
    if (isAdminDash) {
      if (responseActual.metadata.deletedAt != null) {
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(responseActual.metadata.deletedAt);
      }
    } else {
      // Outside admindash versions, a listed binding must have no deletedAt. Its self link must be
      // the base URL plus "/" plus the server id recorded during setup.
      Assert.assertNull(responseActual.metadata.deletedAt);
      Assert.assertEquals(
          responseActual.metadata.self,
          locationBaseUrl + "/" + rbExpected.getId());
    }

    // The id comparison only works because setup replaced each expected binding with a copy
    // holding the id from its create response.
    V2RoleBinding rbActual = responseActual.getV2RoleBinding();
    Assert.assertEquals(rbActual.getId(), rbExpected.getId());
    Assert.assertEquals(rbActual.getPrincipal(), rbExpected.getPrincipal());
    Assert.assertEquals(rbActual.getRoleName(), rbExpected.getRoleName());
    Assert.assertEquals(rbActual.getCrnPattern(), rbExpected.getCrnPattern());
  }
}
