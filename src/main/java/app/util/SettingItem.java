package app.util;

/** One settings row: icon (0 = separator), title, value on the right and a second line. */
public class SettingItem {
    public int icon;
    public String title;
    public String value;
    public String summary = "";

    public SettingItem(int icon, String title, String value) {
        this.icon = icon;
        this.title = title;
        this.value = value;
    }
}
