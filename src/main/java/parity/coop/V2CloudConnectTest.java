/*
 * Checks, over the v2 RBAC REST API, which Connector operations each of eight users may perform
 * inside a three-level scope of organization, environment and cloud cluster. setUp creates the
 * users, builds one API client per user into retrofitClients and grants each user a single role,
 * so TestNG must run it before any test. After that the tests only read that map and the static
 * scopes. Each data provider row gives a user, an expected result, a scope and a connector name,
 * and its paired test sends a one-action authorize request as that user and compares the single
 * answer. The three scopes share or differ in organization and cluster, so every binding is probed
 * inside, beside and outside its reach.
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

import org.apache.kafka.common.resource.PatternType;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;

/**
 * Cloud-specific authorization cases for Connector resources using v2 API.
 */
@Test(groups = {"classParallelTests"})
public class V2CloudConnectTest extends ParityTestBase {

    // Keyed by the plain user name. setUp fills it once, and every test looks up the client for
    // the row's user, so each authorize call goes through the client built for the principal it
    // asks about. A user that appears in a data provider but not in setUp's list makes get return
    // null, and that row fails with a NullPointerException.
    private final Map<String, V2RbacRestApi> retrofitClients = new HashMap<>();

    // Each principal name goes through uniquify once, at class load. The same constant is then
    // used when its role is granted, when its client is built and when authorization is asked, so
    // all three refer to one principal.
    private static final String ORG_ADMIN =
            TestIndependenceUtil.uniquify("org_admin");
    // Bound as EnvironmentAdmin at the env-abc level under ORG_ID, which lies on the path of both
    // lkc-111 and lkc-222. Its expected results therefore match ORG_ADMIN's row for row in every
    // table.
    private static final String ENV_ADMIN =
            TestIndependenceUtil.uniquify("env_admin");
    // Bound as CloudClusterAdmin on lkc-111 only. The tables expect it to be allowed every tested
    // operation there, on either connector name, and denied on lkc-222 and in the other
    // organization.
    private static final String CLOUD_CLUSTER_ADMIN =
            TestIndependenceUtil.uniquify("cloud_cluster_admin");
    // Bound as CloudClusterOperator on lkc-111. In that cluster the tables allow it only
    // ReadStatus, ReadLogs, Pause and Resume, for both "data-connector" and "data-connector1", and
    // deny Create, ReadConfig, Configure, DescribeAccess and Delete.
    private static final String OPERATOR =
            TestIndependenceUtil.uniquify("operator");
    // Bound as ConnectorResourceOwner on the literal connector "data-connector" in lkc-111. The
    // tables allow it every tested operation on that connector and deny it everything on
    // "data-connector1" or in any other scope.
    private static final String RESOURCE_OWNER =
            TestIndependenceUtil.uniquify("resource_owner");
    // Bound as ConnectorDeveloperRead on "data-connector" in lkc-111. On that connector it is
    // expected to be allowed ReadConfig, ReadStatus and ReadLogs, and denied Create, Pause/Resume,
    // Configure, DescribeAccess and Delete.
    private static final String DEVELOPER_READ =
            TestIndependenceUtil.uniquify("dev_read");
    // Bound as ConnectorDeveloperWrite on "data-connector" in lkc-111. In the rows that list it,
    // only ReadStatus, ReadLogs and Configure are expected to be allowed on that connector.
    private static final String DEVELOPER_WRITE =
            TestIndependenceUtil.uniquify("dev_write");
    // Bound as ConnectorDeveloperManage on "data-connector" in lkc-111. In the rows that list it,
    // Create, ReadStatus, ReadLogs, Pause/Resume and Configure are expected to be allowed on that
    // connector, while DescribeAccess and Delete are expected to be denied.
    private static final String DEVELOPER_MANAGE =
            TestIndependenceUtil.uniquify("dev_manage");

