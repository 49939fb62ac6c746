/*
 * Checks FinGlblTkrEOImpl against a live database: ids, the mapping of attributes to getters and
 * columns, the used-in-app flag, removal, locking, lookup by key, the detail accessors and
 * stored-function errors. Each test gets a fresh txn, as JUnit makes a new instance per test
 * method, while the shared reader checks what was committed. Helpers build rows through entity
 * definitions and read columns back with SQL.
 */
package selrodor.model.entities;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.server.DBTransaction;
import oracle.jbo.server.EntityDefImpl;
import oracle.jbo.server.EntityImpl;

import org.junit.jupiter.api.Test;

/** Runs against the database that db.sh starts, through the stand-in host in stubs/. */
class FinGlblTkrEOImplTest {
    /**
     * A connection of its own that never writes, so stored() sees only what other transactions
     * have committed, not rows still pending in txn.
     */
    private static final DBTransaction reader = new DBTransaction();
    private final DBTransaction txn = new DBTransaction();

    private static FinGlblTkrEOImpl newTicker(DBTransaction txn, String name) {
        FinGlblTkrEOImpl tkr = (FinGlblTkrEOImpl)FinGlblTkrEOImpl.getDefinitionObject().createInstance2(txn, null);
        tkr.setGlblFinTkrNm(name);
        return tkr;
    }

    private static void addDetail(DBTransaction txn, String attribute, Integer id, String value) {
        // For attribute NaTyp the definition is selrodor.model.entities.FinGlblTkrNaTypEO and the
        // value goes to its attribute NaTyp; the row is posted only at the next commit.
        EntityImpl row = EntityDefImpl.findDefObject("selrodor.model.entities.FinGlblTkr" + attribute + "EO")
                                      .createInstance2(txn, null);
        row.setAttribute("GlblFinTkrId", id);
        row.setAttribute(attribute, value);
    }

    private static FinGlblTkrEOImpl find(DBTransaction txn, Integer id) {
        return (FinGlblTkrEOImpl)FinGlblTkrEOImpl.getDefinitionObject()
                                                 .findByPrimaryKey(txn, FinGlblTkrEOImpl.createPrimaryKey(id));
    }

