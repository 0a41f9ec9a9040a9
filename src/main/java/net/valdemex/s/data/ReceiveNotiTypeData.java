package net.valdemex.s.data;

/**
 * One page of the notices of one notification type sent to this device (getNotiTypeList).
 */
public class ReceiveNotiTypeData {
    String result;
    NoticeData[] arrNotiTypeData;

    public String getResult() {
        return result;
    }

    public NoticeData[] getArrNotiTypeData() {
        return arrNotiTypeData;
    }
}
