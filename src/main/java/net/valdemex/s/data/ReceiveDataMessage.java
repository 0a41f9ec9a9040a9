package net.valdemex.s.data;

/**
 * A result code with one message (push on/off, admin device, notification type, sent push).
 */
public class ReceiveDataMessage {
    String result;
    String message;

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
