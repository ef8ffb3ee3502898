// Stand-in for Confluent's ConfluentAdmin, which Apache kafka-clients does not have: the admin client
// type that cc-rbac is handed (null when it runs without Kafka).
package org.apache.kafka.clients.admin;

/**
 * Declares no methods beyond Admin, unlike Confluent's ConfluentAdmin, which adds its own.
 */
public interface ConfluentAdmin extends Admin {
}
