/*
 * Decides CRN-named actions. Each CRN is made canonical, resolved to a scope and resource pattern,
 * and turned into an Action. The list goes to AuthorizeResource.authorize, whose results are
 * paired back with the request's actions by position into AuthorizerResponse objects.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.cloud.security.client.AuthorizerAction;
import io.confluent.cloud.security.client.AuthorizerRequest;
import io.confluent.cloud.security.client.AuthorizerResponse;
import io.confluent.crn.CrnSyntaxException;
import io.confluent.crn.ScopedResourcePattern;
import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;
import io.confluent.security.authorizer.Operation;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides actions on resources named by CRNs, for the caller unless the request names a principal.
 */
@Path("/iam/v2/authorize")
@Produces(MediaType.APPLICATION_JSON)
public class CloudAuthorizeResource {
  private final AuthorizeResource authorizeResource;

  public CloudAuthorizeResource(AuthorizeResource authorizeResource) {
    this.authorizeResource = authorizeResource;
  }

  @PUT
  public List<AuthorizerResponse> authorize(@Context SecurityContext context, AuthorizerRequest request) {
    // An empty action list is refused here rather than answered with an empty list.
    if (request == null || request.actions == null || request.actions.isEmpty()) {
      throw RbacApiException.badRequest("No Authorizer action specified");
    }
    List<Action> actions = new ArrayList<>();
    for (AuthorizerAction action : request.actions) {
      try {
        ScopedResourcePattern resource = RoleBindingsResource.CRNS.resolveScopePattern(
            RoleBindingsResource.CRNS.canonicalCrn(action.resourceName));
        // A CRN that resolves to a scope only, with no resource, cannot be authorized.
        if (resource.resourcePattern() == null) {
          throw RbacApiException.badRequest("Invalid resource type in authorize " + action);
        }
        actions.add(new Action(scope(resource), resource.resourcePattern(), new Operation(action.operation)));
      } catch (CrnSyntaxException e) {
        // A malformed CRN stops the whole request, so no action is decided.
        throw new RbacApiException(400, "Invalid CRN in authorize " + action + ": " + action.resourceName,
            "CRN Syntax Exception");
      }
    }
    KafkaPrincipal caller = (KafkaPrincipal) context.getUserPrincipal();
    // A null or empty userPrincipal means the caller, which skips the describe check in
    // AuthorizeResource.
    KafkaPrincipal principal = request.userPrincipal == null || request.userPrincipal.isEmpty()
        ? caller : PrincipalsResource.principal(request.userPrincipal);
    // No request id is passed on this path.
    List<AuthorizeResult> results = authorizeResource.authorize(caller, principal, actions, null);
    List<AuthorizerResponse> responses = new ArrayList<>();
    // Result i is answered as action i, so this relies on the results coming back in action order
    // and in the same count.
    for (int i = 0; i < results.size(); i++) {
      AuthorizerAction action = request.actions.get(i);
      responses.add(new AuthorizerResponse(action.resourceName, action.operation, results.get(i)));
    }
    return responses;
  }

  /**
   * Where the action is decided: a CRN that ends with an environment or cloud cluster names a resource
   * of the scope above it; any other CRN a resource in its own scope.
   */
  private static Scope scope(ScopedResourcePattern resource) {
    Scope scope = resource.scope();
    // names is true when the pattern stands for the scope itself: with path [o1, e1] and the e1
    // resource, the action is decided at [o1]. A path of one element has no parent and stays as it
    // is.
    boolean names = scope.clusters().isEmpty()
        && resource.resourcePattern().equals(EmbeddedAuthorizer.scopeResource(scope));
    return names && scope.path().size() > 1 ? scope.parent() : scope;
  }
}
