/*
 * Declares a bean-validation constraint on MdsScope values, together with its validator. The
 * validator accepts a null scope and rejects one whose scope() is null. Otherwise it accepts the
 * scope unless the process-wide cloud check is on. With the check on, the path and the clusters
 * must also match PATH_TYPES and the ClusterType wire values.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.ClusterType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * A scope that exists. With the cloud check on, its path is organization, then environment or
 * identity-provider, then cloud-cluster (each "type=id"), and its clusters are of known types.
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = V2ValidMdsScope.MdsScopeValidator.class)
public @interface V2ValidMdsScope {
  String message() default "Invalid scope";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  class MdsScopeValidator implements ConstraintValidator<V2ValidMdsScope, MdsScope> {
    /**
     * Position i of a path must use one of the types listed at index i; paths shorter than three
     * are allowed.
     */
    private static final List<List<String>> PATH_TYPES = Arrays.asList(
        Arrays.asList("organization"),
        Arrays.asList("environment", "identity-provider"),
        Arrays.asList("cloud-cluster"));

    /**
     * The flag is static and volatile, so one setCloudCheck call changes the outcome for every
     * validator instance and thread from then on.
     */
    private static volatile boolean cloudCheck;

    public static void setCloudCheck(boolean enabled) {
      cloudCheck = enabled;
    }

    @Override
    public boolean isValid(MdsScope mdsScope, ConstraintValidatorContext context) {
      if (mdsScope == null) {
        // A null scope passes here, so whether the scope is present is left to other constraints.
        return true;
      }
      if (mdsScope.scope() == null) {
        return false;
      }
      if (!cloudCheck) {
        return true;
      }
      List<String> path = mdsScope.path();
      // A path of four or more elements fails before any element is parsed.
      if (path.size() > PATH_TYPES.size()) {
        return false;
      }
      for (int i = 0; i < path.size(); i++) {
        // A limit of 2 keeps any further '=' inside the id. For example, "organization=" gives an
        // empty id and fails, and "environment=e1" at position 0 fails because that position
        // allows only organization.
        String[] element = path.get(i).split("=", 2);
        if (element.length != 2 || element[1].isEmpty() || !PATH_TYPES.get(i).contains(element[0])) {
          return false;
        }
      }
      // Each cluster key must equal a ClusterType value and map to a non-empty id. An empty
      // clusters map passes.
      return mdsScope.clusters().entrySet().stream().allMatch(cluster ->
          Arrays.stream(ClusterType.values()).anyMatch(type -> type.value().equals(cluster.getKey()))
              && cluster.getValue() != null && !cluster.getValue().isEmpty());
    }
  }
}
