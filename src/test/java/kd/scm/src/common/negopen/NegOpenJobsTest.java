package kd.scm.src.common.negopen;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;
import static kd.scm.src.common.negopen.NegOpenFixture.COMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/** The negotiation jobs from their start, on rows the host stored. */
public class NegOpenJobsTest {

    @Before
    public void reset() {
        DataStore.reset();
    }

    static DynamicObject stored(String entity, Object id) {
        return DataStore.stored(entity, id);
    }

    @Test
    public void openingClosesTheTurnAndWritesTheQuotesBack() {
        NegOpenFixture fixture = new NegOpenFixture("1");
        save(row("pds_compconfig", "number", COMP, "iswriteback", "entryentity.price"));
        DynamicObject quoted = fixture.quote(fixture.acme, "C", fixture.negRows[0], 90);
        DynamicObject unsent = fixture.quote(fixture.bolt, "A", fixture.negRows[1], 95);
        save(row("bos_attachment", "entity", "tnd_quotebill", "billid", quoted.getPkValue(), "name", "offer.pdf"));

        SrcNegOpenFacade.negOpenHandle(fixture.negBill);
        SrcNegOpenFacade.negOpenAfterTX(fixture.negBill);

        assertEquals("F", stored("src_purlistf7", fixture.firstQuoteRows[0].getPkValue()).getString("entrystatus"));
        assertNull(stored("src_purlistf7", fixture.firstQuoteRows[0].getPkValue()).get("result"));
        assertEquals("C", stored("src_purlistf7", fixture.firstQuoteRows[1].getPkValue()).getString("entrystatus"));
        QFilter turn = new QFilter("turns", "=", "01");
        assertEquals("[A, B, B, C]", statuses(turn));
        assertEquals("F", stored("tnd_quotebill", unsent.getPkValue()).getString("bizstatus"));
        DynamicObject negRow = TemplateUtil.getCompData(fixture.negBill, COMP).getDynamicObjectCollection("entryentity")
                .get(0);
        assertEquals(0, new BigDecimal(90).compareTo(negRow.getBigDecimal("price")));
        assertEquals("B", negRow.getString("entrystatus"));
        DynamicObject attachment = QueryServiceHelper.queryOne("bos_attachment", "billid,name",
                new QFilter("entity", "=", "src_negotiatebill").toArray());
        assertEquals(fixture.negBill.getPkValue(), attachment.getLong("billid"));
    }

    private static String statuses(QFilter filter) {
        return QueryServiceHelper.query("src_purlistf7", "entrystatus", filter.toArray(), "entrystatus").stream()
                .map(e -> e.getString("entrystatus")).collect(java.util.stream.Collectors.toList()).toString();
    }
}
