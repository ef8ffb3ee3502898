/*
 * Holds the fixed list of cloud role display names and a comparator built on each role's position
 * in that list.
 */
package utils;

import io.confluent.security.rbac.Role;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The canonical order of the Confluent Cloud role display names, as the roles endpoints return them.
 */
public class ConfluentCloudRoles {
  /**
   * The list is unmodifiable; its order alone sets the sort order of known roles.
   */
  public static final List<String> ORDERED_ROLES = Collections.unmodifiableList(Arrays.asList(
      "OrganizationAdmin", "EnvironmentAdmin", "CloudClusterAdmin", "MetricsViewer",
      "Operator", "ResourceOwner", "DeveloperRead", "DeveloperWrite", "DeveloperManage",
      "DataDiscovery", "DataSteward", "KsqlAdmin",
      "CCloudRoleBindingAdmin", "CCloudKsqlRoleBindingAdmin", "CCloudTopicRoleBindingAdmin",
      "CCloudGroupRoleBindingAdmin", "CCloudSubjectRoleBindingAdmin", "CCloudInternalRoleBindingAdmin",
      "CCloudRoleBindingViewer", "CCloudHealthChecker", "CCloudGrandfatheringRoleBindingAdmin",
      "CCloudSRHealthChecker", "CCloudKsqlHealthChecker", "CCloudIdentityProviderAdmin",
      "StreamShareRead", "StreamShareSchemaRegistryRead", "StreamShareMetadataRead"));

  /** Known display names in canonical order, then unknown ones by name; returns -1, 0 or 1. */
  public static final Comparator<Role> comparator = (first, second) -> {
    // indexOf scans the list on every comparison and gives -1 for a display name not in the list.
    // Two roles with the same display name compare as 0 even when their names differ.
    int firstIndex = ORDERED_ROLES.indexOf(first.displayName());
    int secondIndex = ORDERED_ROLES.indexOf(second.displayName());
    if (firstIndex >= 0 && secondIndex >= 0) {
      return Integer.compare(firstIndex, secondIndex);
    }
    if (firstIndex >= 0 || secondIndex >= 0) {
      // With exactly one role known, that role sorts first. For example, OrganizationAdmin against
      // an unlisted role gives -1.
      return firstIndex >= 0 ? -1 : 1;
    }
    // Integer.signum folds compareTo's arbitrary magnitude into -1, 0 or 1.
    return Integer.signum(first.name().compareTo(second.name()));
  };
}
