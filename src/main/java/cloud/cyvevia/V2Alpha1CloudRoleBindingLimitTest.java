/*
 * Tests that an organization admin hits per-organization role-binding and resource quotas. Each
 * test gets a fresh organization and an OrganizationAdmin client from getOrgAdminClient, fills
 * bindings through checkCreate until the server answers 402, deletes some, and checks that the
 * same number can be added back before 402 returns. The mocked FeatureConfigurationService decides
 * which quota applies: with isRbacLimitsEnable false the tests expect a flat 1000 limit, with it
 * true a tighter split limit. The @AfterMethod hook turns the flag back to false, so a test that
 * wants the feature must enable it itself.
 */
package cloud.cyvevia;

import io.confluent.cloud.rbac.CloudScope;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.validation.constraints.NotNull;

import org.apache.kafka.common.resource.PatternType;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import parity.coop.ParityTestBase;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

@Test
public class V2Alpha1CloudRoleBindingLimitTest extends ParityTestBase {
    /**
     * Runs after every test so that a stub made by one test cannot leak into the next. The
     * "without feature" tests rely on this false default and never stub it themselves.
     */
    @AfterMethod
    public void resetMockFeatureConfigurationService() {
        FeatureConfigurationService feature =  getFeatureConfigurationService();
        doReturn(false).when(feature).isRbacLimitsEnable(anyString());
    }

