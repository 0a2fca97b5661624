/*
 * Tests TestFilter and Sorter on a suite of two tests, a and b: which descriptions a method filter
 * lets run, how intersect short-cuts and orders its checks, and how both hand themselves to
 * visitors.
 */
package test.filter;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.manipulation.NoTestsRemainException;

import test.runner.TestDescription;

public class TestFilterTest {
  private final TestDescription a = TestDescription.createTest("a");
  private final TestDescription b = TestDescription.createTest("b");
  private final TestDescription suite = TestDescription.createSuite("suite", a, b);

  @Test
  public void filtersBySuiteAndMethodThenSorts() {
    TestFilter filter = TestFilter.matchMethod(b);
    List<TestDescription> kept = new ArrayList<TestDescription>();
    for (TestDescription d : Arrays.asList(a, b, suite, TestDescription.createSuite("other", a))) {
      if (filter.shouldRun(d)) kept.add(d);
    }
    // b runs as itself and suite runs because it holds b; a and the suite holding only a are
    // dropped.
    assertEquals(Arrays.asList(b, suite), kept);
    assertEquals("Method b", filter.describe());

    Collections.sort(kept, new Sorter(Comparator.comparing(TestDescription::getName)).comparator);
    // The Sorter itself serves as the Comparator here; reversed by name, suite sorts before b.
    Collections.sort(kept, new Sorter(Comparator.comparing(TestDescription::getName).reversed()));
    assertEquals(Arrays.asList(suite, b), kept);
    // The default sorter leaves the order the previous sort produced.
    Collections.sort(kept, Sorter.DEFAULT);
    assertEquals(Arrays.asList(suite, b), kept);
  }

  @Test
  public void leafMatchesOnlyItselfAndEmptySuiteIsRejected() {
    TestFilter filter = TestFilter.matchMethod(a);
    // An empty suite is rejected even when it is named like the test; a match inside a nested
    // suite is enough.
    assertFalse(filter.shouldRun(TestDescription.createSuite("a")));
    assertFalse(filter.shouldRun(TestDescription.createSuite("empty")));
    assertTrue(filter.shouldRun(TestDescription.createSuite("outer", suite)));
  }

  @Test
  public void intersectShortCuts() {
    TestFilter fa = TestFilter.matchMethod(a);
    assertSame(fa, fa.intersect(fa));
    assertSame(fa, fa.intersect(TestFilter.ALL));
    assertSame(fa, TestFilter.ALL.intersect(fa));

    final int[] asked = {0};
    TestFilter counting = new TestFilter() {
      public String describe() { return "counting"; }
      public boolean shouldRun(TestDescription d) { asked[0]++; return true; }
    };
    // The intersection asks fa first and the second filter only when fa passes, so rejecting b
    // makes no call on counting.
    TestFilter both = fa.intersect(counting);
    assertEquals("Method a and counting", both.describe());
    assertFalse(both.shouldRun(b));
    assertEquals(0, asked[0]);
    assertTrue(both.shouldRun(a));
    assertEquals(1, asked[0]);
  }

  @Test
  public void visitorsGetTheFilterOrSorterAndOthersAreIgnored() throws Exception {
    final List<Object> seen = new ArrayList<Object>();
    TestFilter fa = TestFilter.matchMethod(a);
    fa.apply((FilterVisitor) seen::add);
    // Arguments that are not the matching visitor type are ignored without error.
    fa.apply("not a visitor");
    Sorter.DEFAULT.accept((SorterVisitor) seen::add);
    Sorter.DEFAULT.accept(new Object());
    assertEquals(Arrays.asList(fa, Sorter.DEFAULT), seen);

    try {
      // An exception thrown by the visitor reaches the caller of apply.
      fa.apply((FilterVisitor) f -> { throw new NoTestsRemainException(); });
      fail();
    } catch (NoTestsRemainException expected) {
    }
  }
}
