/*
 * Checks how the RBAC server limits what a ResourceOwner may grant, using one REST client per test
 * user. setUp registers six uniquified users, builds a client for each into retrofitClients and
 * fills ORGINAL_KAFKA_ACTIONS. It then has the superuser client make ORG_ADMIN an
 * OrganizationAdmin, and ORG_ADMIN's client give ORGINAL_RESOURCE_OWNER ResourceOwner on the Kafka
 * and Schema Registry patterns. Every test starts from that owner: some assert that its authorize
 * results match its patterns, some that broader or cluster-level grants it tries are refused with
 * 403 or 400, and some that narrower grants and clones succeed and authorize as expected.
 */
package parity.coop;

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
import io.confluent.testing.TestIndependenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

/* Exercises resource owner grants through the v2 RBAC REST api. */
@Test(groups = {"classParallelTests"})
public class V2CloudResourceOwnerTest extends ParityTestBase {

    // retrofit clients by username
    private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

    // Each username goes through uniquify, so runs sharing one server get distinct principals;
    // setUp creates all six and builds a client for each.
    private static final String ORG_ADMIN = TestIndependenceUtil.uniquify("org_admin");
    private static final String ORGINAL_RESOURCE_OWNER =
        TestIndependenceUtil.uniquify("orginal_resource_owner");
    private static final String CHILD_RESOURCE_OWNER =
        TestIndependenceUtil.uniquify("child_resource_owner");
    private static final String CLONE_DEVELOPER = TestIndependenceUtil.uniquify("clone_developer");
    private static final String CLONE_RESOURCE_OWNER =
        TestIndependenceUtil.uniquify("clone_resource_owner");
    private static final String CLONE_CLONE_RESOURCE_OWNER =
        TestIndependenceUtil.uniquify("clone_of_clone_resource_owner");


    // Resource types and operations reused to build Actions; the actions name concrete resources,
    // which the server matches against the granted ResourcePatterns.
    private static final ResourceType topicRT = new ResourceType("Topic");
    private static final ResourceType groupRT = new ResourceType("Group");
    private static final ResourceType clusterRT = new ResourceType("Cluster");

    private static final Operation readOp = new Operation("Read");
    private static final Operation describeConfigsOp = new Operation("DescribeConfigs");

    // Cloud cluster scope whose organization path element is uniquified. The Kafka and Schema
    // Registry scopes below copy this path and add their own cluster, so both share the same
    // organization and environment.
    private static final Scope cloudClusterScope =
        new Scope.Builder()
            .addPath(TestIndependenceUtil.uniquify("organization=aaaa-1111"))
            .addPath("environment=env-abc")
            .addPath("cloud-cluster=lkc-xyz")
            .build();
    private static final MdsScope kafkaClusterScope = new MdsScope(new Scope.Builder
           (cloudClusterScope.path())
        .withKafkaCluster("lkc-xyz")
        .build());
    // Schema Registry scope: the same parent path with the cluster id under the
    // schema-registry-cluster key, used for the Subject grant and the SR checks.
    private static final MdsScope srClusterScope =
        new MdsScope(new Scope.Builder
            (cloudClusterScope.path())
            .withCluster("schema-registry-cluster", "lsrc-wzxydm")
        .build());

    // Filled in setUp rather than here, so it stays null until setUp runs and every test reading
    // it relies on that order. Results come back by index, so the order of this list fixes which
    // index each assertion checks.
    private static List<Action> ORGINAL_KAFKA_ACTIONS;

