package net.valdemex.s.data;

/**
 * One notice row of ReceiveNoticeData and ReceiveNotiTypeData. msgImage is a full URL or a path on
 * the server; msgSq is the key to delete the row with.
 */
public class NoticeData {
    String title;
    String newDate;
    String msgImage;
    String contents;
    String msgPath;
    String msgSq;

    public String getTitle() {
        return title;
    }

    public String getNewDate() {
        return newDate;
    }

    public String getMsgImage() {
        return msgImage;
    }

    public String getContents() {
        return contents;
    }

    public String getMsgPath() {
        return msgPath;
    }

    public String getMsgSq() {
        return msgSq;
    }
}