    // Used both by the resource-level grants in setUp and by every Action the tests build, so the
    // bindings and the checks name the same resource type.
    private static final ResourceType CONNECTOR_RT = new ResourceType("Connector");
    // Each Operation constant below is used by one test method, except that PAUSE_OP and RESUME_OP
    // are both checked in authorizePauseResumeConnectTest against the same expected result.
    private static final Operation CREATE_OP = new Operation("Create");
    private static final Operation READ_CONFIG_OP = new Operation("ReadConfig");
    private static final Operation READ_STATUS_OP = new Operation("ReadStatus");
    private static final Operation READ_LOGS_OP = new Operation("ReadLogs");
    private static final Operation PAUSE_OP = new Operation("Pause");
    private static final Operation RESUME_OP = new Operation("Resume");
    private static final Operation CONFIGURE_OP = new Operation("Configure");
    // DescribeAccess is expected to be allowed only for the organization, environment and cluster
    // admins and the resource owner. All three developer roles and the operator are denied it even
    // on "data-connector".
    private static final Operation DESCRIBE_ACCESS_OP = new Operation("DescribeAccess");
    private static final Operation DELETE_OP = new Operation("Delete");

    // Organization path element shared by both CLOUD_ORG_1 scopes. A binding at this level
    // therefore reaches lkc-111 and lkc-222 alike, while CLOUD_ORG_2_CLUSTER_1_SCOPE is built from
    // a different organization string and stays outside it.
    public static final String ORG_ID = TestIndependenceUtil.uniquify("organization=aaaa-1111");

    // Full organization, environment and cluster path. Every cluster-level and resource-level role
    // in setUp is bound here, and the organization-level and environment-level binding scopes are
    // derived from it with ancestorWithBindingScope.
    private static final MdsScope CLOUD_ORG_1_CLUSTER_1_SCOPE = new MdsScope(
            new Scope.Builder()
                    .addPath(ORG_ID)
                    .addPath("environment=env-abc")
                    .addPath("cloud-cluster=lkc-111")
                    .build());
    // Uses the same environment and cluster names as CLOUD_ORG_1_CLUSTER_1_SCOPE but under a
    // different organization path. None of the bindings made in setUp lies on this path, so every
    // row using this scope, in every table, expects DENIED, even for ORG_ADMIN.
    private static final MdsScope CLOUD_ORG_2_CLUSTER_1_SCOPE = new MdsScope(
            new Scope.Builder()
                    .addPath(TestIndependenceUtil.uniquify("organization=aaaa-2222"))
                    .addPath("environment=env-abc")
                    .addPath("cloud-cluster=lkc-111")
                    .build());
    // Same organization and environment as cluster 1 but a different cluster, so only the
    // organization-level and environment-level bindings cover it. In every table, ORG_ADMIN and
    // ENV_ADMIN are expected ALLOWED here and the six other users DENIED.
    private static final MdsScope CLOUD_ORG_1_CLUSTER_2_SCOPE = new MdsScope(
            new Scope.Builder()
                    .addPath(ORG_ID)
                    .addPath("environment=env-abc")
                    .addPath("cloud-cluster=lkc-222")
                    .build());

