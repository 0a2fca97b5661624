/*
 * Receives a TestFilter through TestFilter.apply; accept is declared to throw
 * NoTestsRemainException.
 */
package test.filter;

import org.junit.runner.manipulation.NoTestsRemainException;

public interface FilterVisitor {
  void accept(TestFilter filter) throws NoTestsRemainException;
}
