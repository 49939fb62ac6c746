/*
 * Walks one ticker through its life in one DBTransaction: insert with the two command-line names,
 * a JV voucher-type detail row, a read back by key that marks it active, a listing of its voucher
 * types, then lock and delete. Each step ends in its own commit, so every later step works on rows
 * already stored.
 */
package selrodor.example;

import oracle.jbo.RowIterator;
import oracle.jbo.server.DBTransaction;
import oracle.jbo.server.EntityDefImpl;
import oracle.jbo.server.EntityImpl;

import selrodor.model.entities.FinGlblTkrEOImpl;

/** Does the ADF host's part: creates a ticker with the name and short name given and drives its jobs. */
public class TickerExample {
    public static void main(String[] args) {
        // Both names are required; anything else prints usage and exits with status 2 before a
        // connection is opened.
        if (args.length != 2) {
            System.err.println("usage: TickerExample <name> <short name>");
            System.exit(2);
        }
        EntityDefImpl def = FinGlblTkrEOImpl.getDefinitionObject();
        DBTransaction txn = new DBTransaction();
        FinGlblTkrEOImpl tkr = (FinGlblTkrEOImpl)def.createInstance2(txn, null);
        tkr.setGlblFinTkrNm(args[0]);
        tkr.setGlblFinTkrShrtNm(args[1]);
        txn.commit();
        Integer id = tkr.getGlblFinTkrId();
        System.out.println("created ticker " + id + ", used in app: " + tkr.getGlblFinTkrUsedInApp());

        EntityImpl vouTyp =
            EntityDefImpl.findDefObject("selrodor.model.entities.FinGlblTkrVouTypEO").createInstance2(txn, null);
        vouTyp.setAttribute("GlblFinTkrId", id);
        vouTyp.setAttribute("VouTyp", "JV");
        txn.commit();
        System.out.println("added voucher type JV");

        // Looked up by key rather than reusing tkr, so the update below starts from the row as
        // stored.
        FinGlblTkrEOImpl found = (FinGlblTkrEOImpl)def.findByPrimaryKey(txn, FinGlblTkrEOImpl.createPrimaryKey(id));
        found.setAttribute("GlblFinTkrActv", "Y");
        txn.commit();
        System.out.println("saved ticker " + found.getGlblFinTkrId() + ": name " + found.getGlblFinTkrNm() +
                           ", short name " + found.getGlblFinTkrShrtNm() + ", active " +
                           found.getAttribute("GlblFinTkrActv") + ", used in app: " + found.getGlblFinTkrUsedInApp());
        for (RowIterator rows = found.getFinGlblTkrVouTyp(); rows.hasNext(); ) {
            System.out.println("voucher type: " + rows.next().getAttribute("VouTyp"));
        }

        // The row lock stays held until the commit that also posts the delete.
        found.lock();
        System.out.println("locked ticker " + id);
        found.remove();
        txn.commit();
        // Once the delete is committed the lookup finds no row, so this prints null.
        System.out.println("removed ticker " + id + "; find by key now gives " +
                           def.findByPrimaryKey(txn, FinGlblTkrEOImpl.createPrimaryKey(id)));
    }
}
