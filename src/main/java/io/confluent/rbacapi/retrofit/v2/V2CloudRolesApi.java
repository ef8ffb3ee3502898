/*
 * Declares Retrofit GET calls for the v2 IAM roles endpoints; each method returns an unexecuted
 * Call, and each overload that takes a second string sends it as the namespace query parameter.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.V2ListResponse;
import io.confluent.security.rbac.Role;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V2CloudRolesApi {
  @GET("/security/iam/v2/roles")
  Call<List<Role>> getRoles();

  @GET("/security/iam/v2/roles")
  Call<List<Role>> getRoles(@Query("namespace") String org);

  /**
   * Retrofit URL-encodes the role name into the {roleName} path segment.
   */
  @GET("/security/iam/v2/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String role);

  @GET("/security/iam/v2/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String role, @Query("namespace") String org);

  /**
   * Unlike the other calls, this yields String entries wrapped in V2ListResponse rather than Role
   * objects.
   */
  @GET("/security/iam/v2/ui/roles")
  Call<V2ListResponse<String>> resourceToRoles(@Query("namespace") String namespace,
                                               @Query("crn_pattern") String crnPattern);
}
