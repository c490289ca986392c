/*
 * Builds a two-material, two-supplier comparison through SrcPurlistTableHandle.setRowData and
 * checks the filled rows, the row merges and the marked cells. storeQuotes resets the in-memory
 * DataStore and wires the column models and quote rows. fill wraps one rank type in a TableContext
 * and hands every piece to the handler. winners flattens the marked cells into rowIndex:columnKey
 * strings, so a whole marking pattern is compared in one assertion.
 */
package kd.scm.src.common.tableconfig;

import static kd.scm.src.common.TestData.row;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.scm.common.tableconfig.TableConfigModel;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableDataModel;
import kd.scm.common.tableconfig.model.TableColumnModel;

/** The comparison table: a row a price field for each material, and the winners' cells marked. */
public class PurlistTableTest {

    /**
     * Quote rows keyed by a group key and a supplier key joined with an underscore; the assertions
     * read steel_s2's price under column s2 of the steel rows.
     */
    private final Map<String, DynamicObject> cells = new HashMap<>();

    private final TableColumnModel merge = new TableColumnModel("merge", "", null);

    /**
     * Each child of split yields one row per material group, so two price fields over two groups
     * give the four rows asserted below.
     */
    private final TableColumnModel split = new TableColumnModel("split", "", null);

    @Before
    public void storeQuotes() {
        DataStore.reset();
        TableColumnModel material = new TableColumnModel("materialnane", "物料", "materialnane");
        material.setMerge(true);
        merge.getChildren().add(material);
        split.getChildren().add(new TableColumnModel("price", "单价", "price"));
        split.getChildren().add(new TableColumnModel("taxprice", "含税单价", "taxprice"));
        // Rank and price rank disagree for steel, so rank types 1 and 2 must pick different
        // winners; wood has only s1, with price rank 0.
        cells.put("steel_s1", row("src_purlistf7", "materialnane", "Steel", "price", new BigDecimal("10"), "rank", 1, "pricerank", 2));
        cells.put("steel_s2", row("src_purlistf7", "materialnane", "Steel", "price", new BigDecimal("9"), "rank", 2, "pricerank", 1));
        cells.put("wood_s1", row("src_purlistf7", "materialnane", "Wood", "price", new BigDecimal("4"), "rank", 1, "pricerank", 0));
    }

    private TableDataModel fill(String rankType) {
        TableConfigModel config = new TableConfigModel();
        config.setRankType(rankType);
        TableDataModel data = new TableDataModel();
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        groups.put("steel", Arrays.asList(cells.get("steel_s1"), cells.get("steel_s2")));
        groups.put("wood", Arrays.asList(cells.get("wood_s1")));
        new SrcPurlistTableHandle().setRowData(new TableContext(config, data), merge, split,
                new LinkedHashSet<>(Arrays.asList("s1", "s2")), cells, groups);
        return data;
    }

    private List<String> winners(TableDataModel data) {
        return data.getCellConfigList().stream().map(c -> c.getRowIndex() + ":" + c.getColumnKey()).collect(Collectors.toList());
    }

    @Test
    public void rowsAreFilledAndWinnersMarkedByRank() {
        TableDataModel data = fill("1");

        assertEquals(4, data.getRowDatas().size());
        Map<String, Object> first = data.getRowDatas().get(0).getRow();
        assertEquals("Steel", first.get("materialnane"));
        assertEquals("单价", first.get("split"));
        assertEquals(new BigDecimal("9"), first.get("s2"));
        // Row 2 is the first wood row, and wood has no s2 quote, so that cell stays null.
        assertEquals(null, data.getRowDatas().get(2).getRow().get("s2"));
        // The second merge starts at row 2, where the wood group begins after steel's two rows.
        assertEquals(2, data.getRowMeregeList().get(1).getRowIndex());
        assertEquals(Arrays.asList("0:s1", "1:s1", "2:s1", "3:s1"), winners(data));
    }

    @Test
    public void priceRankMarksTheCheapestAndFallsBackToRankWhenUnset() {
        // With rank type 2, steel's s2 has price rank 1 and wins rows 0 and 1; wood's only quote
        // has price rank 0, so its rank of 1 decides and s1 wins rows 2 and 3.
        assertEquals(Arrays.asList("0:s2", "1:s2", "2:s1", "3:s1"), winners(fill("2")));
    }
}
