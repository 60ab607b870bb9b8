/*
 * Collects contact fields and writes them as vCard 3.0 lines in a fixed order between the BEGIN
 * and END lines, each field line ending in a newline.
 */
package vcard;

/**
 * Builds the vCard text of a contact code. Empty fields are left out.
 */
public class VCardBuilder {
    private String name = "";
    private String email = "";
    private String tel = "";
    private String url = "";
    private String address = "";
    private String company = "";
    private String memo = "";

    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setTel(String tel) { this.tel = tel; }
    public void setUrl(String url) { this.url = url; }
    public void setAddress(String address) { this.address = address; }
    public void setCompany(String company) { this.company = company; }
    public void setMemo(String memo) { this.memo = memo; }

    public String build() {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        // The name fills both N and FN with the same text, so "Taro Yamada" gives N:Taro Yamada
        // and FN:Taro Yamada.
        append(sb, "N", name);
        append(sb, "FN", name);
        append(sb, "ORG", company);
        append(sb, "TEL", tel);
        append(sb, "EMAIL", email);
        append(sb, "URL", url);
        append(sb, "ADR", address);
        append(sb, "NOTE", memo);
        return sb.append("END:VCARD").toString();
    }

    private static void append(StringBuilder sb, String field, String value) {
        if (value == null || value.isEmpty()) return;
        // Backslashes are doubled first, so the backslashes added next are not doubled again.
        // "a;b" becomes a\;b, and a line break becomes \n, which keeps each field on one line.
        String escaped = value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
        sb.append(field).append(':').append(escaped).append('\n');
    }
}
