/*
 * Gives fixed answers that are the same for every organization id: RBAC limits and the
 * authorization check on org resource ids are off, binding limits are 1000 for organizations and
 * org environments and 500 for cloud clusters, the default page size is 10, and no extra
 * role-definition files load.
 */
package io.confluent.rbacapi.services;

import java.util.Collections;
import java.util.List;

/**
 * The feature settings of Confluent Cloud: one role-binding limit per organization, no extra role
 * definitions.
 */
public class CloudFeatureConfigurationService implements FeatureConfigurationService {

  @Override
  public boolean isRbacLimitsEnable(String orgId) {
    return false;
  }

  @Override
  public int organizationRoleBindingLimit(String orgId) {
    return 1000;
  }

  @Override
  public int orgEnvRoleBindingLimits(String orgId) {
    return 1000;
  }

  @Override
  public int cloudClusterRoleBindingLimits(String orgId) {
    return 500;
  }

  @Override
  public boolean enforceAuthzCheckOnOrgResourceId() {
    return false;
  }

  @Override
  public int orgRoleBindingsDefaultPageSize(String orgId) {
    return 10;
  }

  @Override
  public List<String> additionalRoleDefFiles() {
    return Collections.emptyList();
  }
}
