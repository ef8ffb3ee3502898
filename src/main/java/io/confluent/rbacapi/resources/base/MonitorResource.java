/*
 * Answers GET /v2alpha1/monitor/healthcheck with the status reported by the role-binding store's
 * auth cache, serialized as JSON. The cache is looked up anew on each request, so the answer
 * reflects its current state.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.security.auth.metadata.AuthCache;
import io.confluent.security.auth.metadata.AuthStore;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The health of cc-rbac's role-binding store.
 */
@Path("/v2alpha1/monitor")
@Produces(MediaType.APPLICATION_JSON)
public class MonitorResource {
  private final AuthStore authStore;

  public MonitorResource(AuthStore authStore) {
    this.authStore = authStore;
  }

  @GET
  @Path("healthcheck")
  public AuthCache.Result healthcheck() {
    return authStore.authCache().status();
  }
}
