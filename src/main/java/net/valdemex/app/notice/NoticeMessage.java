/*
 * Holds one message as plain strings, with getters and setters in upper-case names over camel-case
 * fields; nothing is checked or converted on set. NoticeChatAdapter reads the content, the sender
 * flag, both user ids and the picture path to draw a chat row.
 */
package net.valdemex.app.notice;

public class NoticeMessage {
    /**
     * Fields have package access, so code in this package can read and write them without the
     * accessors.
     */
    String contents;
    /**
     * Compared with "Y" by NoticeChatAdapter: "Y" shows the receiving user, and any other value,
     * null included, shows the sender.
     */
    String isSender;
    String msgSrno;
    String deleteDttm;
    String readDttm;
    String sendDttm;
    String sendUserId;
    String receiveUserId;
    /**
     * Appended unchanged to the server URL when the row image is loaded.
     */
    String picPath;
    String sendContents;
    String userSrno;
    String appSrno;

    public String getAPP_SRNO() {
        return appSrno;
    }

    public String getCONTENTS() {
        return contents;
    }

    public String getDELETE_DTTM() {
        return deleteDttm;
    }

    public String getIS_SENDER() {
        return isSender;
    }

    public String getMSG_SRNO() {
        return msgSrno;
    }

    public String getPIC_PATH() {
        return picPath;
    }

    public String getREAD_DTTM() {
        return readDttm;
    }

    public String getRECEIVE_USER_ID() {
        return receiveUserId;
    }

    public String getSEND_CONTENTS() {
        return sendContents;
    }

    public String getSEND_DTTM() {
        return sendDttm;
    }

    public String getSEND_USER_ID() {
        return sendUserId;
    }

    public String getUSER_SRNO() {
        return userSrno;
    }

    public void setAPP_SRNO(String appSrno) {
        this.appSrno = appSrno;
    }

    public void setCONTENTS(String contents) {
        this.contents = contents;
    }

    public void setDELETE_DTTM(String deleteDttm) {
        this.deleteDttm = deleteDttm;
    }

    public void setIS_SENDER(String isSender) {
        this.isSender = isSender;
    }

    public void setMSG_SRNO(String msgSrno) {
        this.msgSrno = msgSrno;
    }

    public void setPIC_PATH(String picPath) {
        this.picPath = picPath;
    }

    public void setREAD_DTTM(String readDttm) {
        this.readDttm = readDttm;
    }

    public void setRECEIVE_USER_ID(String receiveUserId) {
        this.receiveUserId = receiveUserId;
    }

    public void setSEND_CONTENTS(String sendContents) {
        this.sendContents = sendContents;
    }

    public void setSEND_DTTM(String sendDttm) {
        this.sendDttm = sendDttm;
    }

    public void setSEND_USER_ID(String sendUserId) {
        this.sendUserId = sendUserId;
    }

    public void setUSER_SRNO(String userSrno) {
        this.userSrno = userSrno;
    }
}
