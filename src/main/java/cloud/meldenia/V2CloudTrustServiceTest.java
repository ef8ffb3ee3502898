/*
 * Checks that only an organization admin may act on identity provider and identity pool resources
 * in its own organization, for the operations Create, Describe, Alter and Delete. setUp relies on
 * the inherited ldapCrud, actualMdsPort and suCloudClient. It creates three users, builds a
 * role-binding client for each plus one shared authorizer client, and grants roles at
 * organization, environment and cluster level. The data provider yields twelve rows, three users
 * against four CRNs, and each of the four test methods runs all twelve with one fixed operation
 * and the same expected results.
 */
package cloud.meldenia;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.cloud.security.client.AuthorizerRestClient;
import io.confluent.cloud.security.client.AuthorizerRestClientConfig;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.testing.TestIndependenceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

/**
 * The four authorize methods each run once per row of authorizeDataProvider, 48 authorize calls in
 * all.
 */
@Test
public class V2CloudTrustServiceTest extends ParityTestBase {

    /**
     * These are instance fields, so each name is fixed when the test instance is created and stays
     * the same across setUp, the data provider and the tests.
     */
    final String U_ORG_ADMIN = TestIndependenceUtil.uniquify("u-org1");
    final String U_ENV_ADMIN = TestIndependenceUtil.uniquify("u-env1");
    final String U_CCA_ADMIN = TestIndependenceUtil.uniquify("u-cluster");

    protected static final String ORG_ID = TestIndependenceUtil.uniquify("aaaa-1111");

    /**
     * The right CRNs sit under ORG_ID, where U_ORG_ADMIN gets OrganizationAdmin; the wrong ones
     * use the literal organization WRONG_ORG, where setUp grants nothing, so every user is
     * expected to be denied there.
     */
    protected static final String RIGHT_PROVIDER_CRN = "crn://confluent.cloud/organization="+ORG_ID+"/identity-provider=op-12";

    protected static final String RIGHT_POOL_CRN = "crn://confluent.cloud/organization="+ORG_ID+"/identity-provider=op-12/identity-pool=pool-abc";

    protected static final String WRONG_ORG_PROVIDER_CRN = "crn://confluent.cloud/organization=WRONG_ORG/identity-provider=op-12";

    protected static final String WRONG_ORG_POOL_CRN = "crn://confluent.cloud/organization=WRONG_ORG/identity-provider=op-12/identity-pool=pool-abc";

    /**
     * Filled in setUp with one client per user; the org admin's client is then used to grant the
     * other two roles.
     */
    protected static final Map<String, V2CloudRbacRoleBindingRestApi> RETROFIT_CRUD_CLIENTS = new HashMap<>();

    private AuthorizerRestClient sharedAuthorizerClient;

    @BeforeClass
    public void setUp() throws Exception {

        // create users
        List<String> users = Arrays.asList(U_ORG_ADMIN, U_ENV_ADMIN, U_CCA_ADMIN);
        ldapCrud.createUsers(users);
        // The users are created in LDAP first, and then a client is built for each one on the
        // service port.
        for (String user : users) {
            RETROFIT_CRUD_CLIENTS.put(user, V2CloudRbacRoleBindingRestRetrofitFactory
                    .build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, user));
        }

        Properties properties = new Properties();
        properties.put("confluent.cloud.authorizer.url", MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + actualMdsPort);
        AuthorizerRestClientConfig authorizerClientConfig = new AuthorizerRestClientConfig(properties);
        sharedAuthorizerClient = new AuthorizerRestClient(authorizerClientConfig);

