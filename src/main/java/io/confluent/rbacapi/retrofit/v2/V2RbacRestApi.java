/*
 * Declares, as a Retrofit interface, the HTTP calls a client makes to the v2alpha1 security
 * endpoints: token issue, clear and refresh, authorization checks, role catalogue reads, adding
 * and removing role bindings for principals, lookups of who holds which role on what, and cloud
 * lifecycle tasks such as bulk removal, copying and undeleting. Each method returns an unexecuted
 * Call, so nothing is sent until the caller runs execute or enqueue, and a Call can run only once.
 * The base URL, authentication and body conversion come from whichever Retrofit instance builds
 * the proxy. Most lookups carry a scope in the request body, which is why they use POST rather
 * than GET.
 */
package io.confluent.rbacapi.retrofit.v2;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.rbacapi.entities.DuplicateRequest;
import io.confluent.rbacapi.entities.ManagedRoleBinding;
import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.entities.ResourcesRequest;
import io.confluent.rbacapi.entities.ScopeRoleBindingMapping;
import io.confluent.rbacapi.entities.ScopeUndeleteRequest;
import io.confluent.rbacapi.entities.UserUndeleteRequest;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.rbac.Role;
import io.confluent.tokenapi.entities.AuthenticationResponse;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface V2RbacRestApi {
  @GET("/security/v2alpha1/authenticate")
  Call<AuthenticationResponse> issueToken();

  @GET("/security/v2alpha1/token/clear")
  Call<AuthenticationResponse> clearToken();

  @GET("/security/v2alpha1/token/refresh")
  Call<AuthenticationResponse> refreshToken();

  @PUT("/security/v2alpha1/authorize")
  Call<List<AuthorizeResult>> authorize(@Body AuthorizeRequest request);

  /**
   * Same endpoint as the overload above, but also sends the caller's request id in the
   * X-Request-Id header; Retrofit leaves the header out when the value is null, so null behaves
   * like the one-argument form.
   */
  @PUT("/security/v2alpha1/authorize")
  Call<List<AuthorizeResult>> authorize(
      @Header("X-Request-Id") String requestId, @Body AuthorizeRequest request);

  @GET("/security/v2alpha1/activenodes/{protocol}")
  Call<List<String>> activeNodes(@Path("protocol") String protocol);

  @GET("/security/v2alpha1/metadataClusterId")
  Call<String> getMetadataClusterId();

  @GET("/security/v2alpha1/roles")
  Call<List<Role>> getRoles();

  /**
   * Adds a namespace query parameter for the given org, while the no-argument overload sends none;
   * the same pairing holds for getRole and getRoleNames below.
   */
  @GET("/security/v2alpha1/roles")
  Call<List<Role>> getRoles(@Query("namespace") String org);

  @GET("/security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String role);

  @GET("/security/v2alpha1/roles/{roleName}")
  Call<Role> getRole(@Path("roleName") String role, @Query("namespace") String org);

  @GET("/security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames();

  @GET("/security/v2alpha1/roleNames")
  Call<List<String>> getRoleNames(@Query("namespace") String org);

  /**
   * Every call sends the same fixed trace id and client address header values from this
   * annotation, whatever the caller passes; the other principal role-binding methods below carry
   * identical headers.
   */
  @Headers({"X-B3-Traceid: request-1234", "X-Real-IP: 1.2.3.4"})
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}")
  Call<Void> addClusterRoleForPrincipal(@Path("principal") String principal,
                                        @Path("roleName") String role,
                                        @Body MdsScope scope);

  @Headers({"X-B3-Traceid: request-1234", "X-Real-IP: 1.2.3.4"})
  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles/{roleName}", hasBody = true)
  Call<Void> removeRoleForPrincipal(@Path("principal") String principal,
                                    @Path("roleName") String role,
                                    @Body MdsScope scope);

  @Headers({"X-B3-Traceid: request-1234", "X-Real-IP: 1.2.3.4"})
  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles", hasBody = true)
  Call<Void> removeAllRolesForPrincipal(@Path("principal") String principal, @Body MdsScope scope);

  @Headers({"X-B3-Traceid: request-1234", "X-Real-IP: 1.2.3.4"})
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/resources")
  Call<List<ResourcePattern>> getRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String role,
      @Body MdsScope scope);

  @Headers({"X-B3-Traceid: request-1234", "X-Real-IP: 1.2.3.4"})
  @POST("/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings")
  Call<Void> addRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String role,
      @Body ResourcesRequest request);

  @Headers({"X-B3-Traceid: request-1234", "X-Real-IP: 1.2.3.4"})
  @HTTP(method = "DELETE", path = "/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings", hasBody = true)
  Call<Void> removeRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String role,
      @Body ResourcesRequest request);

  /**
   * Uses the same path and the same ResourcesRequest body as the add and remove calls above; only
   * the PUT verb sets it apart.
   */
  @HTTP(method = "PUT", path = "/security/v2alpha1/principals/{principal}/roles/{roleName}/bindings", hasBody = true)
  Call<Void> setRoleResourcesForPrincipal(
      @Path("principal") String principal,
      @Path("roleName") String role,
      @Body ResourcesRequest request);

  @POST("/security/v2alpha1/lookup/principals/{principal}/roleNames")
  Call<List<String>> getRoleNamesForPrincipal(@Path("principal") String principal,
                                              @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/role/{roleName}")
  Call<List<String>> getPrincipalsWithRole(@Path("roleName") String role,
                                           @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/role/{roleName}/resource/{resourceType}/name/{resourceName}")
  Call<List<String>> getPrincipalsWithRoleOnResource(
      @Path("roleName") String role,
      @Path("resourceType") String resourceType,
      @Path("resourceName") String resourceName,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/principal/{principal}/resources")
  Call<Map<String, Map<String, List<ResourcePattern>>>> getResourcesForPrincipal(
      @Path("principal") String principal,
      @Body MdsScope scope);

  /**
   * Unlike the scope lookups, this one is a GET with the cluster type as a query parameter, so it
   * carries no body; a null cluster type is left out of the URL.
   */
  @GET("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForKnownClusters(
      @Path("principal") String principal,
      @Query("clusterType") ClusterType clusterType);

  @POST("/security/v2alpha1/lookup/rolebindings/principal/{principal}")
  Call<List<ScopeRoleBindingMapping>> rolebindingsForPrincipalInScope(
      @Path("principal") String principal,
      @Body MdsScope scope);

  @POST("/security/v2alpha1/lookup/managed/rolebindings")
  Call<List<ManagedRoleBinding>> managedRoleBindingsAtScope(@Body MdsScope scope);

  /**
   * All three overloads hit one endpoint: the first sends only the scope, the second adds
   * resourceType (left out when null), and the third also sends inclusive, which as a primitive
   * boolean is always present as true or false.
   */
  @POST("/security/v2alpha1/lookup/managed/rolebindings")
  Call<List<ManagedRoleBinding>> managedRoleBindingsAtScope(
      @Body MdsScope scope,
      @Query("resourceType") String resourceType);

  @POST("/security/v2alpha1/lookup/managed/rolebindings")
  Call<List<ManagedRoleBinding>> managedRoleBindingsAtScope(
      @Body MdsScope scope,
      @Query("resourceType") String resourceType,
      @Query("inclusive") boolean searchAllClusters);

  @POST("/security/v2alpha1/lookup/resources/{resourceType}/operation/{operation}")
  Call<List<ResourcePattern>> allowedResourcePatternsForSelf(
      @Path("resourceType") String resourceType,
      @Path("operation") String operation,
      @Body MdsScope scope);

  /**
   * Takes the authorizer Scope type rather than MdsScope as the body, and tags the request with a
   * transactionId query value.
   */
  @HTTP(method = "DELETE", path = "/security/v2alpha1/cloudlifecycle/rolebindings", hasBody = true)
  Call<Void> removeAllRoleBindingsForScope(@Query("transactionId") String transactionId, @Body Scope scope);

  /**
   * The org to copy from goes in the path, and the DuplicateRequest body carries the rest of the
   * request.
   */
  @POST("/security/v2alpha1/cloudlifecycle/rolebindings/{sourceOrgId}/copy")
  Call<Void> duplicateRolesForOrg(@Path("sourceOrgId") String sourceOrgId, @Body DuplicateRequest request);

  /**
   * Plain GET with no parameters; the response body is decoded into the auth cache's Result type.
   */
  @GET("/security/v2alpha1/monitor/healthcheck")
  Call<AuthCache.Result> healthcheck();

  /**
   * Both undelete calls send their request object as the body and declare Call<Void>, so Retrofit
   * discards any response content and only the status tells success.
   */
  @POST("/security/v2alpha1/cloudlifecycle/user/undelete")
  Call<Void> userUndelete(@Body UserUndeleteRequest request);

  @POST("/security/v2alpha1/cloudlifecycle/scope/undelete")
  Call<Void> scopeUndelete(@Body ScopeUndeleteRequest request);
}