    @Test
    public void testCreateTooManyCloudRoleBindingsWithoutRbacQuotasFeature() throws Exception {
        // A fresh organization id keeps each test's binding count from mixing with bindings left
        // by earlier tests in the shared server.
        String orgId = TestIndependenceUtil.uniquify("org");

        // user, role, scope, resource
        Object[][] roleBindings = new Object[][] {
            {"u-org", "OrganizationAdmin", CloudScope.organizationScope(orgId), null},
            {"u-env", "EnvironmentAdmin", CloudScope.envScope(orgId, "env-1"), null},
            {"u-cluster", "CloudClusterAdmin", CloudScope.cloudClusterScope(orgId, "env-1", "lkc-abc"), null},
            {"u-ro", "ResourceOwner", CloudScope.kafkaScope(orgId, "env-1", "lkc-abc"),
                Collections.singletonList(new ResourcePattern("Topic", "topic1", PatternType.LITERAL))}};
        Scope envScope = CloudScope.envScope(orgId, "env-1");
        MdsScope envMdsScope = new MdsScope(envScope);

        V2RbacRestApi orgAdminClient = getOrgAdminClient(orgId);
        // Call 999
        for (int i = 1; i < 1000; i++) {
            // The loop starts at 1, so it makes 999 creations. Together with the OrganizationAdmin
            // binding made in getOrgAdminClient, the organization holds 1000 bindings. i % 4 walks
            // through rows 1, 2, 3, 0, and so on, which gives 250 EnvironmentAdmin bindings (i =
            // 1, 5, …, 997).
            Object[] roleBinding = roleBindings[i % roleBindings.length];
            // The rows are untyped Object arrays, so each column is cast back. A null fourth
            // column sends checkCreate down the cluster-role path.
            checkCreate(orgAdminClient, 204, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }

        // Trying to add more role bindings without effect
        for (int i = 0; i < roleBindings.length; i++) {
            Object[] roleBinding = roleBindings[i % roleBindings.length];
            // With the organization full, one more attempt per row type must be refused with 402,
            // whatever the role or scope.
            checkCreate(orgAdminClient, 402, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }

        // Removing up to 50 role bindings
        int deleted = 0;
        // At least 250 EnvironmentAdmin principals exist at env-1 from the fill loop, so the cap
        // of 50 below is what stops the deletions.
        Response<List<String>> response = orgAdminClient.getPrincipalsWithRole("EnvironmentAdmin", envMdsScope).execute();
        assertTrue(response.isSuccessful());
        for (String principal: response.body()) {
            assertTrue(orgAdminClient.removeRoleForPrincipal(principal, "EnvironmentAdmin", envMdsScope).execute().isSuccessful());
            deleted++;
            // Caps the deletions. A shorter list would leave deleted smaller, and the refill loop
            // shrinks to match.
            if (deleted >= 50) {
                break;
            }
        }

        // Re-adding as many as were removed, then failing again.
        for (int i = 0; i < deleted; i++) {
            Object[] roleBinding = roleBindings[i % roleBindings.length];
            // Starts at i = 0 and mixes roles. Only the total count matters here, so exactly the
            // freed slots get refilled before 402 is expected again.
            checkCreate(orgAdminClient, 204, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }
        for (int i = 0; i < roleBindings.length; i++) {
            Object[] roleBinding = roleBindings[i % roleBindings.length];
            checkCreate(orgAdminClient, 402, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }
    }

    @Test
    public void testCreateTooManyCloudRoleBindingsWithRbacQuotasFeature() throws Exception {
        FeatureConfigurationService feature = getFeatureConfigurationService();
        // Overrides the @AfterMethod default for this test only, which moves the server to the
        // split quota checked below.
        doReturn(true).when(feature).isRbacLimitsEnable(anyString());

        String orgId = TestIndependenceUtil.uniquify("org");

        // user, role, scope, resource
        Object[][] roleBindingsOrgEnvScope = new Object[][] {
            {"u-org", "OrganizationAdmin", CloudScope.organizationScope(orgId), null},
            {"u-env", "EnvironmentAdmin", CloudScope.envScope(orgId, "env-2"), null}};

        Object[][] roleBindingsOrgEnvCloudCluster = new Object[][] {
            {"u-cluster", "CloudClusterAdmin", CloudScope.cloudClusterScope(orgId, "env-2", "lkc-abc"), null},
            {"u-ro", "ResourceOwner", CloudScope.kafkaScope(orgId, "env-2", "lkc-abc"),
                Collections.singletonList(new ResourcePattern("Topic", "topic1", PatternType.LITERAL))},
            {"u-dr", "DeveloperRead", CloudScope.kafkaScope(orgId, "env-2", "lkc-abc"),
                Collections.singletonList(new ResourcePattern("Topic", "topic1", PatternType.LITERAL))}};

        Scope envScope = CloudScope.envScope(orgId, "env-2");
        MdsScope envMdsScope = new MdsScope(envScope);
        MdsScope kafkaMdsScope = new MdsScope(CloudScope.kafkaScope(orgId, "env-2", "lkc-abc"));

        V2RbacRestApi orgAdminClient = getOrgAdminClient(orgId);

        System.out.println("Starting test org/env scope");
        // Call 999
        for (int i = 1; i < 1000; i++) {
            // With two rows, odd i picks EnvironmentAdmin, which gives 500 of the 999 bindings at
            // env-2 scope.
            Object[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
            checkCreate(orgAdminClient, 204, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }

        // Trying to add more role bindings without effect
        for (int i = 0; i < roleBindingsOrgEnvScope.length; i++) {
            Object[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
            checkCreate(orgAdminClient, 402, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }

        // Removing up to 50 role bindings
        int deleted = 0;
        // Same removal-and-refill cycle as in the test without the feature, now against the
        // org/env quota.
        Response<List<String>> response = orgAdminClient.getPrincipalsWithRole("EnvironmentAdmin", envMdsScope).execute();
        assertTrue(response.isSuccessful());
        for (String principal: response.body()) {
            assertTrue(orgAdminClient.removeRoleForPrincipal(principal, "EnvironmentAdmin", envMdsScope).execute().isSuccessful());
            deleted++;
            if (deleted >= 50) {
                break;
            }
        }

        // Re-adding as many as were removed, then failing again.
        for (int i = 0; i < deleted; i++) {
            Object[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
            checkCreate(orgAdminClient, 204, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }
        for (int i = 0; i < roleBindingsOrgEnvScope.length; i++) {
            Object[] roleBinding = roleBindingsOrgEnvScope[i % roleBindingsOrgEnvScope.length];
            checkCreate(orgAdminClient, 402, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }
        System.out.println("Starting test org/env/cloudcluster scope");
        // These 500 creations are expected to succeed even though the org/env quota is full.
        // Bindings at cloud-cluster and Kafka scopes are therefore expected to count against a
        // separate quota of 500.
        for (int i = 0; i < 500; i++) {
            Object[] roleBinding = roleBindingsOrgEnvCloudCluster[i % roleBindingsOrgEnvCloudCluster.length];
            checkCreate(orgAdminClient, 204, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }

        // Trying to add more role bindings without effect
        for (int i = 0; i < roleBindingsOrgEnvCloudCluster.length; i++) {
            Object[] roleBinding = roleBindingsOrgEnvCloudCluster[i % roleBindingsOrgEnvCloudCluster.length];
            // Right after those 500, each cluster-level row must be refused.
            checkCreate(orgAdminClient, 402, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }

        // Removing up to 10 role bindings
        deleted = 0;
        // DeveloperRead was created for i % 3 == 2 over 0..499, which gives 166 principals, so at
        // most 10 get removed.
        Response<List<String>> response1 = orgAdminClient.getPrincipalsWithRole("DeveloperRead", kafkaMdsScope).execute();
        assertTrue(response1.isSuccessful());
        for (String principal: response1.body()) {
            // The DeveloperRead bindings were created with resource patterns, so they are removed
            // through the resources endpoint with the same single topic1 pattern taken from row 2.
            assertTrue(orgAdminClient.removeRoleResourcesForPrincipal(principal, "DeveloperRead", new ResourcesRequest(
                kafkaMdsScope, (List<ResourcePattern>) roleBindingsOrgEnvCloudCluster[2][3])).execute().isSuccessful());
            deleted++;
            if (deleted >= 10) {
                break;
            }
        }

        // Re-adding as many as were removed.
        for (int i = 0; i < deleted; i++) {
            Object[] roleBinding = roleBindingsOrgEnvCloudCluster[i % roleBindingsOrgEnvCloudCluster.length];
            // Refills only the slots freed above. This test does not check for a 402 afterwards.
            checkCreate(orgAdminClient, 204, (String) roleBinding[0], (String) roleBinding[1], (Scope) roleBinding[2], (List<ResourcePattern>) roleBinding[3]);
        }
    }

    @Test
    public void testCreateTooManyCloudRoleBindingsResourcesWithoutQuotasFeature() throws Exception {
        // Runs with the feature flag left false, so the resource quota under test is 1000.
        createTooManyCloudRoleBindingsResourcesTest(1000);

    }

    @Test
    public void testCreateTooManyCloudRoleBindingsResourcesWithQuotasFeature() throws Exception {
        FeatureConfigurationService feature = getFeatureConfigurationService();
        doReturn(true).when(feature).isRbacLimitsEnable(anyString());

        // With the flag on, the resource quota passed in is 500.
        createTooManyCloudRoleBindingsResourcesTest(500);

    }

    /**
     * Checks the quota on resources attached to ResourceOwner bindings in one Kafka scope.
     * batchSize = limits / 3 + 1, so two batches fit and a third overflows: for 1000 that is 334,
     * 668 accepted and 1002 refused; for 500 it is 167, 334 and 501. After 3 resources are
     * removed, a third batch brings the total to 3 × batchSize − 3, which is 999 or 498, both
     * under the limit. This is why exactly three are removed.
     */
    private void createTooManyCloudRoleBindingsResourcesTest(int limits) throws Exception {
        String orgId = TestIndependenceUtil.uniquify("org");

        Scope kafkaScope = CloudScope.kafkaScope(orgId, "env-1", "lkc-abc");
        MdsScope kafkaMdsScope = new MdsScope(kafkaScope);
        V2RbacRestApi orgAdminClient = getOrgAdminClient(orgId);
        // Too many Resources
        int batchSize = limits / 3 + 1;
        List<ResourcePattern> resources = IntStream.range(0, batchSize)
            .mapToObj(i -> new ResourcePattern("Topic", "topic" + i, PatternType.LITERAL))
            .collect(Collectors.toList());

        // checkCreate makes a new principal on each call, so each accepted batch adds one
        // ResourceOwner principal.
        checkCreate(orgAdminClient, 204, "u-ro", "ResourceOwner", kafkaScope, resources);
        assertEquals(orgAdminClient.getPrincipalsWithRole("ResourceOwner", kafkaMdsScope).execute().body().size(), 1);

        checkCreate(orgAdminClient, 204, "u-ro", "ResourceOwner", kafkaScope, resources);
        assertEquals(orgAdminClient.getPrincipalsWithRole("ResourceOwner", kafkaMdsScope).execute().body().size(), 2);

        // A refused request must not leave a partial binding behind, so the principal count stays
        // at 2.
        checkCreate(orgAdminClient, 402, "u-ro", "ResourceOwner", kafkaScope, resources);
        assertEquals(orgAdminClient.getPrincipalsWithRole("ResourceOwner", kafkaMdsScope).execute().body().size(), 2);

        int deleted = 0;

        Response<List<String>> response = orgAdminClient.getPrincipalsWithRole("ResourceOwner", kafkaMdsScope).execute();
        assertTrue(response.isSuccessful());
        assertEquals(response.body().size(), 2);

        // The order of the returned list is not relied on. Either principal holds a full batch,
        // and batchSize is at least 2 whenever limits is 3 or more, which the size check below
        // needs.
        String principal = response.body().get(0);

        // There is a role binding here with too many resources.
        Response<List<ResourcePattern>> response2 = orgAdminClient.getRoleResourcesForPrincipal(principal,
            "ResourceOwner", kafkaMdsScope).execute();
        assertTrue(response2.isSuccessful());
        assertTrue(response2.body().size() > 3);

        // Removes exactly three resources, which frees just enough room for one more full batch,
        // as traced in the method comment.
        List<ResourcePattern> toRemove = response2.body().subList(0, 3);
        assertTrue(orgAdminClient.removeRoleResourcesForPrincipal(principal, "ResourceOwner",
            new ResourcesRequest(kafkaMdsScope, toRemove)).execute().isSuccessful());


        // Adding again back.
        checkCreate(orgAdminClient, 204, "u-ro", "ResourceOwner", kafkaScope, resources);
        // The third principal is accepted only because of the three freed slots.
        assertEquals(orgAdminClient.getPrincipalsWithRole("ResourceOwner", kafkaMdsScope).execute().body().size(), 3);

        // Adding more resources fails.
        checkCreate(orgAdminClient, 402, "u-ro", "ResourceOwner", kafkaScope, resources);
        assertEquals(orgAdminClient.getPrincipalsWithRole("ResourceOwner", kafkaMdsScope).execute().body().size(), 3);

        // Setting the resources of a role binding to more resources fails too, and changes nothing.
        assertEquals(orgAdminClient.setRoleResourcesForPrincipal(principal, "ResourceOwner",
            new ResourcesRequest(kafkaMdsScope, resources)).execute().code(), 402);
        // The refused set must leave the principal's resources as they were after the removal: the
        // original count minus the three taken away.
        assertEquals(orgAdminClient.getRoleResourcesForPrincipal(principal, "ResourceOwner", kafkaMdsScope).execute()
            .body().size(), response2.body().size() - 3);
    }

    @NotNull
    private V2RbacRestApi getOrgAdminClient(String orgId) throws IOException {
        // Setting up the OrgAdmin account
        String orgAdmin = (TestIndependenceUtil.uniquify("u-org"));
        String orgAdminPrincipal = RoleCrudUtil.kafkaPrincipalString(orgAdmin);
        ldapCrud.createUsers(orgAdmin);
        Response<Void> response = suClient.addClusterRoleForPrincipal(orgAdminPrincipal, "OrganizationAdmin",
            new MdsScope(CloudScope.organizationScope(orgId))).execute();
        // Fails setup early if the grant was refused, before any quota test can misread the later
        // codes.
        assertTrue(response.isSuccessful());

        return V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, orgAdmin);
    }

    /**
     * Makes one role binding for a new principal and asserts the HTTP status. null resources mean
     * a cluster-level role binding; otherwise the patterns are added under the role in that scope.
     */
    private void checkCreate(V2RbacRestApi client, int expectedCode, String principal, String role, Scope scope,
        List<ResourcePattern> resourcePatterns) throws Exception
    {
        // The base name is passed through uniquify on every call, so repeated rows become distinct
        // principals and each call adds to the binding count.
        String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(principal));
        if (resourcePatterns == null) {
            assertEquals(client.addClusterRoleForPrincipal(principalStr, role, new MdsScope(scope))
                .execute()
                .code(), expectedCode);
        } else {
            ResourcesRequest resourcesRequest = new ResourcesRequest(new MdsScope(scope), resourcePatterns);
            assertEquals(
                client.addRoleResourcesForPrincipal(principalStr, role, resourcesRequest).execute().code(),
                expectedCode
            );
        }

    }
}
