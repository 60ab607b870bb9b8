/*
 * Holds one history entry as public fields. It is Serializable, so whole items travel between
 * screens as an intent extra, and CodeStore maps every field except selected to a column.
 */
package data;

import java.io.Serializable;

/**
 * One scanned or created code, as kept in the history and passed between screens.
 */
public class HistoryItem implements Serializable {

    /**
     * The kind of a code. Each kind is one bit of value, so that a filter can hold several kinds;
     * ALL is the empty filter.
     */
    public enum ItemType {
        /**
         * Example filter: URL | WIFI is 1 | 64 = 65, and LIKE is 1 << 11 = 2048.
         */
        ALL(0), URL(1), EMAIL(1 << 1), SMS(1 << 2), CALENDAR(1 << 3), TEL(1 << 4), ADDRESS(1 << 5),
        WIFI(1 << 6), GEO(1 << 7), TEXT(1 << 8), PRODUCT(1 << 9), OKUSURI(1 << 10), LIKE(1 << 11);

        public final int value;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * Reads back the name that toString wrote; an unknown name gives TEXT.
         */
        public static ItemType fromString(String name) {
            for (ItemType type : values()) {
                // Compares with name(), so the match is exact and case-sensitive; a null name
                // matches nothing and gives TEXT.
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    /**
     * -1 until CodeStore.save or getAll sets the row id.
     */
    public long id = -1;
    public long timestamp;
    public String content;
    /** The localized format label (ScanUtils.getFormatLabel). */
    public String format;
    public ItemType type = ItemType.TEXT;
    public String note;
    /** True for a code made on a create screen, false for a scanned one. */
    public boolean created;
    public boolean starred;
    public boolean modified;
    public boolean selected;
}
