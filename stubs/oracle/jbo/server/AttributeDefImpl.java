// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo.server;

/** One attribute of an entity definition; an accessor has no column and names its detail definition. */
public class AttributeDefImpl {
    final int index;
    final String name;
    final String column;
    final Class<?> type;
    final boolean key;
    final String detail;

    AttributeDefImpl(int index, String name, String column, Class<?> type, boolean key, String detail) {
        this.index = index;
        this.name = name;
        this.column = column;
        this.type = type;
        this.key = key;
        this.detail = detail;
    }
}
