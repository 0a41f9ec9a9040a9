/*
 * Holds one row of the notification settings list: viewType picks the row layout, notiType is the
 * value a checked row adds to the saved notification-type sum, and checked is the toggle state the
 * adapter flips and reads.
 */
package net.valdemex.app.notice;

public class NoticeItem {
    String title;
    String desc;
    /**
     * Only viewType and notiType lack setters, so after construction they change only through
     * direct field access.
     */
    int viewType;
    int notiType;
    boolean checked;

    public NoticeItem(String setTitle, String setDesc, int setViewType, int setNotiType, boolean setChecked) {
        this.title = setTitle;
        this.desc = setDesc;
        this.viewType = setViewType;
        this.notiType = setNotiType;
        this.checked = setChecked;
    }

    public boolean getChecked() {
        return checked;
    }

    public String getDesc() {
        return desc;
    }

    public int getNotiType() {
        return notiType;
    }

    public String getTitle() {
        return title;
    }

    public int getViewType() {
        return viewType;
    }

    public void setChecked(boolean setChecked) {
        this.checked = setChecked;
    }

    public void setDesc(String setDesc) {
        this.desc = setDesc;
    }

    public void setTitle(String setTitle) {
        this.title = setTitle;
    }
}
