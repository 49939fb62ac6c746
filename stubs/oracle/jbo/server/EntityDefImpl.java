// Stand-in for ADF Business Components (served by no registry here): a plain replacement, not the real runtime.
package oracle.jbo.server;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.Key;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** An entity definition, loaded from its XML file on the classpath: table, row class and attributes. */
public class EntityDefImpl {
    private static final Map<String, EntityDefImpl> defs = new HashMap<>();
    final List<AttributeDefImpl> attrs = new ArrayList<>();
    String table;
    private String rowClass;

    public static synchronized EntityDefImpl findDefObject(String fullName) {
        return defs.computeIfAbsent(fullName, EntityDefImpl::load);
    }

    private static EntityDefImpl load(String fullName) {
        String path = "/" + fullName.replace('.', '/') + ".xml";
        try (InputStream in = EntityDefImpl.class.getResourceAsStream(path)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            EntityDefImpl def = new EntityDefImpl();
            def.table = root.getAttribute("DBObjectName");
            def.rowClass = root.getAttribute("RowClass");
            NodeList nodes = root.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element)nodes.item(i);
                String type = e.getAttribute("Type");
                def.attrs.add(new AttributeDefImpl(i, e.getAttribute("Name"), e.getAttribute("ColumnName"),
                                                   type.isEmpty() ? null : Class.forName(type),
                                                   "true".equals(e.getAttribute("PrimaryKey")),
                                                   e.getAttribute("Entity")));
            }
            return def;
        } catch (Exception e) {
            throw new JboException(e);
        }
    }

    public EntityImpl createInstance2(DBTransaction txn, AttributeList attributeList) {
        EntityImpl row = newRow(txn);
        row.create(attributeList);
        return row;
    }

    /**
     * In this stub every lookup runs a SELECT and builds a new row object, so two lookups give two
     * objects; ADF first checks the transaction's entity cache and returns the row held there.
     */
    public EntityImpl findByPrimaryKey(DBTransaction txn, Key key) {
        List<EntityImpl> rows = query(txn, keys(), key.getKeyValues());
        return rows.isEmpty() ? null : rows.get(0);
    }

    private EntityImpl newRow(DBTransaction txn) {
        try {
            EntityImpl row = rowClass.isEmpty() ? new EntityImpl() :
                (EntityImpl)Class.forName(rowClass).getConstructor().newInstance();
            row.def = this;
            row.txn = txn;
            row.values = new Object[attrs.size()];
            return row;
        } catch (ReflectiveOperationException e) {
            throw new JboException(e);
        }
    }

    /** The stored rows whose attributes named as in by hold the given values. */
    List<EntityImpl> query(DBTransaction txn, List<AttributeDefImpl> by, Object[] values) {
        List<AttributeDefImpl> where = by.stream().map(b -> attr(b.name)).collect(Collectors.toList());
        List<AttributeDefImpl> columns = columns();
        List<EntityImpl> rows = new ArrayList<>();
        try (PreparedStatement st = txn.prepare("SELECT * FROM " + table + where(where), values);
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                EntityImpl row = newRow(txn);
                for (AttributeDefImpl a : columns) {
                    row.values[a.index] = rs.getObject(a.column, a.type);
                }
                row.state = 0;
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new JboException(e);
        }
        return rows;
    }

    AttributeDefImpl attr(String name) {
        return attrs.stream().filter(a -> a.name.equals(name)).findFirst().orElseThrow();
    }

    List<AttributeDefImpl> keys() {
        return attrs.stream().filter(a -> a.key).collect(Collectors.toList());
    }

    List<AttributeDefImpl> columns() {
        return attrs.stream().filter(a -> !a.column.isEmpty()).collect(Collectors.toList());
    }

    static String where(List<AttributeDefImpl> keys) {
        return " WHERE " + join(keys, "=?", " AND ");
    }

    static String join(List<AttributeDefImpl> attrs, String suffix, String separator) {
        return attrs.stream().map(a -> a.column + suffix).collect(Collectors.joining(separator));
    }
}