    /** The committed value of a column of FIN.FIN_GLBL_TKR, or null when the row is not stored. */
    private static String stored(Integer id, String column) throws SQLException {
        try (CallableStatement st = reader.createCallableStatement(
                 "SELECT " + column + " FROM fin.fin_glbl_tkr WHERE glbl_fin_tkr_id = ?", 0)) {
            st.setInt(1, id);
            ResultSet rs = st.executeQuery();
            // Only the first row is read; getString also gives null for a stored null, so null
            // alone does not prove the row is missing.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void createTakesTheNextIdsAndCommitInsertsThem() throws SQLException {
        FinGlblTkrEOImpl first = newTicker(txn, "First");
        FinGlblTkrEOImpl second = newTicker(txn, "Second");
        assertEquals(first.getGlblFinTkrId() + 1, second.getGlblFinTkrId());
        txn.commit();
        assertEquals("First", stored(first.getGlblFinTkrId(), "glbl_fin_tkr_nm"));
        assertEquals("Second", stored(second.getGlblFinTkrId(), "glbl_fin_tkr_nm"));
    }

    @Test
    void eachFieldSetByNameLandsAtItsOwnGetterAndColumn() throws SQLException {
        FinGlblTkrEOImpl tkr = newTicker(txn, null);
        List<FinGlblTkrEOImpl.AttributesEnum> fields = new ArrayList<>();
        for (FinGlblTkrEOImpl.AttributesEnum field : FinGlblTkrEOImpl.AttributesEnum.values()) {
            // Takes only the attributes after the key up to the used-in-app flag, and sets each to
            // its own name so any swapped getter or column shows as a wrong value.
            if (field.index() > FinGlblTkrEOImpl.GLBLFINTKRID && field.index() <= FinGlblTkrEOImpl.GLBLFINTKRUSEDINAPP) {
                fields.add(field);
                tkr.setAttribute(field.name(), field.name());
            }
        }
        assertEquals(11, fields.size());
        for (FinGlblTkrEOImpl.AttributesEnum field : fields) {
            assertEquals(field.name(), field.get(tkr));
            assertEquals(field.name(), tkr.getAttribute(field.name()));
        }
        assertEquals(tkr.getGlblFinTkrId(), tkr.getAttribute("GlblFinTkrId"));
        txn.commit();
        for (FinGlblTkrEOImpl.AttributesEnum field : fields) {
            // The column name puts an underscore between each lower-case and upper-case pair, e.g.
            // GlblFinTkrUsedInApp becomes Glbl_Fin_Tkr_Used_In_App, which as an unquoted SQL name
            // matches glbl_fin_tkr_used_in_app.
            assertEquals(field.name(), stored(tkr.getGlblFinTkrId(), field.name().replaceAll("([a-z])([A-Z])", "$1_$2")));
        }
    }

    @Test
    void updateRefreshesUsedInAppButInsertKeepsIt() throws SQLException {
        FinGlblTkrEOImpl tkr = newTicker(txn, "Flagged");
        tkr.setGlblFinTkrUsedInApp("Y");
        txn.commit();
        Integer id = tkr.getGlblFinTkrId();
        assertEquals("Y", stored(id, "glbl_fin_tkr_used_in_app"));

        tkr.setAttribute("GlblFinTkrNm", "Changed");
        txn.commit();
        // An update recomputes the flag, giving N while the ticker has no detail rows, although
        // the insert above kept the Y it was given.
        assertEquals("N", stored(id, "glbl_fin_tkr_used_in_app"));
        assertEquals("Changed", stored(id, "glbl_fin_tkr_nm"));

        // The detail is touched before the ticker, and DBTransaction posts rows in the order first
        // touched, so the detail insert is stored when the ticker's update runs and the flag turns
        // Y.
        addDetail(txn, "VouTyp", id, "JV");
        tkr.setGlblFinTkrShrtNm("CH");
        txn.commit();
        assertEquals("Y", stored(id, "glbl_fin_tkr_used_in_app"));
        assertEquals("Y", tkr.getGlblFinTkrUsedInApp());
    }

    @Test
    void removedTickerIsGoneAfterCommit() throws SQLException {
        FinGlblTkrEOImpl tkr = newTicker(txn, "Removed");
        txn.commit();
        Integer id = tkr.getGlblFinTkrId();
        addDetail(txn, "Trend", id, "UP");
        txn.commit();
        // The ticker still has a Trend detail row, yet one remove and commit must leave no stored
        // row and no result for the key.
        find(txn, id).remove();
        txn.commit();
        assertNull(stored(id, "glbl_fin_tkr_id"));
        assertNull(find(txn, id));
    }

    @Test
    void lockedTickerCannotBeLockedElsewhereUntilCommit() {
        Integer id = newTicker(txn, "Locked").getGlblFinTkrId();
        txn.commit();
        find(txn, id).lock();
        DBTransaction other = new DBTransaction();
        // The other transaction is refused at once rather than left waiting, and the JboException
        // carries the SQLException from the database.
        JboException refused = assertThrows(JboException.class, () -> find(other, id).lock());
        assertInstanceOf(SQLException.class, refused.getCause());
        txn.commit();
        DBTransaction later = new DBTransaction();
        find(later, id).lock();
        later.commit();
    }

    @Test
    void findByPrimaryKeyGivesTheStoredRowOrNull() {
        FinGlblTkrEOImpl tkr = newTicker(txn, "Found");
        tkr.setGlblFinTkrActv("Y");
        txn.commit();
        FinGlblTkrEOImpl found = find(new DBTransaction(), tkr.getGlblFinTkrId());
        assertEquals(tkr.getGlblFinTkrId(), found.getGlblFinTkrId());
        assertEquals("Found", found.getGlblFinTkrNm());
        assertEquals("Y", found.getGlblFinTkrActv());
        assertNull(find(txn, -1));
    }

    @Test
    void accessorsListOnlyThatTickersDetailRows() {
        FinGlblTkrEOImpl mine = newTicker(txn, "Mine");
        FinGlblTkrEOImpl other = newTicker(txn, "Other");
        for (FinGlblTkrEOImpl tkr : List.of(mine, other)) {
            for (String detail : List.of("NaTyp", "Trend", "VouTyp")) {
                // Each value carries its detail and ticker name, e.g. VouTypMine, so a row of the
                // other ticker leaking into an accessor would show.
                addDetail(txn, detail, tkr.getGlblFinTkrId(), detail + tkr.getGlblFinTkrNm());
            }
        }
        txn.commit();
        assertEquals(List.of("NaTypMine"), values(mine.getFinGlblTkrNaTyp(), "NaTyp"));
        assertEquals(List.of("TrendMine"), values(mine.getFinGlblTkrTrend(), "Trend"));
        assertEquals(List.of("VouTypMine"), values(mine.getFinGlblTkrVouTyp(), "VouTyp"));
        assertEquals(List.of("VouTypOther"), values((RowIterator)other.getAttribute("FinGlblTkrVouTyp"), "VouTyp"));
    }

    private static List<Object> values(RowIterator rows, String attribute) {
        List<Object> values = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            values.add(row.getAttribute(attribute));
        }
        return values;
    }

    @Test
    void storedFunctionTheDatabaseRejectsThrowsJboException() {
        FinGlblTkrEOImpl tkr = newTicker(txn, "Failing");
        // A function the database does not know fails on the call, and the error reaches the
        // caller as a JboException wrapping the SQLException.
        JboException e = assertThrows(JboException.class,
                                      () -> tkr.callStoredFunction(Types.NUMERIC, "FIN.FN_NO_SUCH_FUNCTION", null));
        assertInstanceOf(SQLException.class, e.getCause());
    }
}
