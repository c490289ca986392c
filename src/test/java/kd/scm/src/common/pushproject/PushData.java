package kd.scm.src.common.pushproject;

import static kd.scm.src.common.TestData.row;
import static kd.scm.src.common.TestData.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;

/** Rows that a push into projects reads: flows, convert rules and field maps; and what it saved. */
public final class PushData {

    private PushData() {
    }

    /** A flow of the source type whose first node's template holds the standard purchase list. */
    public static DynamicObject flow(SourceTypeEnums sourceType) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(sourceType.getId(), "pds_extdata");
        if (type == null) {
            type = save(row("pds_extdata", "id", sourceType.getId(), "number", sourceType.getValue()));
        }
        DynamicObject template = row("pds_tplconfig");
        template.getDynamicObjectCollection("compentry").addNew().set("bizobject", "src_purlist_stand");
        save(template);
        DynamicObject flow = row("pds_flowconfig", "sourcetype", type, "managetype", "1", "enable", "1");
        flow.getDynamicObjectCollection("entrynode").addNew().set("template", template);
        return save(flow);
    }

    /** A convert rule from the source to the target entity: pairs of source field, target field. */
    public static void rule(String source, String target, String... map) {
        fieldPairs("botp_convertrule", source, target, map);
    }

    /** A field map (pds_fieldmapper) from the source entity to a project component, in the same pairs. */
    public static void fieldMapper(String source, String target, String... map) {
        fieldPairs("pds_fieldmapper", source, target, map);
    }

    private static void fieldPairs(String entity, String source, String target, String... map) {
        DynamicObject rule = row(entity, "sourceentity", source, "targetentity", target);
        for (int i = 0; i < map.length; i += 2) {
            DynamicObject mapRow = rule.getDynamicObjectCollection("entryentity").addNew();
            mapRow.set("sourcefield", map[i]);
            mapRow.set("targetfield", map[i + 1]);
        }
        save(rule);
    }

    public static DynamicObject[] load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray());
    }
}
