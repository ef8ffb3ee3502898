package io.confluent.rbacapi.services;

import java.util.List;

/**
 * Feature flags and limits of cc-rbac, asked per organization on every request.
 */
public interface FeatureConfigurationService {

  boolean isRbacLimitsEnable(String orgId);

  int organizationRoleBindingLimit(String orgId);

  int orgEnvRoleBindingLimits(String orgId);

  int cloudClusterRoleBindingLimits(String orgId);

  boolean enforceAuthzCheckOnOrgResourceId();

  int orgRoleBindingsDefaultPageSize(String orgId);

  /** Classpath names of role-definition files to load beside the built-in ones. */
  List<String> additionalRoleDefFiles();
}
