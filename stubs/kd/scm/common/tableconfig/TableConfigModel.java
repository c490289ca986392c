// Stand-in for the shared supplier-management module's table configuration: how winners are ranked.
package kd.scm.common.tableconfig;

public class TableConfigModel {

    private String rankType;

    public String getRankType() {
        return rankType;
    }

    public void setRankType(String rankType) {
        this.rankType = rankType;
    }
}
