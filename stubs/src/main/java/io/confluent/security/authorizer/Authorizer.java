// Stand-in for Confluent's authorizer interface, written from cc-rbac's callers: one result per
// action, in order, for a principal.
package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

public interface Authorizer {
  List<AuthorizeResult> authorize(KafkaPrincipal principal, List<Action> actions);
}
