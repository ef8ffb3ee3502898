// Stand-in for Confluent's CRN library ScopedResourcePattern, written from its callers: the scope a
// CRN names and the resource in it (null for the root CRN).
package io.confluent.crn;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

public class ScopedResourcePattern {
  private final Scope scope;
  private final ResourcePattern resourcePattern;

  public ScopedResourcePattern(Scope scope, ResourcePattern resourcePattern) {
    this.scope = scope;
    this.resourcePattern = resourcePattern;
  }

  public Scope scope() {
    return scope;
  }

  public ResourcePattern resourcePattern() {
    return resourcePattern;
  }

  @Override
  public String toString() {
    return scope + " " + resourcePattern;
  }
}
