// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo;

public class JboException extends RuntimeException {
    public JboException(Exception cause) {
        super(cause);
    }
}
