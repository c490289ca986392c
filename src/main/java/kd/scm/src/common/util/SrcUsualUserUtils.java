/*
 * Maintains a per-user list of frequently used people, stored as a src_usualuser header plus
 * src_usualuser_meta rows, and moves data between these lists and form entries. getBillId finds or
 * creates the current user's list for a page key, after first deleting rows whose bidder is a
 * disabled expert. addToUsualUser and addToUsualScorer append a bill's people to that list through
 * createNewEntry, skipping bidders already present. createMemberEntryData and
 * createScorerEntryData copy rows selected in a child view into the parent view's entryentity, and
 * getUserInfo fills contact fields from bos_user.
 */
package kd.scm.src.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.expertfilter.selecttool.ExpertContext;
import kd.scm.pds.common.expertfilter.selecttool.PdsExpertSelectUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SrcClarifyUtils;

public class SrcUsualUserUtils {

    /**
     * 根据compkey和当前用户获取常用用户的id,若没有需要先生成
     * 
     * @param compkey
     * @return
     */
    public static long getBillId(String compkey) {
        // 若没有单据则新生成一张，有则调出来
        DynamicObject billObj = null;

        // Every lookup first purges rows for experts whose enable flag is "0". A null result means
        // there are none to delete.
        Set<Long> userIds = getUnEnabledScorerIds();
        if (null != userIds && userIds.size() > 0) {
            DeleteServiceHelper.delete("src_usualuser_meta", new QFilter[] {new QFilter("bidder", "in", userIds)});
        }

        // 这几类页面共用同一份常用用户
        if (StringUtils.equals(compkey, "src_project_man")
                || StringUtils.equals(compkey, "src_project_reference")
                || StringUtils.equals(compkey, "src_bidopen_config")) {
            // These three pages share one list stored under src_project_man, so adding people on
            // any of them shows up on the others.
            compkey = "src_project_man";
        }
        // A list is unique per page key and creating user.
        QFilter qFilter = new QFilter("compkey", "=", compkey).and("creator",
                "=", RequestContext.get().getCurrUserId());
        billObj = BusinessDataServiceHelper.loadSingle("src_usualuser", "id",
                new QFilter[] {qFilter});
        if (billObj != null) {
            return (Long) billObj.getPkValue();
        } else {
            // 新生成对象
            billObj = BusinessDataServiceHelper.newDynamicObject("src_usualuser");
            billObj.set("creator", RequestContext.get().getCurrUserId());
            billObj.set("compkey", compkey);
            // The new header is saved right away so it has a primary key to return. Later calls
            // then find it instead of creating another.
            SaveServiceHelper.save(new DynamicObject[] {billObj}); // 保存
            return (Long) billObj.getPkValue();
        }
    }

    /**
     * 将选中的常用用户带入父页面单据体
     * 
     * @param view
     */
    public static void createMemberEntryData(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }

        // Pasting starts at the parent's current row. With no current row (negative index) it
        // starts at row 0.
        int index = parentView.getModel().getEntryCurrentRowIndex("entryentity");
        if (index < 0) {
            index = 0;
        }

