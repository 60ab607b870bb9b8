/*
 * Checks ResultActivity, which shows one history item passed in the EXTRA_DATA extra: the actions
 * in its list, joining Wi-Fi, the ad area, saving the note, deleting and the medication record
 * view. Items are made by scanning text as a QR code through ScanUtils, so they are typed and
 * stored just as a live scan would be. tap opens a fresh activity on every call, clicks one row of
 * the action list and returns the intent that row started, or null if it started none; row 2 is
 * the action for the item's type and row 3 adds the item to the address book. The result returned
 * on finish carries EXTRA_OPERATION and EXTRA_DATA_UPDATED.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.history.ScanUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.CodeStore;
import data.HistoryItem;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Stores the scanned text as a history item, typed the way a live QR scan would be.
     */
    private HistoryItem stored(String text) {
        return ScanUtils.createScanHistoryItem(ctx, false, new Result(text, null, null, BarcodeFormat.QR_CODE), text, BarcodeFormat.QR_CODE, true);
    }

    /**
     * setup runs the activity through to resumed, and the idle lets queued main-thread work finish
     * before its views are read.
     */
    private ActivityController<ResultActivity> open(HistoryItem item) {
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class,
                new Intent(ctx, ResultActivity.class).putExtra("EXTRA_DATA", item)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The clicked view is null, so the list's click handling has to work from the position alone.
     */
    private Intent tap(HistoryItem item, int position) {
        ResultActivity activity = open(item).get();
        ListView actions = activity.findViewById(R.id.listView);
        actions.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void typeActionSendsTheIntentOfItsType() {
        Intent url = tap(stored("https://example.com/a"), 2);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/a", url.getDataString());

        // MATMSG mail becomes ACTION_SEND with a mailto: selector, which limits the choice to mail
        // apps, with the subject and recipients as extras and the address also in the data.
        Intent mail = tap(stored("MATMSG:TO:a@example.com;SUB:Hi;BODY:Yo;;"), 2);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[]{"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getDataString().startsWith("mailto:a@example.com"));

        // SMSTO text becomes ACTION_SENDTO with the number in the sms: data and the message in the
        // sms_body extra.
        Intent sms = tap(stored("SMSTO:12345:hello"), 2);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getDataString().startsWith("sms:12345"));
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // A VEVENT opens the calendar insert screen with its summary as the title; a VCARD below
        // opens the contact insert screen with its name.
        Intent event = tap(stored("BEGIN:VEVENT\nSUMMARY:Meet\nDTSTART:20261215T100000Z\nDTEND:20261215T110000Z\nEND:VEVENT"), 2);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Meet", event.getStringExtra(CalendarContract.Events.TITLE));

        Intent contact = tap(stored("BEGIN:VCARD\nFN:Taro\nTEL:0312\nEND:VCARD"), 2);
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Taro", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        Intent tel = tap(stored("tel:0312345678"), 2);
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        assertEquals("tel:0312345678", tel.getDataString());

        Intent geo = tap(stored("geo:35.5,139.5"), 2);
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:35.5,139.5", geo.getDataString());

        // Text of no other type falls back to a web search for the whole string.
        Intent search = tap(stored("plain words"), 2);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("plain words", search.getStringExtra(SearchManager.QUERY));

        // Wi-Fi asks first: nothing is started, a dialog names the network
        assertNull(tap(stored("WIFI:T:WPA;S:home;P:secret;;"), 2));
        // The dialog message includes the SSID, home.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("home"));
    }

    @Test
    public void wifiActionSavesTheNetworkQuotedOnceAndJoinsIt() {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // An unrelated saved network, already quoted, checks that joining leaves other entries
        // alone.
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"office\"";
        wifi.addNetwork(other);
        HistoryItem item = stored("WIFI:T:WPA;S:home;P:secret;;");
        // Joining twice must not save the network twice: 2 entries means office plus a single
        // home.
        for (int i = 0; i < 2; i++) {
            tap(item, 2);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(2, saved.size());
        // The test does not rely on the order getConfiguredNetworks returns.
        WifiConfiguration home = saved.get(0).SSID.equals("\"home\"") ? saved.get(0) : saved.get(1);
        // The SSID is stored in quotes exactly once, with none added on the second join.
        assertEquals("\"home\"", home.SSID);
        // The network enabled last is the saved home entry, matched by its id.
        assertEquals(home.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void aConfigurationChangeLeavesOneAd() {
        // The ad area must hold exactly one child after focus is gained both before and after a
        // configuration change.
        ResultActivity activity = open(stored("x")).get();
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        activity.onWindowFocusChanged(true);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.linearLayout_ads_area)).getChildCount());
    }

    @Test
    public void addressBookActionTakesPhoneOrAddress() {
        // For a tel: item the contact gets the number without its scheme.
        Intent tel = tap(stored("tel:0312345678"), 3);
        assertEquals(Intent.ACTION_INSERT, tel.getAction());
        assertEquals("0312345678", tel.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // For a mailto: item the email is set, and PHONE is an empty string rather than missing.
        Intent mail = tap(stored("mailto:a@example.com"), 3);
        assertEquals("a@example.com", mail.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("", mail.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void changedNoteIsStoredAndUnchangedIsNot() {
        HistoryItem item = stored("https://example.com/");
        ResultActivity activity = open(item).get();
        // Finishing without any edit returns an intent saying nothing was updated.
        activity.finish();
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("EXTRA_DATA_UPDATED", true));

        ResultActivity edited = open(item).get();
        ((EditText) edited.findViewById(R.id.et_note)).setText("my memo");
        edited.finish();
        Intent result = shadowOf(edited).getResultIntent();
        assertEquals("UPDATE", result.getStringExtra("EXTRA_OPERATION"));
        assertTrue(result.getBooleanExtra("EXTRA_DATA_UPDATED", false));
        // get(0) is the one stored item, since stored was called only once in this test.
        assertEquals("my memo", new CodeStore(ctx).getAll().get(0).note);
    }

    @Test
    public void deleteRemovesTheStoredItem() {
        HistoryItem item = stored("https://example.com/");
        ResultActivity activity = open(item).get();
        // Delete asks first; after the positive button the activity finishes with RESULT_OK and a
        // DELETE operation, and the item is gone from the store.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("DELETE", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_OPERATION"));
        assertTrue(new CodeStore(ctx).getAll().isEmpty());
    }

    @Test
    public void medicationRecordReadsAsLines() {
        // a record with no number shows the raw text
        String odd = "JAHISTC07,1\r\nNOTE,abc\r\n";
        // The view text must equal the scanned string exactly, CRLFs included.
        assertEquals(odd, ((TextView) open(stored(odd)).get().findViewById(R.id.tv_code_info_text)).getText().toString());

        // A readable record shows its field values as lines without the header, and the action bar
        // title becomes the okusuri label.
        HistoryItem item = stored("JAHISTC07,1\r\n1,YAMADA TARO,1,19800101\r\n5,20261215\r\n201,1,ASPIRIN,1,TAB\r\n");
        ResultActivity activity = open(item).get();
        String text = ((TextView) activity.findViewById(R.id.tv_code_info_text)).getText().toString();
        assertTrue(text, text.contains("YAMADA TARO") && text.contains("20261215") && text.contains("ASPIRIN"));
        assertFalse(text.contains("JAHISTC"));
        assertEquals(ctx.getString(R.string.okusuri), activity.getSupportActionBar().getTitle().toString());
    }
}
