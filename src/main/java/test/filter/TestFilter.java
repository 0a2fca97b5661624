package test.filter;

import org.junit.runner.manipulation.NoTestsRemainException;

import test.runner.TestDescription;

public abstract class TestFilter {
  /**
   * Accepts every description; intersecting with it yields the other filter unchanged.
   */
  public static final TestFilter ALL = new TestFilter() {
    @Override
    public TestFilter intersect(TestFilter second) {
      return second;
    }

    @Override
    public String describe() {
      return "all tests";
    }

    @Override
    public void apply(Object child) throws NoTestsRemainException {
      // do nothing
    }

    @Override
    public boolean shouldRun(TestDescription description) {
      return true;
    }
  };

  /**
   * Returns a filter that accepts the given method's description and every description
   * that contains it, and rejects all others.
   */
  public static TestFilter matchMethod(TestDescription method) {
    return new TestFilter() {
      @Override
      public boolean shouldRun(TestDescription description) {
        // A leaf matches only the exact method. A suite matches when any descendant does, so a
        // suite with no children is rejected.
        if (description.isTest()) {
          return method.equals(description);
        }
        for (TestDescription each : description.getChildren()) {
          if (shouldRun(each)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public String describe() {
        return String.format("Method %s", method.getName());
      }
    };
  }

  /**
   * Invokes {@code visitor.accept(this)} if {@code visitor} is a {@link FilterVisitor}.
   * Does nothing otherwise.
   */
  public void apply(Object visitor) throws NoTestsRemainException {
    // Objects that are not visitors are ignored silently. A NoTestsRemainException from the
    // visitor passes on to the caller.
    if (!(visitor instanceof FilterVisitor)) return;
    ((FilterVisitor) visitor).accept(this);
  }

  /**
   * Returns a {@code Filter} that only runs tests that are accepted both by {@code this} and by {@code second}
   */
  public TestFilter intersect(final TestFilter second) {
    // Intersecting with itself or with ALL adds nothing, so no wrapper is built; a filter
    // described as "A" stays "A" instead of "A and A".
    if (second == this || second == ALL) {
      return this;
    }
    final TestFilter first = this;
    return new TestFilter() {
      @Override
      public boolean shouldRun(TestDescription description) {
        // Short-circuits: second is not consulted when first rejects.
        return first.shouldRun(description) && second.shouldRun(description);
      }

      @Override
      public String describe() {
        return first.describe() + " and " + second.describe();
      }
    };
  }

  public abstract String describe();

  public abstract boolean shouldRun(TestDescription description);

}
