/*
 * Authenticates each request before routing and installs a SecurityContext whose user principal is
 * a KafkaPrincipal of type User. filter takes a bearer token from token when a JwtProvider is
 * present and verifies it. Otherwise it checks Basic credentials through the callback handler in
 * basic. Any failure aborts the request with a 401 JSON body from unauthorized. With a token, the
 * organization claim is also stored as a request property.
 */
package io.confluent.rbacapi.auth;

import io.confluent.tokenapi.jwt.JwtProvider;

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
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;

/**
 * Authenticates every request before it is routed; the caller becomes the request's user
 * principal, a KafkaPrincipal of type User. With a JwtProvider, a bearer token (Authorization
 * header, auth_token cookie or access_token query parameter) names the caller by its subject, and
 * its organization claim becomes the request property ORGANIZATION_PROPERTY; otherwise Basic
 * credentials are checked against the user store.
 */
@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {
  public static final String ORGANIZATION_PROPERTY = "io.confluent.rbacapi.organization";
  public static final String TOKEN_COOKIE = "auth_token";
  public static final String TOKEN_QUERY_PARAM = "access_token";

  private final AuthenticateCallbackHandler callbackHandler;
  private final JwtProvider jwtProvider;

  /** Bearer tokens are accepted only with a jwtProvider. */
  public AuthenticationFilter(AuthenticateCallbackHandler callbackHandler, JwtProvider jwtProvider) {
    this.callbackHandler = callbackHandler;
    this.jwtProvider = jwtProvider;
  }

  @Override
  public void filter(ContainerRequestContext request) {
    String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
    // Null means no token in the header, cookie or query, so Basic is tried; empty means the
    // header said Bearer with no value.
    String token = jwtProvider == null ? null : token(request, authorization);
    KafkaPrincipal principal;
    if (token == null) {
      principal = basic(authorization);
    } else if (token.isEmpty()) {
      request.abortWith(unauthorized("invalid_request: no bearer token"));
      return;
    } else {
      try {
        // verify throws InvalidJwtException for a token it rejects, and getSubject can throw
        // MalformedClaimException; either one yields the invalid_token response.
        JwtClaims claims = jwtProvider.verify(token);
        principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, claims.getSubject());
        request.setProperty(ORGANIZATION_PROPERTY, claims.getClaimValueAsString(JwtProvider.ORG_RESOURCE_ID_CLAIM));
      } catch (InvalidJwtException | MalformedClaimException e) {
        request.abortWith(unauthorized("invalid_token: the bearer token is not valid"));
        return;
      }
    }
    // basic returns null for a missing or malformed header and for rejected credentials alike, so
    // all of these get the same message.
    if (principal == null) {
      request.abortWith(unauthorized("Unauthorized"));
      return;
    }
    // Read before the context is replaced, so the new context reports the transport security of
    // the original request.
    boolean secure = request.getSecurityContext().isSecure();
    request.setSecurityContext(new SecurityContext() {
      @Override
      public Principal getUserPrincipal() {
        return principal;
      }

      @Override
      public boolean isUserInRole(String role) {
        // No roles are granted through the servlet role model.
        return false;
      }

      @Override
      public boolean isSecure() {
        return secure;
      }

      @Override
      public String getAuthenticationScheme() {
        // Reports which branch authenticated the caller.
        return token == null ? BASIC_AUTH : "BEARER";
      }
    });
  }

  /** The bearer token of the request, empty if the Authorization header has none, or null. */
  private static String token(ContainerRequestContext request, String authorization) {
    // The header wins over the cookie, and the cookie over the query parameter. "Bearer" matches
    // in any case, alone or followed by a space; substring(6) drops the word and trim drops the
    // space, so "bearer abc" gives "abc".
    if (authorization != null && (authorization.equalsIgnoreCase("Bearer")
        || authorization.regionMatches(true, 0, "Bearer ", 0, 7))) {
      return authorization.substring(6).trim();
    }
    Cookie cookie = request.getCookies().get(TOKEN_COOKIE);
    if (cookie != null) {
      return cookie.getValue();
    }
    // Null when the parameter is absent, which sends the request down the Basic path.
    return request.getUriInfo().getQueryParameters().getFirst(TOKEN_QUERY_PARAM);
  }

  private KafkaPrincipal basic(String authorization) {
    // The scheme prefix "Basic " is matched case-insensitively.
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String credentials;
    try {
      // Invalid Base64 throws IllegalArgumentException, which is treated as failed authentication.
      credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    // Splits at the first colon so the password may itself hold colons: "alice:pa:ss" gives user
    // "alice" and password "pa:ss".
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      return null;
    }
    String user = credentials.substring(0, colon);
    PlainAuthenticateCallback plain = new PlainAuthenticateCallback(credentials.substring(colon + 1).toCharArray());
    try {
      // The handler reads the name and the password and records the outcome on the plain callback.
      // Any exception it throws counts as rejected credentials.
      callbackHandler.handle(new Callback[] {new NameCallback("user", user), plain});
    } catch (Exception e) {
      return null;
    }
    return plain.authenticated() ? new KafkaPrincipal(KafkaPrincipal.USER_TYPE, user) : null;
  }

  /**
   * A 401 response with a JSON body that carries the message; package-private so other classes in
   * this package can use it.
   */
  static Response unauthorized(String message) {
    return Response.status(Response.Status.UNAUTHORIZED)
        .type(MediaType.APPLICATION_JSON)
        .entity("{\"status_code\":401,\"message\":\"" + message + "\",\"type\":\"AUTHENTICATION ISSUE\"}")
        .build();
  }
}
