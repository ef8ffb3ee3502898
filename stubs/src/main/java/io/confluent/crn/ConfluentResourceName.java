// Stand-in for Confluent's CRN library ConfluentResourceName, written from its callers: a CRN such as
// crn://confluent.cloud/organization=o1/environment=e1/cloud-cluster=lkc-1/kafka=lkc-1/topic=t1, kept
// as its list of type=name elements.
package io.confluent.crn;

import java.util.Collections;
import java.util.List;

public class ConfluentResourceName {
  public static final String PREFIX = "crn://";

  private final String authority;
  private final List<Element> elements;

  ConfluentResourceName(String authority, List<Element> elements) {
    this.authority = authority;
    this.elements = Collections.unmodifiableList(elements);
  }

  List<Element> elements() {
    return elements;
  }

  /** The type of the last element, such as "cloud-cluster" or "topic"; "" for the root. */
  public String resourceType() {
    return elements.isEmpty() ? "" : lastResourceElement().resourceType();
  }

  public Element lastResourceElement() {
    return elements.isEmpty() ? null : elements.get(elements.size() - 1);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ConfluentResourceName && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    StringBuilder crn = new StringBuilder(PREFIX).append(authority);
    elements.forEach(element -> crn.append('/').append(element));
    return crn.toString();
  }

  /** One type=name element; the name as written in the CRN (a trailing "*" for a prefix). */
  public static class Element {
    private final String resourceType;
    private final String encodedResourceName;

    public Element(String resourceType, String encodedResourceName) {
      this.resourceType = resourceType;
      this.encodedResourceName = encodedResourceName;
    }

    public String resourceType() {
      return resourceType;
    }

    public String encodedResourceName() {
      return encodedResourceName;
    }

    @Override
    public String toString() {
      return resourceType + "=" + encodedResourceName;
    }
  }
}
