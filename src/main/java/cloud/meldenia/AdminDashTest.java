/*
 * Tests an internal admin listing endpoint that returns an organization's role bindings, either
 * the live ones or the deleted ones. Setup creates three users in a uniquely named organization
 * and binds them as organization, environment and cluster admins. It then deletes all three
 * bindings and keeps the ids that the delete responses return. Each data-provider row pairs an
 * organization id and a deleted flag with the expected bindings, which `testExistingOrgs` checks
 * through the inherited `checkListResponse`.
 */
package cloud.meldenia;

import cloud.cyvevia.V2CloudRbacRoleBindingTestBase;

import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.AdminDashRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.MdsTestUtil;
import utils.RoleCrudUtil;

@Test
public class AdminDashTest extends V2CloudRbacRoleBindingTestBase {

  /**
   * One principal per scope level (organization, environment, cluster); setup creates each as a
   * user through `ldapCrud` before any binding names it.
   */
  private final String ORG_ADMIN_DELETED =  TestIndependenceUtil.uniquify("u-rbac-rolebinding_org_deleted");
  private final String ENV_ADMIN_DELETED = TestIndependenceUtil.uniquify("u-rbac-rolebinding_env_deleted");
  private final String C_C_ADMIN_DELETED = TestIndependenceUtil.uniquify("u-rbac-rolebinding_c_c_deleted");

  private V2CloudRbacRoleBindingRestApi v2CloudApi;

  /**
   * All three CRNs below share this organization id, so the data-provider row for it with the
   * deleted flag set expects exactly these three bindings.
   */
  private final String ORG_DELETED_ID = TestIndependenceUtil.uniquify("org");

  private final String orgDeletedCrn = "crn://confluent.cloud/organization=" + ORG_DELETED_ID;
  private final String envDeletedCrn = "crn://confluent.cloud/organization=" + ORG_DELETED_ID + "/environment=env-d";
  private final String clusterDeletedCrn = "crn://confluent.cloud/organization=" + ORG_DELETED_ID
      + "/environment=env-d/cloud-cluster=lkc-ef123";

  /**
   * The id starts as null; setup swaps this object for one carrying the id from the delete
   * response, so the expected list matches what the server returns.
   */
  private V2RoleBinding orgAdminDeletedOrgAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN_DELETED), "OrganizationAdmin",
      orgDeletedCrn);

  private V2RoleBinding envAdminDeletedEnvAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(ENV_ADMIN_DELETED), "EnvironmentAdmin",
          envDeletedCrn);

  private V2RoleBinding ccAdminDeletedCCAdminRb =
      new V2RoleBinding(null, RoleCrudUtil.kafkaPrincipalString(C_C_ADMIN_DELETED), "CloudClusterAdmin",
          clusterDeletedCrn);

  /**
   * Set only at the end of setup; the data provider reads it, so the provider relies on setup
   * having already run.
   */
  private List<V2RoleBinding> deletedRolebindings;

  @BeforeClass
  public void setup() throws IOException {
    ldapCrud.createUsers(Arrays.asList(ORG_ADMIN_DELETED, ENV_ADMIN_DELETED, C_C_ADMIN_DELETED));
    v2CloudApi = AdminDashRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
      actualMdsPort);

    //create and delete rolebindings
    V2CloudRbacRoleBindingRestApi orgAdminDeletedClient =
        V2CloudRbacRoleBindingRestRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST,
            actualMdsPort, ORG_ADMIN_DELETED);
    //super user creates the org admin rb, the org admin creates the others
    Assert.assertTrue(suCloudClient.createRoleBinding(orgAdminDeletedOrgAdminRb).execute()
      .isSuccessful());
    // The org-admin client creates the environment and cluster bindings, so the super user must
    // create the OrganizationAdmin binding first.
    Assert.assertTrue(orgAdminDeletedClient.createRoleBinding(envAdminDeletedEnvAdminRb).execute()
      .isSuccessful());
    Assert.assertTrue(orgAdminDeletedClient.createRoleBinding(ccAdminDeletedCCAdminRb).execute()
      .isSuccessful());

    //delete rb
    Response<V2SingleRoleBindingResponse> response = orgAdminDeletedClient
        .deleteRoleBinding(ccAdminDeletedCCAdminRb).execute();
    // Deletion runs in reverse order of creation: the org-admin client removes its two bindings
    // while its own OrganizationAdmin binding still exists, and the super user removes that
    // binding last.
    Assert.assertTrue(response.isSuccessful());
    // A new binding is built with the id from the delete response, keeping the principal, role and
    // CRN pattern, because the fields cannot be set on the existing instance here.
    ccAdminDeletedCCAdminRb =
        new V2RoleBinding(response.body().id, ccAdminDeletedCCAdminRb.getPrincipal(),
            ccAdminDeletedCCAdminRb.getRoleName(), ccAdminDeletedCCAdminRb.getCrnPattern());

    response = orgAdminDeletedClient.deleteRoleBinding(envAdminDeletedEnvAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    envAdminDeletedEnvAdminRb =
        new V2RoleBinding(response.body().id, envAdminDeletedEnvAdminRb.getPrincipal(),
            envAdminDeletedEnvAdminRb.getRoleName(), envAdminDeletedEnvAdminRb.getCrnPattern());

    response = suCloudClient.deleteRoleBinding(orgAdminDeletedOrgAdminRb).execute();
    Assert.assertTrue(response.isSuccessful());
    orgAdminDeletedOrgAdminRb =
        new V2RoleBinding(response.body().id, orgAdminDeletedOrgAdminRb.getPrincipal(),
            orgAdminDeletedOrgAdminRb.getRoleName(), orgAdminDeletedOrgAdminRb.getCrnPattern());

    deletedRolebindings =
        Arrays.asList(orgAdminDeletedOrgAdminRb, envAdminDeletedEnvAdminRb, ccAdminDeletedCCAdminRb);

  }

  @DataProvider
  public Object[][] existingOrgs() {
    // Each row holds an organization id, whether to list deleted bindings, the expected HTTP code,
    // and the expected bindings. The last row expects no deleted bindings for `ORG_2_ID`, because
    // this class deletes bindings only in `ORG_DELETED_ID`.
    return new Object[][] {
        { ORG_ID, false, 200, org1Rolebindings},
        { ORG_DELETED_ID, true, 200, deletedRolebindings},
        { ORG_2_ID, false, 200, org2Rolebindings},
        { ORG_2_ID, true, 200, Collections.emptyList()}
    };
  }

  @Test(dataProvider = "existingOrgs")
  public void testExistingOrgs(String orgId, boolean getDeletedRolebindings, int expectedCode,
      List<V2RoleBinding> expectedBindings) throws IOException {
    Response<V2ListResponse<V2SingleRoleBindingResponse>> response =
        v2CloudApi.internalListRoleBindings(orgId, getDeletedRolebindings).execute();
    // Success is asserted first; `checkListResponse` then compares the code and bindings against
    // the row.
    Assert.assertTrue(response.isSuccessful());
    checkListResponse(response, expectedCode, expectedBindings, "iam/admindash");
  }
}
