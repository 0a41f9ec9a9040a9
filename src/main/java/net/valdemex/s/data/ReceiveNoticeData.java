package net.valdemex.s.data;

/**
 * One page of the notices sent to this device (getNoticeList).
 */
public class ReceiveNoticeData {
    String result;
    NoticeData[] arrNoticeData;

    public String getResult() {
        return result;
    }

    public NoticeData[] getArrNoticeData() {
        return arrNoticeData;
    }
}
