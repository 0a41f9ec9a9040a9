package net.valdemex.s.data;

/**
 * The common answer of the push server: a result code, a list of values and an extra value (api).
 * MainWeb also uses it to remember a pending download (result = download id, info = url, file
 * name, mime type).
 */
public class ReceiveData {
    String result;
    String[] info;
    String api;

    public ReceiveData(String api, String result, String[] info) {
        this.api = api;
        this.result = result;
        this.info = info;
    }

    public String getResult() {
        return result;
    }

    public String getApi() {
        return api;
    }

    public String[] getInfo() {
        return info;
    }

    /**
     * The i-th value, or null when the answer has fewer values.
     */
    public String getInfo(int i) {
        if (info == null || i < 0 || i >= info.length) return null;
        return info[i];
    }
}
