/*
 * Carries one received notice for the receive list, which shows title and desc and loads path as a
 * rounded image; msgSq, date and goUrl are not read by the receive adapter and are reached only
 * through their getters and setters.
 */
package net.valdemex.app.notice;

public class NoticeMessage2 {

    String title;
    String desc;
    String msgSq;
    String date;
    String path;
    String goUrl;

    /**
     * Leaves every field null until the setters fill them.
     */
    public NoticeMessage2() {}

    /**
     * Sets only the three displayed fields; msgSq, date and goUrl stay null.
     */
    public NoticeMessage2(String title,String desc,String path) {
        this.title = title;
        this.desc = desc;
        this.path = path;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getGoUrl() {
        return goUrl;
    }

    public String getMsgSq() {
        return msgSq;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setDate(String setDate) {
        this.date = setDate;
    }

    public void setDesc(String setDesc) {
        this.desc = setDesc;
    }

    public void setGoUrl(String setGoUrl) {
        this.goUrl = setGoUrl;
    }

    public void setMsgSq(String setMsgSq) {
        this.msgSq = setMsgSq;
    }

    public void setPath(String setPath) {
        this.path = setPath;
    }

    public void setTitle(String setTitle) {
        this.title = setTitle;
    }
}
