/*
 * Carries a JAX-RS error whose response is already built with a JSON map of status code, message
 * and type, so the framework sends that body for the error. The static factories fix the status
 * and type for validation (400) and authorization (403) failures.
 */
package io.confluent.rbacapi.resources.base;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * An error answered as {"status_code":..,"message":..,"type":..}.
 */
public class RbacApiException extends WebApplicationException {
  public static final String VALIDATION_ISSUE = "VALIDATION ISSUE";
  public static final String AUTHORIZATION_ISSUE = "AUTHORIZATION ISSUE";
  public static final String NOT_PERMITTED = "The caller is not permitted to perform this operation";

  public RbacApiException(int status, String message, String type) {
    // The body map is built before the superclass constructor runs, so the response entity already
    // holds it when the exception is thrown.
    super(message, Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(body(status, message, type)).build());
  }

  public static Map<String, Object> body(int status, String message, String type) {
    // A LinkedHashMap keeps insertion order, so the JSON fields come out as status_code, message,
    // type.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("status_code", status);
    body.put("message", message);
    body.put("type", type);
    return body;
  }

  public static RbacApiException badRequest(String message) {
    return new RbacApiException(400, message, VALIDATION_ISSUE);
  }

  public static RbacApiException forbidden() {
    // Every 403 carries the same fixed message, whatever the operation was.
    return new RbacApiException(403, NOT_PERMITTED, AUTHORIZATION_ISSUE);
  }
}
