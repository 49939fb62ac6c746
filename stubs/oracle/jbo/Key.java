// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo;

public class Key {
    private final Object[] values;

    public Key(Object[] values) {
        this.values = values;
    }

    public Object[] getKeyValues() {
        return values;
    }
}
