/*
 * Parses one VEVENT text block back into a CalendarEvent. parseEvent checks and strips the opening
 * marker, then cuts the rest into lines. applyProperty passes each line through parseProperties to
 * get its name and value, then calls the matching setter. Names that match no setter, END among
 * them, are ignored.
 */
package calendar;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CalendarEventParser {
	
	private static void applyProperty(CalendarEvent event, String property) {
		// Each call receives a single line, so the map holds at most one entry.
		Map<String, String> mapProp = parseProperties(property);
		if (mapProp.containsKey("SUMMARY")) {
			event.setSummary(mapProp.get("SUMMARY"));
		}
		if (mapProp.containsKey("URL")) {
			event.setUrl(mapProp.get("URL"));
		}
		if (mapProp.containsKey("LOCATION")) {
			event.setLocation(mapProp.get("LOCATION"));
		}
		if (mapProp.containsKey("DESCRIPTION")) {
			event.setDescription(mapProp.get("DESCRIPTION"));
		}
		if (mapProp.containsKey("DTSTART")) {
			event.setDtStart(mapProp.get("DTSTART"));
		}
		if (mapProp.containsKey("DTEND")) {
			event.setDtEnd(mapProp.get("DTEND"));
		}
	}

	public static CalendarEvent parseEvent(String ics) {
		CalendarEvent event = new CalendarEvent();
		// Input without the marker yields null, while a null ics throws NullPointerException.
		if (!ics.startsWith("BEGIN:VEVENT")) {
			return null;
		}
		// 12 is the length of "BEGIN:VEVENT".
		ics = ics.substring(12, ics.length());
		// Both \r and \n act as delimiters and empty tokens are skipped, so CRLF, LF and blank
		// lines all work. A repeated property overwrites the earlier value.
		StringTokenizer st = new StringTokenizer(ics, "\r\n");
		while (st.hasMoreTokens()) {
			String property = st.nextToken();
			applyProperty(event, property);
		}
		return event;
	}
	
	public static Map<String,String> parseProperties(String ics) {
		Map<String,String> eventProperties = new HashMap<String,String>();
		String[] lines = ics.split("\r?\n");
		for (String line : lines) {
			// The name ends at the first colon and drops any parameters, as in DTSTART;TZID=X:...
			String[] fields = line.split(":", 2);
			// Lines without a colon are dropped, and the value keeps any later colons, so
			// "DESCRIPTION:a:b" gives "a:b".
			if (fields.length == 2) {
				eventProperties.put(fields[0].split(";")[0], fields[1]);
			}
		}
		return eventProperties;
	}

}
