/*
 * Orders test descriptions by delegating every comparison to a wrapped comparator, and hands
 * itself to SorterVisitor objects through accept.
 */
package test.filter;

import java.util.Comparator;

import test.runner.TestDescription;

public class Sorter implements Comparator<TestDescription> {
  /**
   * Every pair compares equal, so this sorter imposes no order of its own.
   */
  public static final Sorter DEFAULT = new Sorter(new Comparator<TestDescription>() {
    public int compare(TestDescription o1, TestDescription o2) {
      return 0;
    }
  });
  public final Comparator<TestDescription> comparator;

  public Sorter(Comparator<TestDescription> comparator) {
    this.comparator = comparator;
  }

  /**
   * Invokes {@code visitor.accept(this)} if {@code visitor} is a {@code SorterVisitor}.
   * Does nothing otherwise.
   */
  public void accept(Object visitor) {
    if (visitor instanceof SorterVisitor) {
      ((SorterVisitor) visitor).accept(this);
    }
  }

  public int compare(TestDescription o1, TestDescription o2) {
    return comparator.compare(o1, o2);
  }
}