        EntryGrid grid = view.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }

        DynamicObjectCollection entrys = view.getModel().getEntryEntity("entryentity");
        // The property list is taken from the first selected row and applied to every selected
        // row.
        List<String> properties = DynamicObjectUtil.getDynamicAllProperties(entrys.get(rows[0]));

        IDataModel model = parentView.getModel();
        // All writes are done between beginInit and endInit. updateView then refreshes the parent
        // grid once at the end.
        model.beginInit();

        for (int i = 0; i < rows.length; i++) {
            // 目标行不存在时新增一行
            if (null == model.getEntryRowEntity("entryentity", index)) {
                model.createNewEntryRow("entryentity");
            }

            for (String property : properties) {
                // Reference values are copied by their id. seq is skipped so the parent keeps its
                // own numbering.
                if (entrys.get(rows[i]).get(property) instanceof DynamicObject) {
                    model.setValue(property, entrys.get(rows[i]).get(property + "." + "id"), index);
                } else {
                    if (StringUtils.equals(property, "seq")) {
                        continue;
                    }
                    model.setValue(property, entrys.get(rows[i]).get(property), index);
                }
            }
            index++;
        }
        model.endInit();
        view.getParentView().updateView("entryentity");
        view.sendFormAction(view.getParentView());
    }

    /**
     * 增加常用评委信息
     * 
     * @param view
     */
    public static void createScorerEntryData(IFormView view) {
        // 选中的常用用户
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        
        EntryGrid grid = view.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }

        // 找到被选中的评委单据体行,注意有空行，也需要带过去评委数据
        List<Integer> selectList = new ArrayList<Integer>(8); // 被选中的评委信息行
        EntryGrid parentGrid = parentView.getControl("entryentity");
        int[] parentViewRows = parentGrid.getSelectRows();
        // With no row selected in the parent, the scorers go into row 0.
        if (parentViewRows == null || parentViewRows.length == 0) {
            selectList.add(0);
        } else {
            // 如果有选择评委记录，则带入选择评委行的数据
            for (int i = 0; i < parentViewRows.length; i++) {
                selectList.add(Integer.valueOf(parentViewRows[i]));
            }
        }
        // 逐个选中行带入评委信息
        for (int index : selectList) {
            ExpertContext context = new ExpertContext();
            context.setProjectId(PdsCommonUtils.object2Long(parentView.getModel().getDataEntity().getPkValue()));
            // The excluded set comes from the parent bill's project and is recomputed for each
            // target row.
            Set<Long> expertIds = PdsExpertSelectUtils.getExcludedUserIds(context);
            List<Long> userIds = new ArrayList<Long>(rows.length);
            for (int i = 0; i < rows.length; i++) {
                DynamicObject row = (DynamicObject) view.getModel()
                        .getEntryRowEntity("entryentity", rows[i]);
                long userId = row.getLong("bidder" + "." + "id");
                // Selected users that appear in the excluded set are dropped.
                if (!expertIds.contains(userId)) {
                    userIds.add(userId);
                }
            }
            if (userIds.size() == 0) {
                // If every selected user is excluded, the method returns at once. No further
                // target rows are filled and no form action is sent.
                return;
            }
            Object[] basedataIds = userIds.toArray();

            // 判断评委信息是否已经有数据，根据单据体是否是null来判断
            if (parentView.getModel().getValue("scorer", index) == null) {
                parentView.getModel().createNewEntryRow("entryentity");
            }
            // 将基础资料的id存入动态对象集合中
            parentView.getModel().setValue("scorer", basedataIds, index);
        }
        view.sendFormAction(view.getParentView());
    }

    /**
     * 根据所选用户带出用户的编码、部门、职位、电话和邮箱
     * 
     * @param view
     * @param index
     */
    public static void getUserInfo(IFormView view, int index) {
        DynamicObject currRow = (DynamicObject) view.getModel().getEntryRowEntity("entryentity", index);
        if (currRow != null) {
            long bidderId = currRow.getLong("bidder" + "." + "id");
            // Department and position come from the user's entry rows. When several rows come
            // back, only the first is used.
            DynamicObjectCollection userRows = QueryServiceHelper.query("bos_user",
                    "id,number,entryentity.dpt dept,entryentity.position position,phone,email",
                    new QFilter[] {new QFilter("id", "=", bidderId)});

            if (userRows != null && userRows.size() > 0) {

                // 成员方案页面的用户编码放在number2字段
                if ("src_memberscheme".equals(view.getEntityId())) {
                    view.getModel().setValue("number2", userRows.get(0).get("number"), index);
                } else {
                    view.getModel().setValue("number", userRows.get(0).get("number"),
                            index);
                }
                view.getModel().setValue("dept", userRows.get(0).get("dept"), index);
                view.getModel().setValue("position", userRows.get(0).get("position"), index);
                view.getModel().setValue("phone", userRows.get(0).get("phone"), index);
                view.getModel().setValue("email", userRows.get(0).get("email"), index);
                return;
            }

            // When no user matches the bidder id, the contact fields are cleared.
            view.getModel().setValue("number", "", index);
            view.getModel().setValue("dept", null, index);
            view.getModel().setValue("position", "", index);
            view.getModel().setValue("phone", "", index);
            view.getModel().setValue("email", "", index);
        }
    }

    /**
     * 添加常用用户信息
     * 
     * @param view
     */
    public static void addToUsualUser(IFormView view) {
        addToUsualUser(view.getModel().getDataEntity(true));
    }

    /**
     * 添加常用用户信息
     * 
     * @param billObj
     */
    public static void addToUsualUser(DynamicObject billObj) {
        DynamicObjectCollection memberRows = billObj.getDynamicObjectCollection("entryentity");
        if (memberRows == null || memberRows.size() == 0) {
            return;
        }

        // 常用用户单据id
        long billId = getBillId(billObj.getDataEntityType().getName());
        if (billId == 0) {
            return;
        }
        // Reloads the full list so its existing rows can be read for duplicate checks.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(billId, "src_usualuser");
        if (userObj == null) {
            return;
        }
        // 已存在的用户，防止重复
        int index = 0;
        Set<String> userSet = new HashSet<String>();
        DynamicObjectCollection userRows = userObj.getDynamicObjectCollection("entryentity");
        if (null != userRows && userRows.size() > 0) {
            index = userRows.size();
            for (DynamicObject userRow : userRows) {
                userSet.add(userRow.getString("bidder" + "." + "id"));
            }
        }

        // Property names are taken from an empty meta object, so only fields that exist on the
        // target entity are copied.
        List<String> properties = DynamicObjectUtil
                .getDynamicAllProperties(BusinessDataServiceHelper.newDynamicObject("src_usualuser_meta"));
        List<DynamicObject> userObjs = new ArrayList<DynamicObject>();
        for (DynamicObject memberRow : memberRows) {

            // 增加用户信息，如果用户重复则跳过
            String key = memberRow.getString("bidder" + "." + "id");
            // Set.add returns false for a bidder already in the list or already added from this
            // bill, so each user is stored once.
            if (userSet.add(key)) {
                createNewEntry(properties, memberRow, userObjs, billId, index++);
            }

        }
        if (null != userObjs && userObjs.size() > 0) {
            // New rows are saved as separate src_usualuser_meta objects, linked to the list
            // through billid and entryparentid.
            SaveServiceHelper.save(userObjs.toArray(new DynamicObject[userObjs.size()]));
        }
    }

    /**
     * 添加常用评委信息
     * 
     * @param view
     */
    public static void addToUsualScorer(IFormView view) {
        addToUsualScorer(view.getModel().getDataEntity(true));
    }

    /**
     * 添加常用评委信息
     * 
     * @param billObj
     */
    public static void addToUsualScorer(DynamicObject billObj) {
        DynamicObjectCollection memberRows = billObj.getDynamicObjectCollection("entryentity");
        if (memberRows == null || memberRows.size() == 0) {
            return;
        }

        // 常用用户单据id
        long billId = getBillId(billObj.getDataEntityType().getName());
        if (billId == 0) {
            return;
        }
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(billId, "src_usualuser");
        if (userObj == null) {
            return;
        }

        // 已存在的用户，防止重复
        int index = 1;
        Set<String> userSet = new HashSet<String>();
        DynamicObjectCollection userRows = userObj.getDynamicObjectCollection("entryentity");
        if (null != userRows && userRows.size() > 0) {
            index = userRows.size();
            for (DynamicObject userRow : userRows) {
                userSet.add(userRow.getString("bidder" + "." + "id"));
            }
        }

        // Only these four names are handled. createNewEntry expands scorer into bidder plus user
        // info and leaves every other field unset.
        List<String> properties = new ArrayList<String>(
                Arrays.asList(new String[] {"scorer", "billid", "fseq", "entryparentid"}));
        List<DynamicObject> userObjs = new ArrayList<DynamicObject>();
        // 解析数据给评委动态对象赋值
        for (DynamicObject scorerRow : memberRows) {
            // Each scorer value is one multi-select row whose fbasedataid holds the user. Its id
            // string is compared with the stored bidder.id strings.
            DynamicObjectCollection rows = scorerRow.getDynamicObjectCollection("scorer");
            for (DynamicObject row : rows) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                long basedataId = (Long) basedataObj.getPkValue(); // 取出基础资料id
                // 将id放入set中，便于判断是否已存在
                String key = String.valueOf(basedataId);
                if (userSet.add(key)) {
                    createNewEntry(properties, row, userObjs, billId, index++);
                }
            }
        }
        if (null != userObjs && userObjs.size() > 0) {
            SaveServiceHelper.save(userObjs.toArray(new DynamicObject[userObjs.size()]));
        }
    }

    /**
     * 增加新的数据行
     *
     * @param properties
     * @param memberRow
     * @param userObjs
     * @param billId
     * @param index
     */
    private static void createNewEntry(List<String> properties, DynamicObject memberRow,
            List<DynamicObject> userObjs, long billId, int index) {
        // Builds one meta row for the list. billid and entryparentid both hold the list id, and
        // fseq takes the given index.
        DynamicObject userObj = BusinessDataServiceHelper.newDynamicObject("src_usualuser_meta");
        for (String property : properties) {
            // A property that fails to set is silently skipped, and the row is still added with
            // whatever was set.
            try {
                if (property.equals("billid")) {
                    userObj.set(property, billId);
                } else if (property.equals("fseq")) {
                    userObj.set(property, index);
                } else if (property.equals("entryparentid")) {
                    userObj.set(property, billId);
                } else if (property.equals("scorer")) {
                    // 评委为多选基础资料，基础资料放在fbasedataid字段下
                    DynamicObject basedataObj = memberRow.getDynamicObject("fbasedataid");
                    long basedataId = (Long) basedataObj.getPkValue(); // 取出基础资料id
                    userObj.set("bidder", basedataId);
                    SrcClarifyUtils.setUserInfo(userObj, basedataId);
                } else if (property.equals("note")) {
                    // 备注不带入
                } else {
                    // Reference values are copied by id and plain values are copied as they are.
                    if (memberRow.get(property) instanceof DynamicObject) {
                        userObj.set(property, memberRow.get(property + "." + "id"));
                    } else {
                        userObj.set(property, memberRow.get(property));
                    }
                }
            } catch (Exception e) {
                // 忽略无法赋值的属性
            }
        }
        userObjs.add(userObj);
    }

    /**
     *  获取专家当前未启用的用户
     */
    public static Set<Long> getUnEnabledScorerIds() {
        // Collects the user ids of experts whose enable flag is "0".
        DynamicObjectCollection rows = QueryServiceHelper.query("src_expert", "user.id", new QFilter[] {
                new QFilter("enable", "=", "0")
        });
        if (rows.size() > 0) {
            return rows.stream().map(e -> e.getLong("user.id")).collect(Collectors.toSet());
        }
        // Returns null rather than an empty set when there are none, so callers must null-check,
        // as getBillId does.
        return null;
    }
}
