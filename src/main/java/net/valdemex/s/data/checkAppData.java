package net.valdemex.s.data;

/**
 * The answer of the app check (checkAppV4): result "complete" when checked; action "Y" means the
 * app must show message and close.
 */
public class checkAppData {
    String result;
    String action;
    String message;

    public String getResult() {
        return result;
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }
}
