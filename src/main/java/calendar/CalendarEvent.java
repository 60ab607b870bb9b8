/*
 * Holds six optional text properties of one calendar event and turns them into a VEVENT text
 * block. Callers fill the fields through the setters, then call toIcsString, which writes the
 * properties in a fixed order: SUMMARY, LOCATION, DESCRIPTION, URL, DTSTART, DTEND.
 */
package calendar;

import android.text.TextUtils;

public class CalendarEvent {

	/**
	 * Values are appended exactly as stored, with no escaping or line folding, so a value that
	 * contains a newline splits its property across lines.
	 */
	private String summary;
	private String url;
	private String location;
	private String description;
	private String dtStart;
	private String dtEnd;

	/**
	 * Builds one VEVENT block using \n line breaks and no trailing newline. Each optional property
	 * writes its own leading newline.
	 */
	public String toIcsString() {
		StringBuilder sbEvent = new StringBuilder();
		sbEvent.append("BEGIN:VEVENT");
		// TextUtils.isEmpty skips both null and "" for the four text properties, but the two date
		// checks below skip only null, so an empty dtStart still writes "DTSTART:".
		if (!TextUtils.isEmpty(summary)) {
			sbEvent.append("\n");
			sbEvent.append("SUMMARY");
			sbEvent.append(":");
			sbEvent.append(summary);
		}
		if (!TextUtils.isEmpty(location)) {
			sbEvent.append("\n");
			sbEvent.append("LOCATION");
			sbEvent.append(":");
			sbEvent.append(location);
		}
		if (!TextUtils.isEmpty(description)) {
			sbEvent.append("\n");
			sbEvent.append("DESCRIPTION");
			sbEvent.append(":");
			sbEvent.append(description);
		}
		if (!TextUtils.isEmpty(url)) {
			sbEvent.append("\n");
			sbEvent.append("URL");
			sbEvent.append(":");
			sbEvent.append(url);
		}
		if (dtStart != null) {
			sbEvent.append("\n");
			sbEvent.append("DTSTART");
			sbEvent.append(":");
			sbEvent.append(dtStart);
		}
		if (dtEnd != null) {
			sbEvent.append("\n");
			sbEvent.append("DTEND");
			sbEvent.append(":");
			sbEvent.append(dtEnd);
		}
		// With only summary "Demo" set, the result is "BEGIN:VEVENT\nSUMMARY:Demo\nEND:VEVENT".
		sbEvent.append("\n");
		sbEvent.append("END:VEVENT");
		return sbEvent.toString();
	}

	public String getDtEnd() {
		return dtEnd;
	}

	public String getDtStart() {
		return dtStart;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return location;
	}

	public String getSummary() {
		return summary;
	}

	public void setDtEnd(String dtEnd) {
		this.dtEnd = dtEnd;
	}

	public void setDtStart(String dtStart) {
		this.dtStart = dtStart;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
