// Stand-in for the host platform's application log entry: plain values.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private String clientType;

    private String clientIP;

    private String bizAppID;

    private String bizObjID;

    private Long orgID;

    private String opName;

    private String opDescription;

    private Long userID;

    private Date opTime;

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    @Override
    public String toString() {
        return bizAppID + "/" + bizObjID + " org " + orgID + " user " + userID + " from " + clientType + " "
                + clientIP + " at " + opTime + ": " + opName + " - " + opDescription;
    }
}