    // Runs once, before any test row. Each grant is asserted, so a failed setup fails this
    // configuration method and TestNG skips the tests, rather than letting them report misleading
    // DENIED results.
    @BeforeClass
    public void setUp() throws Exception {
        // This list decides which LDAP users exist and which keys retrofitClients gets. A user
        // added to a data provider must also be added here.
        List<String> users = Arrays.asList(ORG_ADMIN, ENV_ADMIN, CLOUD_CLUSTER_ADMIN, OPERATOR, RESOURCE_OWNER, DEVELOPER_READ, DEVELOPER_WRITE, DEVELOPER_MANAGE);
        // Creates the directory entries through the inherited ldapCrud before any role binding
        // refers to these principals.
        ldapCrud.createUsers(users);
        users.forEach(user -> {
                // Each client is built against the MDS advertised host and actualMdsPort with the
                // user's name. Requests sent through it, including the grants that use ORG_ADMIN's
                // client, are made as that user.
                retrofitClients.put(user,
                        V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));});
        // This first grant goes through the inherited suClient rather than a per-user client.
        // ancestorWithBindingScope("organization") cuts the cluster path back to its
        // organization-level ancestor, so the OrganizationAdmin binding covers every environment
        // and cluster under ORG_ID.
        Response response = suClient.addClusterRoleForPrincipal("User:" + ORG_ADMIN,
                "OrganizationAdmin",
                new MdsScope(CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("organization"))).execute();
        // Accepts any 2xx code, unlike the exact 204 checks that follow. Every later grant is sent
        // through ORG_ADMIN's client, so all of them rely on this binding already being in place.
        Assert.assertTrue(response.isSuccessful());
        // Bound at the environment-level ancestor, env-abc under ORG_ID. That is the prefix
        // CLOUD_ORG_1_CLUSTER_1_SCOPE and CLOUD_ORG_1_CLUSTER_2_SCOPE share, which is why
        // ENV_ADMIN is allowed in both clusters.
        Response<Void> response1 = retrofitClients.get(ORG_ADMIN).addClusterRoleForPrincipal("User:" + ENV_ADMIN, "EnvironmentAdmin",
                new MdsScope(CLOUD_ORG_1_CLUSTER_1_SCOPE.scope().ancestorWithBindingScope("environment"))).execute();
        // TestNG's assertEquals takes actual, expected and message, so a non-204 reply fails setUp
        // with this message.
        Assert.assertEquals(response1.code(), 204, "Should have setup the ENVIRONMENT_ADMIN");
        // A cluster-level binding on the full lkc-111 path. It does not reach lkc-222, which is
        // why CLOUD_CLUSTER_ADMIN is denied in CLOUD_ORG_1_CLUSTER_2_SCOPE.
        Response<Void> response2 = retrofitClients.get(ORG_ADMIN).addClusterRoleForPrincipal("User:" + CLOUD_CLUSTER_ADMIN, "CloudClusterAdmin",
                CLOUD_ORG_1_CLUSTER_1_SCOPE).execute();
        Assert.assertEquals(response2.code(), 204, "Should have setup the CLOUD_CLUSTER_ADMIN");
        // Same full lkc-111 scope as the cluster admin, but a role whose expected grants in the
        // tables are limited to status, logs, pause and resume.
        Response<Void> response3 = retrofitClients.get(ORG_ADMIN).addClusterRoleForPrincipal("User:" + OPERATOR, "CloudClusterOperator",
                CLOUD_ORG_1_CLUSTER_1_SCOPE).execute();
        Assert.assertEquals(response3.code(), 204, "Should have setup the OPERATOR");
        // Resource-level roles take a ResourcesRequest holding the scope and a list of patterns.
        // The LITERAL pattern matches only the exact name "data-connector", so rows for
        // "data-connector1" expect DENIED for this user and the three developers, even though that
        // name begins with the bound one.
        Response<Void> response4 = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal("User:" + RESOURCE_OWNER,
                "ConnectorResourceOwner",
                new ResourcesRequest(CLOUD_ORG_1_CLUSTER_1_SCOPE, Collections.singletonList(new ResourcePattern(CONNECTOR_RT, "data-connector", PatternType.LITERAL)))).execute();
        Assert.assertEquals(response4.code(), 204, "Should have setup the RESOURCE_OWNER");
        // Same scope and single literal pattern as the resource owner's binding, so this user and
        // the two below differ from the owner only by role name.
        Response<Void> response5 = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal("User:" + DEVELOPER_READ,
                "ConnectorDeveloperRead",
                new ResourcesRequest(CLOUD_ORG_1_CLUSTER_1_SCOPE, Collections.singletonList(new ResourcePattern(CONNECTOR_RT, "data-connector", PatternType.LITERAL)))).execute();
        Assert.assertEquals(response5.code(), 204, "Should have setup the DEVELOPER_READ");
        // Bound to the same literal "data-connector" pattern in lkc-111. Configure is the only
        // tested change operation the tables expect this role to pass.
        Response<Void> response6 = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal("User:" + DEVELOPER_WRITE,
                "ConnectorDeveloperWrite",
                new ResourcesRequest(CLOUD_ORG_1_CLUSTER_1_SCOPE, Collections.singletonList(new ResourcePattern(CONNECTOR_RT, "data-connector", PatternType.LITERAL)))).execute();
        Assert.assertEquals(response6.code(), 204, "Should have setup the DEVELOPER_WRITE");
        // Last grant. After it returns 204, every user in the list holds exactly one binding made
        // by this method.
        Response<Void> response7 = retrofitClients.get(ORG_ADMIN).addRoleResourcesForPrincipal("User:" + DEVELOPER_MANAGE,
                "ConnectorDeveloperManage",
                new ResourcesRequest(CLOUD_ORG_1_CLUSTER_1_SCOPE, Collections.singletonList(new ResourcePattern(CONNECTOR_RT, "data-connector", PatternType.LITERAL)))).execute();
        Assert.assertEquals(response7.code(), 204, "Should have setup the DEVELOPER_MANAGE");
    }

    // parallel = true lets TestNG run the rows concurrently. The rows share only retrofitClients
    // and the static constants, which the test methods read and never change.
    @DataProvider(parallel = true)
    public Object[][] authorizeCreateCallsConnect() {
        // Rows come in four blocks of eight users: lkc-111 with "data-connector", the other
        // organization, lkc-222, and lkc-111 with "data-connector1". For example, DEVELOPER_MANAGE
        // is expected ALLOWED to create "data-connector" while DEVELOPER_WRITE and DEVELOPER_READ
        // are DENIED, and only the three admins may create "data-connector1".
        return new Object[][]{
                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // One run per data provider row. Each run sends a single Create check for the row's user and
    // asserts the one result.
    @Test(dataProvider = "authorizeCreateCallsConnect")
    public void authorizeCreateCallsConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // Pairs the row's scope path, unwrapped from MdsScope because Action takes a Scope, with a
        // LITERAL pattern on the row's connector name. The check then matches the exact name, as
        // the grants do.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        CREATE_OP);
        // The principal uses the same "User:" prefix as the bindings in setUp. The request asks
        // about the same user whose client sends it.
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // execute() blocks until the reply arrives. A transport failure is thrown out of the
        // method and fails this row rather than counting as DENIED.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // Checks the HTTP status before reading the body, so a rejected request fails here instead
        // of at the result comparison.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // The request carries one action, so only index 0 of the returned results is compared.
        Assert.assertEquals(results.get(0), expectedResult);
    }

    // Its first block lists six users, without DEVELOPER_WRITE and DEVELOPER_MANAGE. Those two are
    // checked for ReadConfig only in the three blocks where every role is expected DENIED.
    @DataProvider(parallel = true)
    public Object[][] authorizeReadConfigConnect() {
        // Trace for lkc-111 and "data-connector": ORG_ADMIN, ENV_ADMIN, CLOUD_CLUSTER_ADMIN,
        // RESOURCE_OWNER and DEVELOPER_READ are expected ALLOWED, and OPERATOR is expected DENIED.
        // ReadConfig is the one tested operation the operator is refused while a read-only
        // developer is allowed it.
        return new Object[][]{

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // Same request shape as the Create test, with READ_CONFIG_OP as the operation.
    @Test(dataProvider = "authorizeReadConfigConnect")
    public void authorizeReadConfigConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // The row's scope decides which bindings can apply. For CLOUD_ORG_1_CLUSTER_2_SCOPE only
        // the organization and environment bindings reach the path, so only ORG_ADMIN and
        // ENV_ADMIN are expected ALLOWED there.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        READ_CONFIG_OP);
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // Sent through the row user's own client, as in every test in this class.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // A non-200 status fails the row before the body is read.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // Index 0 holds the answer for the single ReadConfig action.
        Assert.assertEquals(results.get(0), expectedResult);
    }

    // Its table is the most permissive here: on lkc-111 every one of the eight users is expected
    // ALLOWED for "data-connector", and the operator also for "data-connector1". The other
    // organization and lkc-222 keep the same denials as the other tables.
    @DataProvider(parallel = true)
    public Object[][] authorizeReadStatusConnect() {
        // Example: on lkc-111 with "data-connector1", the resource-level users are denied because
        // their literal pattern does not match. ORG_ADMIN, ENV_ADMIN, CLOUD_CLUSTER_ADMIN and
        // OPERATOR stay ALLOWED through bindings that name no connector.
        return new Object[][]{

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // Same request shape as the other single-operation tests, checking READ_STATUS_OP.
    @Test(dataProvider = "authorizeReadStatusConnect")
    public void authorizeReadStatusConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // Only the operation differs from the ReadConfig test, so any difference in expected
        // results between the two tables comes from the roles' permissions alone.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        READ_STATUS_OP);
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // The response body is typed as a list of AuthorizeResult values, one per action sent.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // The status is asserted first, so the body read below happens only after a 200.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // Compares the single ReadStatus answer with the row's expectation.
        Assert.assertEquals(results.get(0), expectedResult);
    }

    // This table holds the same expectations as the ReadStatus table row for row, so the two
    // operations are expected to be granted to exactly the same users.
    @DataProvider(parallel = true)
    public Object[][] authorizeReadLogsConnect() {
        // Example: OPERATOR is ALLOWED for "data-connector1" on lkc-111 but DENIED on lkc-222,
        // because its cluster-level binding names lkc-111 only.
        return new Object[][]{

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // Checks READ_LOGS_OP with the same one-action request flow as the ReadStatus test.
    @Test(dataProvider = "authorizeReadLogsConnect")
    public void authorizeReadLogsConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // The LITERAL pattern type matches the resource grants made in setUp. Names other than
        // "data-connector" reach only scope-level bindings.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        READ_LOGS_OP);
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // Sent as the row's user, so the answer reflects that user's own bindings.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // Any status other than 200 fails the row here.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // Index 0 is the ReadLogs result for the only action in the request.
        Assert.assertEquals(results.get(0), expectedResult);
    }

    // Each row's expected result is asserted for both Pause and Resume. A role granted one of the
    // two but not the other cannot be expressed in this table.
    @DataProvider(parallel = true)
    public Object[][] authorizePauseResumeCallsConnect() {
        // Example on lkc-111 with "data-connector": OPERATOR, RESOURCE_OWNER and DEVELOPER_MANAGE
        // are ALLOWED, and DEVELOPER_READ and DEVELOPER_WRITE are DENIED.
        return new Object[][]{
                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // Sends two separate one-action requests, Pause and then Resume, and checks both against the
    // same expected result.
    @Test(dataProvider = "authorizePauseResumeCallsConnect")
    public void authorizePauseResumeConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // Pause check, built from the row's scope and a literal pattern on the row's connector
        // name.
        Action actionPause =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        PAUSE_OP);
        AuthorizeRequest authorizeRequestPause =
                new AuthorizeRequest("User:" + user, Collections.singletonList(actionPause));
        // The first request goes out and is fully checked before the Resume request is built. A
        // Pause mismatch ends the row without checking Resume.
        Response<List<AuthorizeResult>> responsePause =
                retrofitClients.get(user).authorize(authorizeRequestPause).execute();
        // Status check for the Pause request.
        Assert.assertEquals(200, responsePause.code());
        List<AuthorizeResult> resultsPause = responsePause.body();
        // The Pause answer must equal the row's shared expectation.
        Assert.assertEquals(resultsPause.get(0), expectedResult);

        // Same scope and pattern as the Pause action. Only the operation changes.
        Action actionResume =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        RESUME_OP);
        AuthorizeRequest authorizeRequestResume =
                new AuthorizeRequest("User:" + user, Collections.singletonList(actionResume));
        // Second round trip, through the same per-user client.
        Response<List<AuthorizeResult>> responseResume =
                retrofitClients.get(user).authorize(authorizeRequestResume).execute();
        // Status check for the Resume request.
        Assert.assertEquals(200, responseResume.code());
        List<AuthorizeResult> resultsResume = responseResume.body();
        // The Resume answer is held to the same expectation as Pause.
        Assert.assertEquals(resultsResume.get(0), expectedResult);

    }

    // Configure is the one tested operation where DEVELOPER_WRITE is expected ALLOWED on
    // "data-connector" in lkc-111. DEVELOPER_MANAGE and RESOURCE_OWNER are allowed as well, and
    // OPERATOR and DEVELOPER_READ are denied.
    @DataProvider(parallel = true)
    public Object[][] authorizeConfigureCallsConnect() {
        // Outside lkc-111 with "data-connector", the pattern matches the other tables: only
        // scope-level admins whose binding covers the path are expected ALLOWED.
        return new Object[][]{
                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // Checks CONFIGURE_OP with the same one-action request flow.
    @Test(dataProvider = "authorizeConfigureCallsConnect")
    public void authorizeConfigureConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // Built the same way as the other tests' actions, so only the operation varies between
        // test methods.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        CONFIGURE_OP);
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // Sent through the client for the principal named in the request.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // Fails the row on any non-200 status.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // Compares the single Configure answer.
        Assert.assertEquals(results.get(0), expectedResult);
    }

    // Here even DEVELOPER_MANAGE is expected DENIED on "data-connector". Only ORG_ADMIN,
    // ENV_ADMIN, CLOUD_CLUSTER_ADMIN and RESOURCE_OWNER are allowed in lkc-111, and only the first
    // two in lkc-222.
    @DataProvider(parallel = true)
    public Object[][] authorizeDescribeAccessConnect() {
        // The blocks follow the same scope and name order as the other providers, so rows line up
        // across tables for comparison.
        return new Object[][]{
                // Use Cloud_ORG_1_CLUSTER_1 AND Connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND Connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_2_CLUSTER_1_SCOPE ,"data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_2_SCOPE ,"data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND Connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {OPERATOR, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED, CLOUD_ORG_1_CLUSTER_1_SCOPE ,"data-connector1"},
        };
    }

    // Checks DESCRIBE_ACCESS_OP with the same one-action request flow.
    @Test(dataProvider = "authorizeDescribeAccessConnect")
    public void authorizeDescribeAccessConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {

        // Scope and literal connector pattern come straight from the row.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        DESCRIBE_ACCESS_OP);
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // One round trip as the row's user.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // A non-200 status fails before the body is read.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // Index 0 holds the only DescribeAccess result.
        Assert.assertEquals(results.get(0), expectedResult);
    }

    // These expectations equal the DescribeAccess table row for row. Among the resource-level
    // roles only the owner may delete "data-connector", and the cluster operator may not delete
    // either connector.
    @DataProvider(parallel = true)
    public Object[][] authorizeDeleteCallsConnect() {
        // Example: CLOUD_CLUSTER_ADMIN is ALLOWED to delete both connector names on lkc-111 but
        // DENIED on lkc-222, since its binding names one cluster.
        return new Object[][]{
                // Use Cloud_Org_1_CLUSTER_1 and Connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector"},

                // Use CLOUD_ORG_2_CLUSTER_1 AND Connector name data-connector
                {ORG_ADMIN, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED,CLOUD_ORG_2_CLUSTER_1_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_2 AND connector name data-connector
                {ORG_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {OPERATOR, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_READ, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_2_SCOPE, "data-connector"},

                // Use Cloud_ORG_1_CLUSTER_1 AND connector name data-connector1
                {ORG_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {ENV_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {CLOUD_CLUSTER_ADMIN, AuthorizeResult.ALLOWED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {OPERATOR, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {RESOURCE_OWNER, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_READ, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_WRITE, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
                {DEVELOPER_MANAGE, AuthorizeResult.DENIED,CLOUD_ORG_1_CLUSTER_1_SCOPE, "data-connector1"},
        };
    }

    // Checks DELETE_OP with the same one-action request flow.
    @Test(dataProvider = "authorizeDeleteCallsConnect")
    public void authorizeDeleteCallsConnectTest(
            String user,
            AuthorizeResult expectedResult,
            MdsScope mdsScope,
            String connectorName) throws Throwable {
        // Combines the row's scope with a literal pattern on the row's connector name.
        Action action =
                new Action(
                        mdsScope.scope(),
                        new ResourcePattern(CONNECTOR_RT, connectorName, PatternType.LITERAL),
                        DELETE_OP);
        AuthorizeRequest authorizeRequest =
                new AuthorizeRequest("User:" + user, Collections.singletonList(action));
        // Sent through the row user's client, so the server judges that user's bindings.
        Response<List<AuthorizeResult>> response =
                retrofitClients.get(user).authorize(authorizeRequest).execute();
        // The status is asserted before the result is read.
        Assert.assertEquals(200, response.code());
        List<AuthorizeResult> results = response.body();
        // Compares the single Delete answer with the row's expected result.
        Assert.assertEquals(results.get(0), expectedResult);
    }
}
