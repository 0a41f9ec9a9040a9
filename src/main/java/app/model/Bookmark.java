package app.model;

/**
 * One bookmark of the web screen: its number (1..20, the key suffix in preferences) and
 * strValue[0] = title, strValue[1] = url.
 */
public class Bookmark {
    public int no;
    public String[] strValue = new String[2];
}
