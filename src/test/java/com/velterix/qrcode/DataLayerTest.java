/*
 * Checks the data layer without any screens: CodeStore saving, updating, deleting and ordering,
 * how ScanUtils types, labels and stores a scanned Result, and that the vCard, Wi-Fi and calendar
 * builders write text that ZXing or CalendarEventParser read back unchanged. Every test runs on a
 * Robolectric application, which resets the database and preferences between tests, so counts such
 * as the four stored scans depend only on the test that makes them. Scans go through the scan
 * helper and are stored whenever the save-history preference is left at its default.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.preference.PreferenceManager;
import com.velterix.qrcode.barcode.reader.scanner.R;

import a8.WifiStringBuilder;
import app.history.ScanUtils;
import calendar.CalendarEvent;
import calendar.CalendarEventParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import data.CodeStore;
import data.HistoryItem;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import vcard.VCardBuilder;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Application context from Robolectric; CodeStore, the string resources and the preferences
     * are all reached through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Passes the same text inside the Result and as the separate text argument, with no raw bytes
     * or result points, and holds both boolean flags fixed so only text and format vary between
     * cases.
     */
    private HistoryItem scan(String text, BarcodeFormat format) {
        return ScanUtils.createScanHistoryItem(ctx, false, new Result(text, null, null, format), text, format, true);
    }

    @Test
    public void codeStoreSavesUpdatesDeletesAndListsNewestFirst() {
        CodeStore store = new CodeStore(ctx);
        HistoryItem old = new HistoryItem();
        old.timestamp = 1000;
        old.content = "old";
        old.type = HistoryItem.ItemType.URL;
        store.save(old);
        // save writes a positive id back into the object it was given, and that same object is
        // reused for the update below.
        assertTrue(old.id > 0);
        HistoryItem recent = new HistoryItem();
        recent.timestamp = 2000;
        recent.content = "recent";
        // recent keeps the default type; only old's URL type is checked after the round trip.
        store.save(recent);

        old.note = "memo";
        old.starred = true;
        store.update(old);
        // getAll is newest first: recent (2000) comes before old (1000), so index 1 holds the
        // updated old item with its note, star and type.
        List<HistoryItem> all = store.getAll();
        assertEquals("recent", all.get(0).content);
        assertEquals("memo", all.get(1).note);
        assertTrue(all.get(1).starred);
        assertEquals(HistoryItem.ItemType.URL, all.get(1).type);

        // Deleting one of two items leaves exactly one; deleteAll must then leave an empty list
        // rather than null.
        store.delete(recent);
        assertEquals(1, store.getAll().size());
        store.deleteAll();
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void scanTypesAndLabelsUrlWifiAndJahis() {
        // A URL scan gets the URL type, the url string as its note, the localized format name as
        // its format, and created false because it came from a scan.
        HistoryItem url = scan("https://example.com/", BarcodeFormat.QR_CODE);
        assertEquals(HistoryItem.ItemType.URL, url.type);
        assertEquals(ctx.getString(R.string.url), url.note);
        assertEquals(ctx.getString(R.string.format_QR_CODE), url.format);
        assertFalse(url.created);

        HistoryItem wifi = scan("WIFI:T:WPA;S:home;P:secret;;", BarcodeFormat.QR_CODE);
        assertEquals(HistoryItem.ItemType.WIFI, wifi.type);

        // A CRLF-separated medication record is typed OKUSURI, and getResultText turns it into
        // readable lines that keep the field values but drop the header line.
        HistoryItem jahis = scan("JAHISTC07,1\r\n1,YAMADA TARO,1,19800101\r\n201,1,ASPIRIN,1,TAB\r\n", BarcodeFormat.QR_CODE);
        assertEquals(HistoryItem.ItemType.OKUSURI, jahis.type);
        assertEquals(ctx.getString(R.string.okusuri), jahis.note);
        String lines = ScanUtils.getResultText(ctx, jahis);
        assertTrue(lines, lines.contains("YAMADA TARO") && lines.contains("ASPIRIN"));
        assertFalse(lines.contains("JAHISTC"));

        // A linear code's text is labelled by its format
        assertEquals(ctx.getString(R.string.format_CODE_128), scan("ABC-123", BarcodeFormat.CODE_128).note);
        // All four scans above were stored because this test never changed the save-history
        // preference.
        assertEquals(4, new CodeStore(ctx).getAll().size());
    }

    @Test
    public void scanIsStoredOnlyWithSaveHistoryOn() {
        // commit rather than apply, so the preference is written before the scan reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("key_checkbox_save_history", false).commit();
        HistoryItem item = scan("hello", BarcodeFormat.QR_CODE);
        // An item that is not saved keeps id -1, and nothing reaches the store.
        assertEquals(-1, item.id);
        assertTrue(new CodeStore(ctx).getAll().isEmpty());
    }

    @Test
    public void vcardAndWifiTextReadBackThroughZxing() {
        // The address contains a semicolon, which separates vCard address parts, so the builder
        // must escape it for ZXing to return the address whole.
        VCardBuilder vcard = new VCardBuilder();
        vcard.setName("Taro Yamada");
        vcard.setEmail("taro@example.com");
        vcard.setTel("+81-3-1234");
        vcard.setUrl("https://example.com");
        vcard.setAddress("1-2 Chiyoda; Tokyo");
        vcard.setCompany("Velterix");
        vcard.setMemo("met at the fair");
        AddressBookParsedResult contact = (AddressBookParsedResult) ResultParser.parseResult(
                new Result(vcard.build(), null, null, BarcodeFormat.QR_CODE));
        assertEquals("Taro Yamada", contact.getNames()[0]);
        assertEquals("taro@example.com", contact.getEmails()[0]);
        assertEquals("+81-3-1234", contact.getPhoneNumbers()[0]);
        assertEquals("https://example.com", contact.getURLs()[0]);
        assertEquals("1-2 Chiyoda; Tokyo", contact.getAddresses()[0]);
        assertEquals("Velterix", contact.getOrg());
        assertEquals("met at the fair", contact.getNote());

        // The colon in the SSID and the semicolon in the password are separators in the WIFI:
        // format, so the builder must escape both for ZXing to return them intact.
        WifiStringBuilder wifi = new WifiStringBuilder();
        wifi.setSsid("cafe:net");
        wifi.setPassword("pa;ss");
        wifi.setType("WEP");
        WifiParsedResult parsed = (WifiParsedResult) ResultParser.parseResult(
                new Result(wifi.build(), null, null, BarcodeFormat.QR_CODE));
        assertEquals("cafe:net", parsed.getSsid());
        assertEquals("pa;ss", parsed.getPassword());
        assertEquals("WEP", parsed.getNetworkEncryption());
    }

    @Test
    public void calendarEventReadsBack() {
        // The summary holds a semicolon and the location a colon, both meaningful in iCalendar
        // lines, so toIcsString and parseEvent must agree on how they are escaped.
        CalendarEvent event = new CalendarEvent();
        event.setSummary("Meeting; budget");
        event.setLocation("Room 1: east wing");
        event.setDescription("Bring slides");
        event.setDtStart("20261215T100000");
        event.setDtEnd("20261215T110000");
        CalendarEvent back = CalendarEventParser.parseEvent(event.toIcsString());
        assertEquals("Meeting; budget", back.getSummary());
        assertEquals("Room 1: east wing", back.getLocation());
        assertEquals("Bring slides", back.getDescription());
        assertEquals("20261215T100000", back.getDtStart());
        assertEquals("20261215T110000", back.getDtEnd());

        // a property with parameters keeps its value under its name
        back = CalendarEventParser.parseEvent("BEGIN:VEVENT\nDTSTART;TZID=Asia/Tokyo:20261215T100000\nEND:VEVENT");
        // Only the text after the colon that ends the parameter list becomes the start value.
        assertEquals("20261215T100000", back.getDtStart());
    }
}
