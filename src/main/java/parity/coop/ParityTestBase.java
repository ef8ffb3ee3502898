/*
 * Base for parity test classes: before each class it makes sure the shared ParitySuite is running,
 * then builds two REST clients against the suite's MDS port as flowserviceadmin, a JAX-RS client
 * closed after the class, and an LDAP helper on the suite's LDAP port. Static helpers derive child
 * scopes for requests, and diffy compares JSON results without regard to array order.
 */
package parity.coop;

import com.bazaarvoice.jolt.ArrayOrderObliviousDiffy;
import com.bazaarvoice.jolt.Diffy;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import utils.MdsTestUtil;

public abstract class ParityTestBase {

    // test public state
    protected int actualMdsPort;
    protected LdapCrud ldapCrud;
    protected V2RbacRestApi suClient;
    protected V2CloudRbacRoleBindingRestApi suCloudClient;
    protected Client client;
    /**
     * Static, so one instance is shared by every subclass.
     */
    protected static final Diffy diffy = new ArrayOrderObliviousDiffy();

    private FeatureConfigurationService featureConfigurationService;

    /**
     * startIfNeeded must run first, because the ParitySuite port getters return -1 until the suite
     * has started.
     */
    @BeforeClass
    @Parameters({ "mdsPort", "ldapPort" })
    public final void setupTestBase(@Optional(ParitySuite.DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
                            @Optional(ParitySuite.DEFAULT_PARITY_LDAP_PORT) String ldapPortStr)
        throws Exception {

        ParitySuite.startIfNeeded();
        featureConfigurationService = ParitySuite.getFeatureConfigurationService();

        actualMdsPort = ParitySuite.getActualMdsPort();
        // Both REST clients act as flowserviceadmin, the identity the suite sets up as an admin on
        // every backend.
        suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, ParitySuite.U_FLOW_SERVICE_ADMIN);

        suCloudClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, ParitySuite.U_FLOW_SERVICE_ADMIN);

        client = ClientBuilder.newClient();

        ldapCrud = new ExampleComLdapCrud(ParitySuite.getActualLdapPort());
    }

    @AfterClass
    public final void teardownTestBase() {
        client.close();
    }

    /**
     * Copies the parent path so the parent stays unchanged, appends one element and drops any
     * cluster map; for example path [org-1] with element env-1 gives [org-1, env-1] with no
     * clusters.
     */
    public static Scope childScope(Scope parent, String pathElement) {
        List<String> path = new ArrayList<>(parent.path());
        path.add(pathElement);
        return new Scope(
                path,
                Collections.emptyMap()
        );
    }

    /**
     * Keeps the parent path as it is and replaces its clusters with one kafka-cluster entry; for
     * example path [org-1] with cluster-1 gives path [org-1] and {kafka-cluster=cluster-1}.
     */
    public static Scope childKafkaScope(Scope parent, String kafkaClusterId) {
        return new Scope(
                parent.path(),
                Collections.singletonMap("kafka-cluster", kafkaClusterId)
        );
    }

    /**
     * Same derivation as the Scope overload, with the result wrapped in an MdsScope.
     */
    public static MdsScope childScope(MdsScope parent, String pathElement) {
        List<String> path = new ArrayList<>(parent.path());
        path.add(pathElement);
        return new MdsScope(
            new Scope(
                path,
                Collections.emptyMap()
            )
        );
    }

    public FeatureConfigurationService getFeatureConfigurationService() {
        return featureConfigurationService;
    }
}
