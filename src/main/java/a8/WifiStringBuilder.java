/*
 * Joins the Wi-Fi type, network name and password into one WIFI: string. The name and password are
 * escaped but the type is not, and an empty password still writes an empty "P:" field.
 */
package a8;

/**
 * Builds the WIFI: text of a Wi-Fi code. The type is one of list_values_wifi (WPA/WPA2, WEP,
 * nopass).
 */
public class WifiStringBuilder {
    private String ssid = "";
    private String password = "";
    private String type = "nopass";

    public void setSsid(String ssid) { this.ssid = ssid; }
    public void setPassword(String password) { this.password = password; }
    public void setType(String type) { this.type = type; }

    public String build() {
        return "WIFI:T:" + type + ";S:" + escape(ssid) + ";P:" + escape(password) + ";;";
    }

    /**
     * Puts a backslash before each backslash, semicolon, comma, colon and double quote, so "pa;ss"
     * becomes pa\;ss and the field separators stay unambiguous.
     */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == ';' || c == ',' || c == ':' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
