/*
 * Runs the Bean Validation constraints of V2ValidationUtil.ResourcePatternHolder over
 * ResourcePattern values and checks how many violations each yields. Each data-provider row gives
 * resource type, name, pattern type and expected violation count; the test wraps the pattern in a
 * holder, validates it and compares the size of the violation set.
 */
package parity.coop;

import io.confluent.rbacapi.validation.v2.V2ValidationUtil;
import io.confluent.security.authorizer.ResourcePattern;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.kafka.common.resource.PatternType;
import org.junit.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class V2ValidationAnnotationTest {

  /**
   * Built once per test instance from the default factory and reused for every row.
   */
  private Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

  @DataProvider
  public static Object[][] resourcePatternTests() {
    // Zero means the pattern is accepted. PREFIXED is rejected for both Cluster and KsqlCluster,
    // and an empty name is rejected for every type tried. Cluster accepts kafka-cluster but not
    // cluster1, while KsqlCluster accepts test-cluster and ksql. For Topic, names of letters,
    // digits, dot, dash and underscore and a lone * pass, while the punctuation name, the very
    // long name and names with non-ASCII characters each give one violation.
    return new Object[][] {

    // ResourcePattern 1
    { "Cluster", "kafka-cluster", PatternType.LITERAL, 0 },
    { "Cluster", "kafka-cluster", PatternType.PREFIXED, 1 },
    { "Cluster", "cluster1", PatternType.LITERAL, 1 },

    // ResourcePattern 2
    { "KsqlCluster", "", PatternType.LITERAL, 1 },
    { "KsqlCluster", "test-cluster", PatternType.LITERAL, 0 },
    { "KsqlCluster", "ksql-cluster", PatternType.PREFIXED, 1 },
    { "KsqlCluster", "ksql", PatternType.LITERAL, 0 },

    // ResourcePattern 3
    { "Cluster", "", PatternType.LITERAL, 1 },

    // Resource pattern 4

    { "Topic",
      "5oGDIbn15NBHHEyMcqNDxQKiLMUF5JBDPCboAUbcC3IWhLcg4IzjEQ5B4vgaMpjX7ogGcXyK2HeRoUPhBVCbEa1tlYMUHb2daN3qKQfmgoZAXmfC8EmLu6aNTbDxKzcYwAJ48Bvf549gxhaHmEnhrsLF4AWQjWLq36CYssGCN9AjqvOWuifuflfDwvVRSGhAlYMteLumopjquhOsNiipXfwZ6yLpiMufzSpToOaopoH0yzrlheOBfATvJKoskIGRO2sO",
      PatternType.LITERAL, 1 }, { "Cluster", "kafka-cluster", PatternType.LITERAL, 0 },

    { "Topic", "*&^%#topic-$$$$", PatternType.LITERAL, 1 }, { "Topic", "", PatternType.LITERAL, 1 },
    { "Topic", "valid.topic-90", PatternType.LITERAL, 0 }, { "Topic", "*", PatternType.LITERAL, 0 },

    { "Topic", "kafka_cluster", PatternType.LITERAL, 0 },
    { "Topic", "KAFKA_CLUSTER", PatternType.LITERAL, 0 },
    { "Topic", "KAFKA_CLUSTER_\u03c0", PatternType.LITERAL, 1 },
    { "Topic", "ョンと申します", PatternType.LITERAL, 1 }, };
  }

  @Test(dataProvider = "resourcePatternTests")
  public void testManualScopeResourcePatternValidation(String resourceType, String name,
      PatternType patternType, int expectedErrorCount) {
    Set<ConstraintViolation<V2ValidationUtil.ResourcePatternHolder>> cvs = validator.validate(
        new V2ValidationUtil.ResourcePatternHolder(
            new ResourcePattern(resourceType, name, patternType)));

    // org.junit.Assert takes the expected value first.
    Assert.assertEquals(expectedErrorCount, cvs.size());
  }
}
