/*
 * Checks the resource patterns of role bindings. invalidReason returns a message for the first
 * rule a pattern breaks, or null if it breaks none. The V2ValidResourcePattern constraint applies
 * those rules through ResourcePatternValidator, which tests only whether a reason exists. Which
 * rules apply depends on the resource type's name.
 */
package io.confluent.rbacapi.validation.v2;

import io.confluent.security.authorizer.ResourcePattern;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

import org.apache.kafka.common.resource.PatternType;

/**
 * The rules resource patterns of role bindings follow.
 */
public final class V2ValidationUtil {
  public static final String KAFKA_CLUSTER_NAME = "kafka-cluster";
  /**
   * A topic name is 1 to 249 letters, digits, '.', '_' or '-'.
   */
  private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9._-]{1,249}");

  private V2ValidationUtil() {
  }

  /** Why the pattern is invalid, or null if it is valid. */
  public static String invalidReason(ResourcePattern pattern) {
    // A null pattern counts as invalid, so the constraint also rejects null values.
    if (pattern == null || pattern.resourceType() == null || pattern.name() == null || pattern.patternType() == null) {
      return "A resource pattern needs a resource type, a name and a pattern type";
    }
    String name = pattern.name();
    boolean literal = pattern.patternType() == PatternType.LITERAL;
    // String.valueOf turns a null type name into "null", which falls to the default rule.
    switch (String.valueOf(pattern.resourceType().name())) {
      case "Cluster":
        // Only LITERAL "kafka-cluster" passes; a PREFIXED "kafka-cluster" is rejected.
        return literal && KAFKA_CLUSTER_NAME.equals(name) ? null
            : "The Cluster resource must be the LITERAL " + KAFKA_CLUSTER_NAME;
      case "KsqlCluster":
        return literal && !name.isEmpty() ? null : "A KsqlCluster resource must be a LITERAL name";
      case "Topic":
        // The && binds before the ||. So LITERAL "*" passes, and any pattern type passes when the
        // name matches TOPIC_NAME. PREFIXED "*" fails, since '*' is not among the allowed
        // characters.
        return literal && ResourcePattern.WILDCARD_RESOURCE.equals(name) || TOPIC_NAME.matcher(name).matches() ? null
            : "Invalid topic name: " + name;
      default:
        // Other types accept any pattern type and reject only an empty name.
        return name.isEmpty() ? "The resource name must not be empty" : null;
    }
  }

  @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE_USE})
  @Retention(RetentionPolicy.RUNTIME)
  @Constraint(validatedBy = ResourcePatternValidator.class)
  public @interface V2ValidResourcePattern {
    String message() default "Invalid resource pattern";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
  }

  public static class ResourcePatternValidator implements ConstraintValidator<V2ValidResourcePattern, ResourcePattern> {
    @Override
    public boolean isValid(ResourcePattern pattern, ConstraintValidatorContext context) {
      // The reason is not passed to the context, so a violation carries the annotation's message
      // "Invalid resource pattern".
      return invalidReason(pattern) == null;
    }
  }

  /**
   * Wraps one pattern in a field that carries the constraint, so validating the holder runs
   * invalidReason on that pattern.
   */
  public static class ResourcePatternHolder {
    @V2ValidResourcePattern
    private final ResourcePattern resourcePattern;

    public ResourcePatternHolder(ResourcePattern resourcePattern) {
      this.resourcePattern = resourcePattern;
    }
  }
}
