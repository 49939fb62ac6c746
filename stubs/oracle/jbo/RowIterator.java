// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo;

public interface RowIterator {
    boolean hasNext();

    Row next();
}
