/*
 * Builds, in the test store, the rows a bid opening of project PROJECT_ID rests on, for the
 * bid-open tests to share. The constructor saves a flow config, one package, two suppliers, the
 * project, the src_bidopen bill and the src_bidopen_open component with one package row, then one
 * tender record per supplier. It ends by calling openPages, so view and compView are ready when it
 * returns. The other methods add rows on top of that: a supplier-open card, bid documents,
 * purchase-list rows and a review setting, all keyed to the same project id and package.
 */
package kd.scm.src.common.bidopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.src.common.util.SrcAppCache;

/**
 * The host's part of a bid opening: a project with one package and two quoting suppliers, its
 * bid-open page (src_bidopen, same id as the project) and the page of its open component.
 */
final class BidOpenFixture {

    /**
     * Id shared by the project, the src_bidopen bill, the open component, the supplier-open card
     * and the src_bidopen_config row, so each of them is loaded by this one value.
     */
    static final long PROJECT_ID = 9001L;

    /**
     * The pds_flowconfig row built from the constructor's flowParams; the project and the bid-open
     * bill both point to it as srctype.
     */
    final DynamicObject flow;

    final DynamicObject pkg;

    final DynamicObject supplier1;

    final DynamicObject supplier2;

    /**
     * Tests reload this record by its id to check the package's open flags after a job has run.
     */
    final DynamicObject packageRecord;

    /**
     * One src_bidopensupplier record per supplier, in the order supplier1, supplier2;
     * openSupplierCard reuses their ids for the supplier-open records.
     */
    final DynamicObject[] tenderSuppliers = new DynamicObject[2];

    /**
     * Not final: openPages replaces view and compView each time it runs.
     */
    FormView view;

    FormView compView;

