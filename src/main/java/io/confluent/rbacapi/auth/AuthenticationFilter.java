package io.confluent.rbacapi.auth;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.annotation.Priority;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * Authenticates every request before it is routed; the caller becomes the request's user
 * principal, a KafkaPrincipal of type User.
 */
@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {
  private final AuthenticateCallbackHandler callbackHandler;

  public AuthenticationFilter(AuthenticateCallbackHandler callbackHandler) {
    this.callbackHandler = callbackHandler;
  }

  @Override
  public void filter(ContainerRequestContext request) {
    KafkaPrincipal principal = basic(request.getHeaderString(HttpHeaders.AUTHORIZATION));
    if (principal == null) {
      request.abortWith(unauthorized("Unauthorized"));
      return;
    }
    boolean secure = request.getSecurityContext().isSecure();
    request.setSecurityContext(new SecurityContext() {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }

      @Override
      public boolean isUserInRole(String role) {
        return false;
      }

      @Override
      public boolean isSecure() {
        return secure;
      }

      @Override
      public String getAuthenticationScheme() {
        return BASIC_AUTH;
      }
    });
  }

  private KafkaPrincipal basic(String authorization) {
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      return null;
    }
    String user = credentials.substring(0, colon);
    PlainAuthenticateCallback plain = new PlainAuthenticateCallback(credentials.substring(colon + 1).toCharArray());
    try {
      callbackHandler.handle(new Callback[] {new NameCallback("user", user), plain});
    } catch (Exception e) {
      return null;
    }
    return plain.authenticated() ? new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user) : null;
  }

  static Response unauthorized(String message) {
    return Response.status(Response.Status.UNAUTHORIZED)
        .type(MediaType.APPLICATION_JSON)
        .entity("{\"status_code\":401,\"message\":\"" + message + "\",\"type\":\"AUTHENTICATION ISSUE\"}")
        .build();
  }
}
