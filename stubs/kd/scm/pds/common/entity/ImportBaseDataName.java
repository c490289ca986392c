// Stand-in for the shared sourcing module's name column of a base-data column in an Excel sheet.
package kd.scm.pds.common.entity;

public class ImportBaseDataName {

    private String baseDataLogo;

    private String chName;

    private String logoName;

    private String baseDataQueryName;

    public String getBaseDataLogo() {
        return baseDataLogo;
    }

    public void setBaseDataLogo(String baseDataLogo) {
        this.baseDataLogo = baseDataLogo;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    public String getLogoName() {
        return logoName;
    }

    public void setLogoName(String logoName) {
        this.logoName = logoName;
    }

    public String getBaseDataQueryName() {
        return baseDataQueryName;
    }

    public void setBaseDataQueryName(String baseDataQueryName) {
        this.baseDataQueryName = baseDataQueryName;
    }
}
