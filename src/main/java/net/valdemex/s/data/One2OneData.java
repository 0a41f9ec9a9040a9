package net.valdemex.s.data;

/**
 * One 1:1 chat message row. isSender is "Y" when the asking device's user sent it; picPath is a
 * path on the server.
 */
public class One2OneData {
    String msgSrno;
    String userSrno;
    String appSrno;
    String contents;
    String sendUserID;
    String receiveUserID;
    String sendDttm;
    String isSender;
    String picPath;

    public String getMsgSrno() {
        return msgSrno;
    }

    public String getUserSrno() {
        return userSrno;
    }

    public String getAppSrno() {
        return appSrno;
    }

    public String getContents() {
        return contents;
    }

    public String getSendUserID() {
        return sendUserID;
    }

    public String getReceiveUserID() {
        return receiveUserID;
    }

    public String getSendDttm() {
        return sendDttm;
    }

    public String getIsSender() {
        return isSender;
    }

    public String getPicPath() {
        return picPath;
    }
}