        // grant role to principal
        Response<V2SingleRoleBindingResponse> response = suCloudClient.createRoleBinding(
                new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ORG_ADMIN), "OrganizationAdmin",
                        "crn://confluent.cloud/organization="+ORG_ID)).execute();
        Assert.assertTrue(response.isSuccessful());
        // The next two grants go through the org admin's own client, so the OrganizationAdmin
        // grant above must succeed first. The environment and cluster roles sit at env-abc and
        // lkc-111 under ORG_ID, not at organization level, and the data rows expect both of those
        // users to be denied.
        V2CloudRbacRoleBindingRestApi orgAdminCRUDClient = RETROFIT_CRUD_CLIENTS.get(U_ORG_ADMIN);
        Response<V2SingleRoleBindingResponse> response1 = orgAdminCRUDClient.createRoleBinding(
                new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_ENV_ADMIN), "EnvironmentAdmin",
                        "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc")).execute();
        Assert.assertTrue(response1.isSuccessful());
        Response<V2SingleRoleBindingResponse> response2 = orgAdminCRUDClient.createRoleBinding(
                new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(U_CCA_ADMIN), "CloudClusterAdmin",
                        "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-abc/cloud-cluster=lkc-111")).execute();
        Assert.assertTrue(response2.isSuccessful());
    }

    /**
     * Twelve rows, three users times four CRNs; only U_ORG_ADMIN with RIGHT_PROVIDER_CRN or
     * RIGHT_POOL_CRN expects ALLOWED. Rows can run concurrently because setUp has already made
     * every binding and the tests only send authorize calls.
     */
    @DataProvider(parallel = true)
    public Object[][] authorizeDataProvider() {
        return new Object[][]{
                // Creating provider and pool
                // u-org1 has org admin and is allowed
                {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_PROVIDER_CRN},
                // u-env1 does not have org admin
                {U_ENV_ADMIN, AuthorizeResult.DENIED, RIGHT_PROVIDER_CRN},
                // u-cluster has nothing relating to identity
                {U_CCA_ADMIN, AuthorizeResult.DENIED, RIGHT_PROVIDER_CRN},

                // u-org1 has org admin and is allowed
                {U_ORG_ADMIN, AuthorizeResult.ALLOWED, RIGHT_POOL_CRN},
                // u-env1 does not have org admin
                {U_ENV_ADMIN, AuthorizeResult.DENIED, RIGHT_POOL_CRN},
                // u-cluster has nothing relating to identity
                {U_CCA_ADMIN, AuthorizeResult.DENIED, RIGHT_POOL_CRN},

                // u-org1 does not have org admin in right org
                {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_PROVIDER_CRN},
                // u-env1 does not have org admin in right org
                {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_PROVIDER_CRN},
                // u-cluster does not have org admin in right org
                {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_PROVIDER_CRN},

                // u-org1 does not have org admin in right org
                {U_ORG_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_POOL_CRN},
                // u-env1 does not have org admin in right org
                {U_ENV_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_POOL_CRN},
                // u-cluster does not have org admin in right org
                {U_CCA_ADMIN, AuthorizeResult.DENIED, WRONG_ORG_POOL_CRN},
        };
    }

    /**
     * Sends one Create action on the row's CRN. The row's user is passed as both leading authorize
     * arguments and as the principal, and with a single action the decision is at index 0. For
     * example, the row with U_ENV_ADMIN and RIGHT_POOL_CRN expects DENIED, since that user's only
     * binding is EnvironmentAdmin on env-abc.
     */
    @Test(dataProvider = "authorizeDataProvider")
    public void testV2AuthorizeCreate(
            String user,
            AuthorizeResult authorizeResult,
            String crn
    ) throws Exception {
        List<AuthorizerResponse> responses = sharedAuthorizerClient
                .authorize(user, user, new AuthorizerRequest(
                                RoleCrudUtil.kafkaPrincipalString(user),
                                Collections.singletonList(new AuthorizerAction(crn, "Create"))
                        )
                );
        AuthorizerResponse response = responses.get(0);
        Assert.assertEquals(authorizeResult, response.getResult());
    }

    /**
     * Same call and rows as the Create test but with Describe; the expectations are unchanged, so
     * even this read-style action must be denied to the environment and cluster admins.
     */
    @Test(dataProvider = "authorizeDataProvider")
    public void testV2AuthorizeDescribe(
            String user,
            AuthorizeResult authorizeResult,
            String crn
    ) throws Exception {
        List<AuthorizerResponse> responses = sharedAuthorizerClient
                .authorize(user, user, new AuthorizerRequest(
                                RoleCrudUtil.kafkaPrincipalString(user),
                                Collections.singletonList(new AuthorizerAction(crn, "Describe"))
                        )
                );
        AuthorizerResponse response = responses.get(0);
        Assert.assertEquals(authorizeResult, response.getResult());
    }

    /**
     * Same call and rows with Alter, again allowed only for the org admin under ORG_ID.
     */
    @Test(dataProvider = "authorizeDataProvider")
    public void testV2AuthorizeAlter(
            String user,
            AuthorizeResult authorizeResult,
            String crn
    ) throws Exception {
        List<AuthorizerResponse> responses = sharedAuthorizerClient
                .authorize(user, user, new AuthorizerRequest(
                                RoleCrudUtil.kafkaPrincipalString(user),
                                Collections.singletonList(new AuthorizerAction(crn, "Alter"))
                        )
                );
        AuthorizerResponse response = responses.get(0);
        Assert.assertEquals(authorizeResult, response.getResult());
    }

    /**
     * Same call and rows with Delete; the four methods differ only in the operation string passed
     * to AuthorizerAction.
     */
    @Test(dataProvider = "authorizeDataProvider")
    public void testV2AuthorizeDelete(
            String user,
            AuthorizeResult authorizeResult,
            String crn
    ) throws Exception {
        List<AuthorizerResponse> responses = sharedAuthorizerClient
                .authorize(user, user, new AuthorizerRequest(
                                RoleCrudUtil.kafkaPrincipalString(user),
                                Collections.singletonList(new AuthorizerAction(crn, "Delete"))
                        )
                );
        AuthorizerResponse response = responses.get(0);
        Assert.assertEquals(authorizeResult, response.getResult());
    }

}