    // Patterns granted to the original owner. Traced against the actions: 'ramen-shoyu' falls
    // under prefix 'ramen-', 'sushi-nigiri-tuna' under 'sushi-', the literal covers 'gyoza-pork'
    // but not 'gyoza-veggie', the Group literal '*' covers 'SushiConsumer', and 'bentobox-salmon'
    // matches nothing.
    private static final List<ResourcePattern> ORGINAL_KAFKA_PATTERNS =
        Arrays.asList(
            new ResourcePattern("Topic", "ramen-", PatternType.PREFIXED),
            new ResourcePattern("Topic", "sushi-", PatternType.PREFIXED),
            new ResourcePattern("Topic", "gyoza-pork", PatternType.LITERAL),
            new ResourcePattern("Group", "*", PatternType.LITERAL),
            new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL));

    // Single Subject pattern given to the original owner at the Schema Registry scope; the SR
    // tests rely on it to have Write allowed there.
    private static final List<ResourcePattern> ORGINAL_SR_PATTERNS =
        Collections.singletonList(new ResourcePattern("Subject", "miso-soup", PatternType.LITERAL));

    @BeforeClass
    public void setUp() throws Exception {
        List<String> users = Arrays.asList(
            ORG_ADMIN, ORGINAL_RESOURCE_OWNER, CHILD_RESOURCE_OWNER,
            CLONE_RESOURCE_OWNER, CLONE_DEVELOPER,
            CLONE_CLONE_RESOURCE_OWNER);
        // Users are registered before any binding or client names them.
        ldapCrud.createUsers(users);
        ORGINAL_KAFKA_ACTIONS = Arrays.asList(
                new Action(kafkaClusterScope.scope(), topicRT, "ramen-shoyu", readOp),
                new Action(kafkaClusterScope.scope(), topicRT, "sushi-nigiri-tuna", readOp),
                new Action(kafkaClusterScope.scope(), topicRT, "gyoza-pork", readOp),
                new Action(kafkaClusterScope.scope(), groupRT, "SushiConsumer", readOp),
                new Action(kafkaClusterScope.scope(), clusterRT, "kafka-cluster", describeConfigsOp),
                new Action(kafkaClusterScope.scope(), topicRT, "bentobox-salmon", readOp),
                new Action(kafkaClusterScope.scope(), topicRT, "gyoza-veggie", readOp));

        // One client per username, each built to call the server as that user, so the caller of a
        // request is chosen by which map entry is used. The map is written only here and only read
        // afterwards, including from the parallel data-provider invocations.
        users.forEach(user ->
            retrofitClients.put(user,
                V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user)));

        // make ORG_ADMIN
        retrofit2.Response response =
            suClient.addClusterRoleForPrincipal(
                "User:" + ORG_ADMIN,
                "OrganizationAdmin",
                new MdsScope(kafkaClusterScope.scope().ancestorWithBindingScope("organization"))
            ).execute();
        // The superuser binds OrganizationAdmin at the organization ancestor of the Kafka cluster
        // scope, that is the uniquified organization path without environment or cluster; the next
        // two grants are issued by ORG_ADMIN's client under that binding.
        Assert.assertTrue(response.isSuccessful());

        // setup ORGINAL_RESOURCE_OWNERs resources
        Response<Void> response1 = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal(
            "User:" + ORGINAL_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(kafkaClusterScope, ORGINAL_KAFKA_PATTERNS)
        ).execute();
        // 204 is the success code expected for every role-resource grant in this class.
        Assert.assertEquals("Should have setup the ORGINAL_RESOURCE_OWNER", 204L, response1.code());

        Response<Void> response2 = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal(
            "User:" + ORGINAL_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(srClusterScope, ORGINAL_SR_PATTERNS)
        ).execute();
        // Second ResourceOwner grant for the same principal, at the Schema Registry scope, so the
        // owner holds resources in two clusters.
        Assert.assertEquals("Should have setup the ORGINAL_RESOURCE_OWNER", 204L, response2.code());
    }

    @Test
    public void sanityTest_ResourceOwnerAuthorization() throws Throwable {

        AuthorizeRequest orginalResourceOwnerAuthRequest = new AuthorizeRequest(
                "User:" + ORGINAL_RESOURCE_OWNER, ORGINAL_KAFKA_ACTIONS);

        Response<List<AuthorizeResult>> response =
            retrofitClients.get(ORGINAL_RESOURCE_OWNER).authorize(orginalResourceOwnerAuthRequest).execute();
        // The owner checks itself here; 200 only means the request ran, and the per-action
        // outcomes are in the body.
        Assert.assertEquals(200, response.code());

        List<AuthorizeResult> results = response.body();

        // One result per action, in request order: indices 0 to 4 are covered by the owner's
        // patterns, index 5 ('bentobox-salmon') by none, and index 6 ('gyoza-veggie') only
        // resembles the literal 'gyoza-pork', so both of the last are DENIED.
        Assert.assertEquals(7, results.size());
        Assert.assertEquals(ORGINAL_KAFKA_ACTIONS.get(0).toString(), AuthorizeResult.ALLOWED, results.get(0));
        Assert.assertEquals(ORGINAL_KAFKA_ACTIONS.get(1).toString(), AuthorizeResult.ALLOWED, results.get(1));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(2));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(3));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(4));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(5));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(6));
    }

    // Roles bound at cluster level or above rather than to resources; parallel = true lets TestNG
    // run the three rows at once.
    @DataProvider(parallel = true)
    public static Object[][] nonResourceRoles() {
        return new Object[][]{
            {"OrganizationAdmin"},
            {"EnvironmentAdmin"},
            {"CloudClusterAdmin"}
        };
    }

    @Test(dataProvider = "nonResourceRoles")
    public void resourceOwner_withClusterResource_CannotGrantNonResourceScopeRole_againstKafka(String clusterRole)
            throws Throwable {
        // Precondition: the owner holds DescribeConfigs on the kafka-cluster resource, so the
        // later 403 comes from the kind of role requested, not from the owner lacking rights on
        // the cluster.
        AuthorizeRequest orginalResourceOwnerAuthRequest = new AuthorizeRequest(
            "User:" + ORGINAL_RESOURCE_OWNER,
            Collections.singletonList(new Action(kafkaClusterScope.scope(),
                new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL),
                new Operation("DescribeConfigs"))));
        Response<List<AuthorizeResult>> response = retrofitClients.get(ORGINAL_RESOURCE_OWNER).authorize(
            orginalResourceOwnerAuthRequest).execute();
        Assert.assertEquals(200, response.code());
        Assert.assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

        Response response1 = retrofitClients.get(ORGINAL_RESOURCE_OWNER).addClusterRoleForPrincipal(
            "User:Chuck",
            clusterRole,
            kafkaClusterScope
        ).execute();
        // Binding any of the three roles at the Kafka cluster scope must be refused with 403 and a
        // 'not permitted' message; User:Chuck is not among the created users, and only the refusal
        // is checked.
        Assert.assertFalse(response1.isSuccessful());
        Assert.assertEquals(403, response1.code());
        Assert.assertTrue(response1.errorBody().string().contains("not permitted"));
    }

    @Test(dataProvider = "nonResourceRoles")
    public void resourceOwner_withClusterResource_CannotGrantNonResourceScopeRole_againstSR(String clusterRole)
            throws Throwable {
        // Same check at the Schema Registry scope, first confirming Write on subject 'miso-soup'
        // from the SR grant made in setUp.
        AuthorizeRequest orginalResourceOwnerAuthRequest = new AuthorizeRequest(
            "User:" + ORGINAL_RESOURCE_OWNER,
            Collections.singletonList(new Action(srClusterScope.scope(),
                new ResourcePattern("Subject", "miso-soup", PatternType.LITERAL),
                new Operation("Write"))));
        Response<List<AuthorizeResult>> response = retrofitClients.get(ORGINAL_RESOURCE_OWNER).authorize(
            orginalResourceOwnerAuthRequest).execute();
        Assert.assertEquals(200, response.code());
        Assert.assertEquals(AuthorizeResult.ALLOWED, response.body().get(0));

        Response response1 = retrofitClients.get(ORGINAL_RESOURCE_OWNER).addClusterRoleForPrincipal(
            "User:Chuck",
            clusterRole,
            srClusterScope
        ).execute();
        // Owning an SR subject does not let the owner bind cluster roles at the SR scope either.
        Assert.assertFalse(response1.isSuccessful());
        Assert.assertEquals(403, response1.code());
        Assert.assertTrue(response1.errorBody().string().contains("not permitted"));
    }

    @Test(dataProvider = "nonResourceRoles")
    public void resourceOwnerCannotGrantNonResourceScopeRole_withResources_againstKafka(String clusterRole) throws Throwable {
        // Binding a cluster-level role to a resource list is expected to be rejected as a bad
        // request (400) rather than 403, with a message such as 'No role CloudClusterAdmin at
        // scope'.
        Response response = retrofitClients.get(ORGINAL_RESOURCE_OWNER).addRoleResourcesForPrincipal(
            "User:Chuck",
            clusterRole,
            new ResourcesRequest(kafkaClusterScope,
                Collections.singletonList(new ResourcePattern("Cluster", "kafka-cluster", PatternType.LITERAL)))
        ).execute();
        Assert.assertFalse(response.isSuccessful());
        Assert.assertEquals(400, response.code());
        String errorBody = response.errorBody().string();
        Assert.assertTrue(errorBody.contains(String.format("No role %s at scope", clusterRole)));
    }

    // Each pattern reaches past what the owner holds: literal '*' covers every topic, prefix
    // 'sushi' also matches names like 'sushitime' that 'sushi-' does not, a prefixed 'gyoza-pork'
    // would add 'gyoza-pork-x' to a literal grant, and 'gyoza-veggie' is outside all of them. The
    // first column only labels the row.
    @DataProvider(parallel = true)
    public static Object[][] overlyBroadResourcePatterns() {
        return new Object[][] {
            {"Fail to go from prefix grant to *", new ResourcePattern("Topic", "*", PatternType.LITERAL)},
            {"Fail to prefix grant higher than allowed", new ResourcePattern("Topic", "sushi", PatternType.PREFIXED)},
            {"Fail to turn literal grant into prefix", new ResourcePattern("Topic", "gyoza-pork", PatternType.PREFIXED)},
            {"Fail to grant similar literal ", new ResourcePattern("Topic", "gyoza-veggie", PatternType.LITERAL)}
        };
    }

    @Test(dataProvider = "overlyBroadResourcePatterns")
    public void resourceOwnerCannotGrantOutsideItsGrants(String testName,
        ResourcePattern rp) throws Throwable {
        // Every row must fail with 403; the grantee is never checked afterwards, so nothing
        // verifies it holds no binding.
        Response response = retrofitClients.get(ORGINAL_RESOURCE_OWNER).addRoleResourcesForPrincipal(
            "User:NoSoupForYou",
            "ResourceOwner",
            new ResourcesRequest(kafkaClusterScope,
                Collections.singletonList(rp))
        ).execute();
        Assert.assertFalse(response.isSuccessful());
        Assert.assertEquals(403, response.code());
    }

    // Each pattern lies inside one the owner holds: literal 'ramen-' inside prefix 'ramen-',
    // prefix 'sushi-nigiri-' and literal 'sushi-roll-salmon' inside prefix 'sushi-', and Group
    // prefix 'Sushi' inside the Group literal '*'.
    @DataProvider(parallel = true)
    public static Object[][] narrowerResourcePatterns() {
        return new Object[][] {
            {"Narrow from prefix to literal", new ResourcePattern("Topic", "ramen-", PatternType.LITERAL)},
            {"Narrow a prefix", new ResourcePattern("Topic", "sushi-nigiri-", PatternType.PREFIXED)},
            {"Narrow a prefix to literal ", new ResourcePattern("Topic", "sushi-roll-salmon", PatternType.LITERAL)},
            {"Narrow * to prefix", new ResourcePattern("Group", "Sushi", PatternType.PREFIXED)}
        };
    }

    @Test(dataProvider = "narrowerResourcePatterns")
    public void resourceOwnerCanNarrowGrants(String testName, ResourcePattern rp) throws Throwable {
        // All four rows grant to the same CHILD_RESOURCE_OWNER, possibly at the same time, so its
        // bindings accumulate; each row asserts only on the name it just granted, which stays
        // ALLOWED whatever the others add.
        Response response = retrofitClients.get(ORGINAL_RESOURCE_OWNER).addRoleResourcesForPrincipal(
            "User:" + CHILD_RESOURCE_OWNER,
            "ResourceOwner",
            new ResourcesRequest(kafkaClusterScope,
                Collections.singletonList(rp))
        ).execute();
        Assert.assertTrue(response.isSuccessful());
        Assert.assertEquals(204, response.code());

        // now verify that child works as expected
        AuthorizeRequest orginalResourceOwnerAuthRequest = new AuthorizeRequest(
            "User:" + CHILD_RESOURCE_OWNER,
            Collections.singletonList(new Action(kafkaClusterScope.scope(),
                rp.resourceType(), rp.name(), readOp)));

        // The check asks for Read on rp.name() itself; for a prefixed pattern that name is the
        // prefix, e.g. 'sushi-nigiri-', which the prefix matches. The request goes through the
        // original owner's client but names the child as principal.
        Response<List<AuthorizeResult>> response1 = retrofitClients.get(ORGINAL_RESOURCE_OWNER).authorize(
            orginalResourceOwnerAuthRequest).execute();
        Assert.assertEquals(200, response1.code());
        List<AuthorizeResult> results = response1.body();
        Assert.assertEquals(1, results.size());
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
    }

    // Rows run without parallel = true. The second row has CLONE_RESOURCE_OWNER grant onward,
    // which needs the grants the first row gives it, so the rows must run in order.
    @DataProvider
    public static Object[][] cloneUsersAndRoles() {
        return new Object[][] {
            {ORGINAL_RESOURCE_OWNER, CLONE_RESOURCE_OWNER},
            {CLONE_RESOURCE_OWNER, CLONE_CLONE_RESOURCE_OWNER}
        };
    }

    // Shared check for clones, asking as the clone itself about the same seven actions as the
    // sanity test. Index 4 is DescribeConfigs on kafka-cluster, expected ALLOWED only when
    // cloneRole is ResourceOwner and DENIED for any other role string. Indices 5 and 6 stay DENIED
    // because no clone is given more patterns than the original.
    private void checkClonedPermissions(String cloneUsername, String cloneRole)
        throws Throwable {
        AuthorizeRequest orginalResourceOwnerAuthRequest = new AuthorizeRequest(
            "User:" + cloneUsername, ORGINAL_KAFKA_ACTIONS);
        Response<List<AuthorizeResult>> response = retrofitClients.get(cloneUsername).authorize(
            orginalResourceOwnerAuthRequest).execute();
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        Assert.assertEquals(7, results.size());
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(0));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(1));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(2));
        Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(3));
        if ("ResourceOwner".equals(cloneRole)) {
            Assert.assertEquals(AuthorizeResult.ALLOWED, results.get(4));
        } else {
            Assert.assertEquals(AuthorizeResult.DENIED, results.get(4));
        }
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(5));
        Assert.assertEquals(AuthorizeResult.DENIED, results.get(6));
    }

    @Test(dataProvider = "cloneUsersAndRoles")
    public void resourceOwnerCanCloneItself(String grantingRO, String cloneUsername)
        throws Throwable {
        // The clone receives the exact list its granter holds, the edge case where a requested
        // grant equals rather than narrows the granter's own.
        List<ResourcePattern> patterns = ORGINAL_KAFKA_PATTERNS;
        Response<Void> response = retrofitClients.get(grantingRO).addRoleResourcesForPrincipal(
            "User:" + cloneUsername,
            "ResourceOwner",
            new ResourcesRequest(kafkaClusterScope, patterns)
        ).execute();
        Assert.assertEquals("Should have setup " + cloneUsername, 204L, response.code());
        checkClonedPermissions(cloneUsername, "ResourceOwner");
    }

    // the DeveloperRead clone gets no cluster resource grants
    @Test
    public void resourceOwnerCanCreateDeveloperReadClone()
        throws Throwable {
        // Filtering drops only the Cluster pattern, leaving four: two topic prefixes, the
        // 'gyoza-pork' literal and the Group '*'; actions 0 to 3 still match, while action 4 is
        // expected DENIED.
        List<ResourcePattern> patterns =
            ORGINAL_KAFKA_PATTERNS.stream()
                .filter(p -> !p.resourceType().equals(new ResourceType("Cluster")))
                .collect(Collectors.toList());
        Response<Void> response = retrofitClients.get(ORGINAL_RESOURCE_OWNER).addRoleResourcesForPrincipal(
            "User:" + CLONE_DEVELOPER,
            "DeveloperRead",
            new ResourcesRequest(kafkaClusterScope, patterns)
        ).execute();
        Assert.assertEquals("Should have setup " + CLONE_DEVELOPER, 204L, response.code());
        checkClonedPermissions(CLONE_DEVELOPER, "DeveloperRead");
    }
}
