package test.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes a test (a leaf) or a suite that holds other descriptions. Two descriptions are
 * equal when both are tests or both are suites and their names match.
 */
public class TestDescription {
  private final String name;
  private final boolean test;
  private final List<TestDescription> children;

  private TestDescription(String name, boolean test, TestDescription... children) {
    this.name = name;
    this.test = test;
    this.children = new ArrayList<TestDescription>(Arrays.asList(children));
  }

  public static TestDescription createTest(String name) {
    return new TestDescription(name, true);
  }

  public static TestDescription createSuite(String name, TestDescription... children) {
    return new TestDescription(name, false, children);
  }

  public String getName() {
    return name;
  }

  public boolean isTest() {
    return test;
  }

  public List<TestDescription> getChildren() {
    return children;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TestDescription)) {
      return false;
    }
    TestDescription other = (TestDescription) obj;
    return test == other.test && name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