    /**
     * flowParams are extra field/value pairs for the flow config, such as "isopenbysupplier", "1";
     * openType is written to both the bill and the component.
     */
    BidOpenFixture(String openType, Object... flowParams) {
        flow = save(row("pds_flowconfig", flowParams));
        pkg = save(row("src_packagef7", "packagename", "Lot 1"));
        supplier1 = save(row("bd_supplier", "name", "Acme"));
        supplier2 = save(row("bd_supplier", "name", "Bolt"));
        // The project uses the same flow config and bidname as the bill, with a saved
        // pds_sourcetype numbered "1" as its sourcetype.
        save(row("src_project", "id", PROJECT_ID, "srctype", flow, "bidname", "Pumps", "sourcetype",
                save(row("pds_sourcetype", "number", "1"))));
        DynamicObject bill = row("src_bidopen", "id", PROJECT_ID, "srctype", flow, "bidname", "Pumps",
                "ismultipackage", false, "opentype", openType, "billstatus", "A", "managetype", "1");
        // The bill's main flow lists the nodes src_bidassess and src_compare, and its template
        // entry names src_bidopen_open as the component.
        bill.getDynamicObjectCollection("entrymainflow").addNew()
                .set("biznode", save(row("pds_biznode", "number", "src_bidassess")));
        bill.getDynamicObjectCollection("entrymainflow").addNew()
                .set("biznode", save(row("pds_biznode", "number", "src_compare")));
        bill.getDynamicObjectCollection("tplentry").addNew().set("tmp_bizobject", "src_bidopen_open");
        save(bill);
        // The component shares the project id and names src_bidopen as its parent entity.
        DynamicObject comp = row("src_bidopen_open", "id", PROJECT_ID, "parentid", PROJECT_ID, "pentitykey",
                "src_bidopen", "entitykey", "src_bidopen_open", "opentype", openType);
        addPackage(comp, pkg);
        // Loaded by the primary key of the component's first package row, so that row and the
        // package record share an id.
        packageRecord = stored("src_bidopenpackage", comp.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        DynamicObject[] suppliers = {supplier1, supplier2};
        for (int i = 0; i < suppliers.length; i++) {
            // Every tender record starts tendered and not discarded, with its flags as "1"/"0"
            // strings.
            tenderSuppliers[i] = save(row("src_bidopensupplier", "billid", PROJECT_ID, "package", pkg, "supplier",
                    suppliers[i], "suppliertype", "bd_supplier", "istender", "1", "isdiscard", "0", "isaptitude", "0",
                    "isbidpush", "0"));
        }
        openPages();
    }

    /** A package row of the open component (its bid-open package record), not yet opened. */
    static void addPackage(DynamicObject comp, DynamicObject pkg) {
        // The whole component is saved after the row is added, so fields a caller already changed
        // on comp, as the technical-open test does, are stored as well.
        DynamicObject entry = comp.getDynamicObjectCollection("entryentity").addNew();
        entry.set("package", pkg);
        entry.set("istecopen", "0");
        entry.set("isbizopen", "0");
        entry.set("isaptopen", "0");
        save(comp);
    }

    /** The host opens the bid-open page and its component page, which caches its page id. */
    void openPages() {
        // Both pages are built from freshly loaded rows, so a test that changes stored rows after
        // construction calls this again to work on them.
        view = new FormView(BusinessDataServiceHelper.loadSingle(PROJECT_ID, "src_bidopen"));
        compView = new FormView(BusinessDataServiceHelper.loadSingle(PROJECT_ID, "src_bidopen_open"));
        // The component page's parent is the bid-open page, and the cache maps its page id back to
        // that parent under the component's entity key.
        compView.setParentView(view);
        SrcAppCache.put("src_bidopen_open", compView.getPageId(), view);
    }

    /**
     * Supplier-by-supplier opening: the suppliers' open records (the ids of their tender records)
     * and the supplier-open card, whose page caches its id; the second supplier tendered or not.
     */
    FormView openSupplierCard(boolean secondTendered) {
        DynamicObject card = row("src_supplier_open", "id", PROJECT_ID, "parentid", PROJECT_ID, "pentitykey",
                "src_bidopen", "entitykey", "src_supplier_open", "projectf7", PROJECT_ID, "supopentype", "1",
                "isnoderank", false, "opentype", "1");
        for (int i = 0; i < tenderSuppliers.length; i++) {
            DynamicObject tender = tenderSuppliers[i];
            // Example: with secondTendered false, index 0 gives "1" and index 1 gives "0", so only
            // supplier1 counts as tendered.
            String tendered = i == 0 || secondTendered ? "1" : "0";
            // Each supplier-open record takes the id of its tender record, so one id loads either
            // entity, as the ranking tests do.
            save(row("src_supplieropen", "id", tender.getPkValue(), "billid", PROJECT_ID, "package", pkg, "supplier",
                    tender.getDynamicObject("supplier"), "istender", tendered, "isdiscard", "0", "isaptitude", "0",
                    "istecopen", "0", "isbizopen", "0", "isaptopen", "0", "rank", 0L));
            DynamicObject entry = card.getDynamicObjectCollection("entryentity").addNew();
            // srcentryid links the card row to the tender record; the card's flags are booleans
            // while the stored records use "1"/"0" strings.
            entry.set("srcentryid", tender.getPkValue());
            entry.set("package", pkg);
            entry.set("supplier", tender.getDynamicObject("supplier"));
            entry.set("istecopen", false);
            entry.set("isbizopen", false);
            entry.set("isaptopen", false);
            entry.set("rank", 0L);
        }
        save(card);
        // As in openPages, the card page's parent is the bid-open page and its page id is cached
        // under src_supplier_open.
        FormView cardView = new FormView(BusinessDataServiceHelper.loadSingle(PROJECT_ID, "src_supplier_open"));
        cardView.setParentView(view);
        SrcAppCache.put("src_supplier_open", cardView.getPageId(), view);
        return cardView;
    }

    /** A quoted bid document of the package, of one file type. */
    DynamicObject bidDoc(DynamicObject supplier, String fileType) {
        // Saved at entrystatus B; the open tests expect C once the document's file type has been
        // opened.
        return save(row("src_biddoctplf7", "project", PROJECT_ID, "package", pkg, "supplier", supplier,
                "packfiletype", fileType, "entrystatus", "B"));
    }

    /** A quoted purchase-list row of the package. */
    DynamicObject purlist(DynamicObject supplier, boolean discarded) {
        return save(row("src_purlistf7", "project", PROJECT_ID, "package", pkg, "supplier", supplier,
                "entrystatus", "B", "isdiscarded", discarded, "billtype", "2", "isbizitem", "0"));
    }

    /**
     * The review setting of the package: a scheme with one technical index (score 30), weight 60
     * and two scorers; returns the config row.
     */
    DynamicObject reviewConfig(String scoreType) {
        // The one index type is shared by the scheme, its index row and the config.
        DynamicObject indexType = save(row("src_indextype", "basetype", "1"));
        DynamicObject scheme = row("src_scheme", "sumscore", 100L, "scoremethod", "1", "type", indexType);
        DynamicObject schemeIndex = scheme.getDynamicObjectCollection("entryentity").addNew();
        schemeIndex.set("index", "Quality");
        schemeIndex.set("indextype", indexType);
        schemeIndex.set("score", 30L);
        save(scheme);
        // scoreType goes to the src_bidopen_config row keyed by the project id, with business
        // scoring off.
        save(row("src_bidopen_config", "id", PROJECT_ID, "scoretype", scoreType, "isbizscore", false));
        // Weight 60 with the index score 30 gives the task index score 18.000000 the push test
        // expects, 30 × 60 / 100.
        DynamicObject config = row("src_bidopenconfig", "billid", PROJECT_ID, "package", pkg, "scheme", scheme,
                "indextype", indexType, "weight", 60L, "entrystatus", "A");
        for (long user : new long[] {701L, 702L}) {
            DynamicObject scorer = config.getDynamicObjectCollection("scorer").addNew();
            // Each scorer row holds a saved bos_user, 701 then 702, in fbasedataid; the push test
            // expects them in this order.
            scorer.set("pkid", 0L);
            scorer.set("fbasedataid", save(row("bos_user", "id", user)));
        }
        return save(config);
    }

    /**
     * Takes the entity first and the id second, the reverse of loadSingle's order.
     */
    static DynamicObject stored(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
