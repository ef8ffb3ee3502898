package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V2CloudRbacRoleBindingRestApi {

    // Create a new role binding
    @POST("/security/iam/v2/role-bindings")
    Call<V2SingleRoleBindingResponse> createRoleBinding(@Body V2RoleBinding newBinding);

    // Delete a role binding by role name & r_scope
    @HTTP(method = "DELETE", path = "/security/iam/v2/role-bindings", hasBody = true)
    Call<V2SingleRoleBindingResponse> deleteRoleBinding(@Body V2RoleBinding binding);

    // Delete a role binding by role binding id (can get the returned object from it if needed)
    @DELETE("/security/iam/v2/role-bindings/{id}")
    Call<V2SingleRoleBindingResponse> deleteRoleBindingById(@Path("id") String id);

    // List role bindings with optional arguments
    @GET("/security/iam/v2/role-bindings")
    Call<V2ListResponse<V2SingleRoleBindingResponse>> listRoleBindings(
            @Query("principal") String principal,
            @Query("role_name") String roleName,
            @Query("crn_pattern") String crnPattern,
            @Query("page_size") int pageSize,
            @Query("page_token") String pageToken,
            @Query("exclude_principals") List<String> excludePrincipals);

    // Get a role binding by role binding id
    @GET("/security/iam/v2/role-bindings/{id}")
    Call<V2SingleRoleBindingResponse> getRoleBinding(@Path("id") String id);

    // List role bindings of an organization through the internal endpoint
    @GET("security/internal/v1/rolebindings/organization/{organization}")
    Call<V2ListResponse<V2SingleRoleBindingResponse>> internalListRoleBindings(@Path("organization") String organization,
                                                                                @Query("get_deleted_rolebindings") boolean getDeletedRolebindings);
}
