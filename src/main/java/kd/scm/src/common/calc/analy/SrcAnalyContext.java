/*
 * Holds the input and the intermediate state of a sourcing analysis as plain get/set pairs with no
 * logic. A project id or a filter chooses the rows, the rows are kept here, and the id sets drawn
 * from them carry each dimension. Nothing is validated or defaulted, so every set stays null until
 * a caller assigns it.
 */
package kd.scm.src.common.calc.analy;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 寻源分析模型的上下文：分析的项目或过滤条件、分析表的行，以及从行中取出的各维度id集合。
 * The rows and the filter stay with the caller (transient); the id sets go to the analysis form
 * as JSON.
 */
@SdkPublic
public class SrcAnalyContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so it reads 0 until it is set; no separate value marks it as unset.
     */
    private long billId;
    /**
     * Because the field is transient, Java serialization skips it, and on the deserialized copy it
     * is null until it is set again.
     */
    private transient QFilter qfilter;
    /**
     * Transient like the filter, so a deserialized context has no rows and must be filled again
     * before it is used.
     */
    private transient DynamicObjectCollection rows;
    private Set<Long> projectSet;
    private Set<Long> packageSet;
    private Set<Long> categorySet;
    private Set<Long> materialSet;
    private Set<Long> bidmaterialSet;
    private Set<Long> purlistSet;
    private Set<Long> supplierSet;
    /**
     * Holds String keys, unlike the other dimension sets, which hold Long ids.
     */
    private Set<String> compkeySet;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public QFilter getQfilter() {
        return qfilter;
    }

    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /**
     * Each getter hands back the same set object that was stored, not a copy, so changes made
     * through it are seen by every holder of this context.
     */
    public Set<Long> getProjectSet() {
        return projectSet;
    }

    public void setProjectSet(Set<Long> projectSet) {
        this.projectSet = projectSet;
    }

    public Set<Long> getPackageSet() {
        return packageSet;
    }

    public void setPackageSet(Set<Long> packageSet) {
        this.packageSet = packageSet;
    }

    public Set<Long> getCategorySet() {
        return categorySet;
    }

    public void setCategorySet(Set<Long> categorySet) {
        this.categorySet = categorySet;
    }

    public Set<Long> getMaterialSet() {
        return materialSet;
    }

    public void setMaterialSet(Set<Long> materialSet) {
        this.materialSet = materialSet;
    }

    public Set<Long> getBidmaterialSet() {
        return bidmaterialSet;
    }

    public void setBidmaterialSet(Set<Long> bidmaterialSet) {
        this.bidmaterialSet = bidmaterialSet;
    }

    public Set<Long> getPurlistSet() {
        return purlistSet;
    }

    public void setPurlistSet(Set<Long> purlistSet) {
        this.purlistSet = purlistSet;
    }

    public Set<Long> getSupplierSet() {
        return supplierSet;
    }

    public void setSupplierSet(Set<Long> supplierSet) {
        this.supplierSet = supplierSet;
    }

    public Set<String> getCompkeySet() {
        return compkeySet;
    }

    public void setCompkeySet(Set<String> compkeySet) {
        this.compkeySet = compkeySet;
    }
}
