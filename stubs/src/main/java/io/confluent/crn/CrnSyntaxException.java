// Stand-in for Confluent's CRN library exception, written from its callers: a CRN string that is
// not a well-formed Confluent Cloud resource name.
package io.confluent.crn;

public class CrnSyntaxException extends Exception {
  public CrnSyntaxException(String crn, String reason) {
    super("Invalid CRN " + crn + " : " + reason);
  }
}
