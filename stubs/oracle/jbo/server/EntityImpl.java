// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo.server;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;

/** One row of an entity definition; state is the DML its transaction posts at commit, 0 for none. */
public class EntityImpl implements Row {
    public static final int DML_INSERT = 1;
    public static final int DML_UPDATE = 2;
    public static final int DML_DELETE = 3;
    EntityDefImpl def;
    DBTransaction txn;
    Object[] values;
    int state = -1;

    protected Object getAttributeInternal(int index) {
        AttributeDefImpl attr = def.attrs.get(index);
        if (attr.detail.isEmpty()) {
            return values[index];
        }
        List<AttributeDefImpl> keys = def.keys();
        Iterator<EntityImpl> rows = EntityDefImpl.findDefObject(attr.detail).query(txn, keys, values(keys)).iterator();
        return new RowIterator() {
            public boolean hasNext() {
                return rows.hasNext();
            }

            public Row next() {
                return rows.next();
            }
        };
    }

    protected void setAttributeInternal(int index, Object value) {
        values[index] = value;
        if (state == 0) {
            state = DML_UPDATE;
            txn.touched.add(this);
        }
    }

    public Object getAttribute(String name) {
        AttributeDefImpl attr = def.attr(name);
        try {
            return getAttrInvokeAccessor(attr.index, attr);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new JboException(e);
        }
    }

    public void setAttribute(String name, Object value) {
        AttributeDefImpl attr = def.attr(name);
        try {
            setAttrInvokeAccessor(attr.index, value, attr);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new JboException(e);
        }
    }

    protected Object getAttrInvokeAccessor(int index, AttributeDefImpl attrDef) throws Exception {
        return getAttributeInternal(index);
    }

    protected void setAttrInvokeAccessor(int index, Object value, AttributeDefImpl attrDef) throws Exception {
        setAttributeInternal(index, value);
    }

    public DBTransaction getDBTransaction() {
        return txn;
    }

    protected void create(AttributeList attributeList) {
        state = DML_INSERT;
        txn.touched.add(this);
    }

    public void remove() {
        state = DML_DELETE;
        txn.touched.add(this);
    }

    /**
     * Only takes the row lock in this stub; ADF's lock also compares the stored values with the
     * row's and throws when they differ.
     */
    public void lock() {
        run("SELECT 1 FROM " + def.table + EntityDefImpl.where(def.keys()) + " FOR UPDATE NOWAIT", def.keys());
    }

    protected void doDML(int operation, TransactionEvent e) {
        List<AttributeDefImpl> columns = def.columns(), keys = def.keys();
        String where = EntityDefImpl.where(keys);
        if (operation == DML_INSERT) {
            run("INSERT INTO " + def.table + " (" + EntityDefImpl.join(columns, "", ", ") + ") VALUES (" +
                String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", columns);
        } else if (operation == DML_UPDATE) {
            List<AttributeDefImpl> bound = new ArrayList<>(columns);
            bound.addAll(keys);
            // Every mapped column is written, changed or not; ADF by default updates only the
            // changed attributes.
            run("UPDATE " + def.table + " SET " + EntityDefImpl.join(columns, "=?", ", ") + where, bound);
        } else {
            run("DELETE FROM " + def.table + where, keys);
        }
    }

    private void run(String sql, List<AttributeDefImpl> bound) {
        try (PreparedStatement st = txn.prepare(sql, values(bound))) {
            st.execute();
        } catch (SQLException e) {
            throw new JboException(e);
        }
    }

    private Object[] values(List<AttributeDefImpl> attrs) {
        return attrs.stream().map(a -> values[a.index]).toArray();
    }
}
