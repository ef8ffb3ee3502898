/*
 * Checks actions for a principal. The PUT handler checks the body and parses the principal. The
 * package-private authorize, also called by CloudAuthorizeResource, checks every action and the
 * caller's right to see another principal's access, then passes the list to the embedded
 * authorizer with the request id.
 */
package io.confluent.rbacapi.resources.base;

import io.confluent.rbacapi.app.EmbeddedAuthorizer;
import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/**
 * Decides actions for a principal (v2alpha1). Callers may ask for themselves, and for others on the
 * resources whose access they may see.
 */
@Path("/v2alpha1/authorize")
@Produces(MediaType.APPLICATION_JSON)
public class AuthorizeResource {
  public static final String REQUEST_ID_HEADER = "X-Request-Id";

  private final EmbeddedAuthorizer authorizer;

  public AuthorizeResource(EmbeddedAuthorizer authorizer) {
    this.authorizer = authorizer;
  }

  @PUT
  public List<AuthorizeResult> authorize(@Context SecurityContext context, @HeaderParam(REQUEST_ID_HEADER) String requestId,
                                         @Valid @NotNull AuthorizeRequest request) {
    // A missing principal or action list is 400 rather than a null failure further on.
    if (request.userPrincipal() == null || request.actions() == null) {
      throw RbacApiException.badRequest("An authorize request needs a userPrincipal and actions");
    }
    return authorize((KafkaPrincipal) context.getUserPrincipal(),
        PrincipalsResource.principal(request.userPrincipal()), request.actions(), requestId);
  }

  /** The results of the actions for the principal, if the caller may ask for them. */
  List<AuthorizeResult> authorize(KafkaPrincipal caller, KafkaPrincipal principal, List<Action> actions,
                                  String requestId) {
    // All actions are checked before any permission check, so a malformed request gets 400 even
    // from a caller who would get 403. String.valueOf turns a null type or operation into "null"
    // for the lookup.
    for (Action action : actions) {
      if (action.scope() == null || !authorizer.resourceTypes().contains(String.valueOf(action.resourceType()))) {
        throw RbacApiException.badRequest("Invalid resource type in " + action);
      }
      if (!authorizer.operations().contains(String.valueOf(action.operation()))) {
        throw RbacApiException.badRequest("Invalid operation in " + action);
      }
    }
    // Asking about oneself needs no extra right. For anyone else, every action's scope and pattern
    // need describe access, and one refusal fails the whole request with 403 and no partial
    // results.
    if (!principal.equals(caller)) {
      for (Action action : actions) {
        if (!authorizer.canManage(caller, EmbeddedAuthorizer.DESCRIBE_ACCESS, null, action.scope(),
            List.of(action.resourcePattern()))) {
          throw RbacApiException.forbidden();
        }
      }
    }
    return authorizer.authorize(principal, actions, requestId);
  }
}
