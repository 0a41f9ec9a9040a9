package net.valdemex.s.data;

/**
 * One page of 1:1 chat messages (getOne2OneListVer2) or of chats (getOneList).
 */
public class ReceiveOne2OneData {
    String result;
    One2OneData[] arrOne2OneData;

    public String getResult() {
        return result;
    }

    public One2OneData[] getArrOne2OneData() {
        return arrOne2OneData;
    }
}
