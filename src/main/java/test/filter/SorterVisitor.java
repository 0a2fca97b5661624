/*
 * Receives a Sorter from Sorter.accept, which calls it only on objects implementing this
 * interface.
 */
package test.filter;

public interface SorterVisitor {
  void accept(Sorter sorter);
}
