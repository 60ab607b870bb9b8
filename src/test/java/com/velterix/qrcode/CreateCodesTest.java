/*
 * Runs the create screens under Robolectric, from input to image. Each case fills a screen's
 * fields, taps create, takes the HistoryItem from the intent that starts the image screen and
 * checks its text. It then renders the code through ImagePagerAdapter and decodes it back to the
 * same text. Further tests cover shared vCard and text files, the ad area after a configuration
 * change, field errors on bad input, the save prompt in new and edit mode, and the image file
 * written by the save menu. The helpers build each activity through setup and drain the main
 * looper, so posted work has run before anything is checked.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import adapter.ImagePagerAdapter;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import app.history.ScanUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.CodeStore;
import data.HistoryItem;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateCodesTest {
    /**
     * The Robolectric application, used here for intents, resources, the package manager and the
     * store.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so posted work such as adapter setup and started
     * activities are in place before assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * setup takes the activity through create, start and resume; when no intent is given, a plain
     * one naming the class is used.
     */
    private <T extends Activity> T screen(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent == null ? new Intent(ctx, cls) : intent).setup().get();
        idle();
        return activity;
    }

    /** Fills a create screen, taps create and returns the item that the image screen gets. */
    private <T extends Activity> HistoryItem create(Class<T> cls, Consumer<T> fill) {
        T activity = screen(cls, null);
        fill.accept(activity);
        activity.findViewById(R.id.btn_create_code).performClick();
        idle();
        // The image screen is recorded rather than launched, so its intent is read back from the
        // shadow and the item is taken from its EXTRA_DATA extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
        return (HistoryItem) next.getSerializableExtra("EXTRA_DATA");
    }

    /** The text that the image screen's code image decodes to. */
    private String decodedImage(HistoryItem item) {
        ImageViewActivity view = screen(ImageViewActivity.class, new Intent(ctx, ImageViewActivity.class).putExtra("EXTRA_DATA", item));
        ViewPager2 pager = view.findViewById(R.id.viewpager2);
        // Asks the adapter for page 0's image directly instead of reading a bound page view, so
        // the check does not depend on pager layout.
        Bitmap image = ((ImagePagerAdapter) pager.getAdapter()).getBitmap(0);
        return ScanUtils.decodeBitmap(image).getText();
    }

    /**
     * Checks the text on the item, the created flag, and that the rendered code decodes to that
     * same text.
     */
    private void assertCreates(HistoryItem item, String expected) {
        assertEquals(expected, item.content);
        assertTrue(item.created);
        assertEquals(expected, decodedImage(item));
    }

    @Test
    public void eachKindWritesItsTextAndTheImageDecodesBack() throws Exception {
        // Index 5 of the format spinner is expected to give the CODE_128 label, as the assertion
        // below checks.
        HistoryItem text = create(CreateTextCodeActivity.class, a -> {
            ((Spinner) a.findViewById(R.id.spinner_code_format)).setSelection(5);
            type(a, R.id.et_text_contents, "ABC-123");
        });
        assertEquals(ctx.getString(R.string.format_CODE_128), text.format);
        assertCreates(text, "ABC-123");
        // A second entry of the format spinner must also round-trip through the image.
        assertCreates(create(CreateTextCodeActivity.class, a -> {
            ((Spinner) a.findViewById(R.id.spinner_code_format)).setSelection(1);
            type(a, R.id.et_text_contents, "Aztec text");
        }), "Aztec text");

        assertCreates(create(CreateUrlCodeActivity.class, a -> type(a, R.id.et_url, "https://example.com/x")), "https://example.com/x");
        assertCreates(create(CreateEmailCodeActivity.class, a -> {
            type(a, R.id.et_email_to, "a@example.com");
            type(a, R.id.et_email_subject, "Hi");
            type(a, R.id.et_email_contents, "Hello");
        }), "MATMSG:TO:a@example.com;SUB:Hi;BODY:Hello;");
        HistoryItem mail = create(CreateEmailCodeActivity.class, a -> {
            type(a, R.id.et_email_to, "a@example.com");
            // Subject and body hold semicolons and colons, the MATMSG separators; parsing the
            // content back with ZXing must return them unchanged, so the screen has to escape
            // them.
            type(a, R.id.et_email_subject, "Re: plan; v2");
            type(a, R.id.et_email_contents, "Time: 10; room 2");
        });
        EmailAddressParsedResult mailBack = (EmailAddressParsedResult) ResultParser.parseResult(new Result(mail.content, null, null, BarcodeFormat.QR_CODE));
        assertEquals("Re: plan; v2", mailBack.getSubject());
        assertEquals("Time: 10; room 2", mailBack.getBody());
        assertCreates(create(CreateSmsCodeActivity.class, a -> {
            type(a, R.id.et_sms_to, "12345");
            type(a, R.id.et_sms_contents, "hi");
        }), "SMSTO:12345:hi");
        HistoryItem tel = create(CreateTelCodeActivity.class, a -> type(a, R.id.et_tel, "0312345678"));
        // Only the tel: prefix and the digits are fixed, so separators the screen adds between
        // digits still pass; the message shows the content on failure.
        assertTrue(tel.content, tel.content.startsWith("tel:") && tel.content.replaceAll("[^0-9]", "").equals("0312345678"));
        assertCreates(tel, tel.content);
        assertCreates(create(CreateWiFiCodeActivity.class, a -> {
            type(a, R.id.et_ssid, "home");
            // The semicolon in the password comes out escaped as pa\;ss, as WifiStringBuilder does
            // it; spinner index 1 is expected to yield WEP.
            type(a, R.id.et_password, "pa;ss");
            ((Spinner) a.findViewById(R.id.spinner_wifi_type)).setSelection(1);
        }), "WIFI:T:WEP;S:home;P:pa\\;ss;;");
        assertCreates(create(CreateWiFiCodeActivity.class, a -> {
            // No password is typed and index 2 gives nopass, so the password field stays empty.
            type(a, R.id.et_ssid, "cafe");
            ((Spinner) a.findViewById(R.id.spinner_wifi_type)).setSelection(2);
        }), "WIFI:T:nopass;S:cafe;P:;;");

        HistoryItem contact = create(CreateAddressCodeActivity.class, a -> {
            type(a, R.id.et_fullname, "Taro Yamada");
            type(a, R.id.et_tel, "0312");
        });
        // The other vCard lines are not fixed here, so only the full-name and phone lines are
        // looked for.
        assertEquals(HistoryItem.ItemType.ADDRESS, contact.type);
        assertTrue(contact.content.contains("FN:Taro Yamada") && contact.content.contains("TEL:0312"));
        assertCreates(contact, contact.content);

        HistoryItem event = create(CreateEventCodeActivity.class, a -> {
            type(a, R.id.et_title, "Meet");
            type(a, R.id.et_start_time, "20261215T100000");
            type(a, R.id.et_end_time, "20261215T110000");
            type(a, R.id.et_memo, "Bring slides");
        });
        assertEquals(HistoryItem.ItemType.CALENDAR, event.type);
        // The event content is parsed back with CalendarEventParser to check that the title and
        // memo land in the summary and description.
        assertEquals("Meet", calendar.CalendarEventParser.parseEvent(event.content).getSummary());
        assertEquals("Bring slides", calendar.CalendarEventParser.parseEvent(event.content).getDescription());
        assertCreates(event, event.content);

        // Google Play services, the map's host, is absent here: the map never becomes ready, so the
        // test hands onMapReady a stand-in map (proxies for the host's delegates) and taps it.
        Object[] tapListener = new Object[1];
        // Camera updates come from a proxy whose methods hand back their first argument wrapped,
        // so camera moves made by the screen succeed.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, args) -> ObjectWrapper.wrap(args == null ? null : args[0])));
        // The map proxy records the click listener the screen installs and answers addMarker with
        // a marker that reads back the position it was given. Every other call returns null or a
        // zero value.
        GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, (m, args) -> {
            if (m.getName().equals("setOnMapClickListener")) tapListener[0] = args[0];
            if (m.getName().equals("addMarker")) {
                LatLng position = ((MarkerOptions) args[0]).getPosition();
                return proxy(zzt.class, (m2, a2) -> m2.getName().equals("getPosition") ? position : null);
            }
            return null;
        }));
        CreateMapCodeActivity mapScreen = screen(CreateMapCodeActivity.class, null);
        // Tapping at 35.5, 139.25 places the point, and create then writes it as geo:35.5,139.25.
        mapScreen.onMapReady(map);
        ((zzaj) tapListener[0]).onMapClick(new LatLng(35.5, 139.25));
        mapScreen.findViewById(R.id.btn_create_code).performClick();
        HistoryItem geo = (HistoryItem) shadowOf(mapScreen).getNextStartedActivity().getSerializableExtra("EXTRA_DATA");
        assertEquals(HistoryItem.ItemType.GEO, geo.type);
        assertCreates(geo, "geo:35.5,139.25");

        // A stored code with parameters after the point restores it; a non-numeric one opens too
        geo.content = "geo:35.5,139.25?q=Tokyo";
        // Opening the stored item in edit mode and tapping create yields latitude and longitude
        // only; the query part after the point is dropped.
        Intent restored = shadowOf(editMap(map, geo)).getNextStartedActivity();
        assertEquals("geo:35.5,139.25", ((HistoryItem) restored.getSerializableExtra("EXTRA_DATA")).content);
        geo.content = "geo:north,east";
        // With a non-numeric point, no image screen is started at all.
        assertNull(shadowOf(editMap(map, geo)).getNextStartedActivity());

        // The app screen lists the installed apps; a tap makes their store link
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.name = "Notes";
        // The shadow package manager adds the package, so the app screen lists it among any
        // others.
        shadowOf(ctx.getPackageManager()).installPackage(app);
        CreateAppCodeActivity apps = screen(CreateAppCodeActivity.class, null);
        ListView list = apps.findViewById(R.id.listView);
        // The list is filled later, so this waits up to 100 rounds of 50 ms, 5 s in all, draining
        // the looper each round so the posted adapter gets set.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        int position = 0;
        // Rows come in no known order, so the test walks them until it reaches the installed
        // package.
        while (!((AppListTask.AppInfo) list.getAdapter().getItem(position)).packageName.equals(app.packageName)) {
            position++;
        }
        // The tap alone turns the package name into a store link and starts the image screen.
        list.performItemClick(null, position, 0);
        HistoryItem appItem = (HistoryItem) shadowOf(apps).getNextStartedActivity().getSerializableExtra("EXTRA_DATA");
        assertCreates(appItem, "https://play.google.com/store/apps/details?id=com.example.notes");
    }

    @Test
    public void sharedVcardAndTextFileFillTheField() throws Exception {
        Uri card = Uri.parse("content://share/card.vcf");
        // The content resolver serves these UTF-8 bytes for the URI, so the accented name must
        // survive decoding into the field.
        shadowOf(ctx.getContentResolver()).registerInputStream(card, new ByteArrayInputStream("FN:José".getBytes(StandardCharsets.UTF_8)));
        CreateTextCodeActivity vcard = screen(CreateTextCodeActivity.class, new Intent(ctx, CreateTextCodeActivity.class)
                .setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, card));
        assertEquals("FN:José", ((EditText) vcard.findViewById(R.id.et_text_contents)).getText().toString());

        File notes = new File(ctx.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        // Storage permissions are granted so the screen can read a file: URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreateTextCodeActivity text = screen(CreateTextCodeActivity.class, new Intent(ctx, CreateTextCodeActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes)));
        // The field drops the trailing newline: "one\ntwo\n" shows as two lines joined by one line
        // break.
        assertEquals("one\ntwo", ((EditText) text.findViewById(R.id.et_text_contents)).getText().toString());
    }

    @Test
    public void aConfigurationChangeLeavesOneAd() {
        for (Class<? extends Activity> cls : Arrays.asList(CreateUrlCodeActivity.class, CreateWiFiCodeActivity.class,
                CreateEmailCodeActivity.class, CreateSmsCodeActivity.class, CreateEventCodeActivity.class,
                CreateMapCodeActivity.class, CreateTextCodeActivity.class, CreateTelCodeActivity.class)) {
            Activity activity = screen(cls, null);
            // Focus, a configuration change, then focus again; the ad area must still hold exactly
            // one child, so the second round may not leave two ads in it. The class name labels
            // any failure.
            activity.onWindowFocusChanged(true);
            activity.onConfigurationChanged(activity.getResources().getConfiguration());
            activity.onWindowFocusChanged(true);
            assertEquals(cls.getSimpleName(), 1, ((ViewGroup) activity.findViewById(R.id.linearLayout_ads_area)).getChildCount());
        }
    }

    /** Opens the map screen on a stored item in edit mode, readies the map and taps create. */
    private CreateMapCodeActivity editMap(GoogleMap map, HistoryItem item) {
        // The screen's onMapReady is called by hand with the given map before create is tapped.
        CreateMapCodeActivity edit = screen(CreateMapCodeActivity.class, new Intent(ctx, CreateMapCodeActivity.class)
                .putExtra("EXTRA_DATA", item).putExtra("EXTRA_EDIT_MODE", true));
        edit.onMapReady(map);
        edit.findViewById(R.id.btn_create_code).performClick();
        return edit;
    }

    /**
     * Sends void and object-returning calls to answer. Calls with a boolean result get false, and
     * other primitive results get 0, without answer being called.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<java.lang.reflect.Method, Object[], Object> answer) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE
                        : m.getReturnType() == void.class || !m.getReturnType().isPrimitive() ? answer.apply(m, args) : 0);
    }

    @Test
    public void invalidEntryMarksItsFieldAndOpensNothing() {
        // Each case names a screen, the field to fill and a value that screen must reject, from
        // malformed text to an empty required field.
        Object[][] cases = {
                {CreateUrlCodeActivity.class, R.id.et_url, "no url"},
                {CreateTelCodeActivity.class, R.id.et_tel, "12"},
                {CreateSmsCodeActivity.class, R.id.et_sms_to, "+81 12"},
                {CreateEmailCodeActivity.class, R.id.et_email_to, "not-mail"},
                {CreateEventCodeActivity.class, R.id.et_title, ""},
                {CreateAddressCodeActivity.class, R.id.et_fullname, ""},
                {CreateWiFiCodeActivity.class, R.id.et_ssid, ""},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Activity activity = screen((Class<Activity>) c[0], null);
            type(activity, (Integer) c[1], (String) c[2]);
            activity.findViewById(R.id.btn_create_code).performClick();
            idle();
            // The rejected field must carry an error and no activity may have started; the screen
            // class labels a failed case.
            assertNotNull(c[0].toString(), ((TextView) activity.findViewById((Integer) c[1])).getError());
            assertNull(c[0].toString(), shadowOf(activity).getNextStartedActivity());
        }
    }

    private void leaveAndSave(Activity activity) {
        // Back opens the save prompt; its positive button saves, and the screen must then finish.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savePromptStoresNewItemAndUpdatesInEditMode() {
        CreateUrlCodeActivity created = screen(CreateUrlCodeActivity.class, null);
        type(created, R.id.et_url, "https://example.com/one");
        created.findViewById(R.id.btn_create_code).performClick();
        leaveAndSave(created);
        CodeStore store = new CodeStore(ctx);
        // getAll is newest first, so index 0 is the item just saved.
        HistoryItem stored = store.getAll().get(0);
        assertEquals("https://example.com/one", stored.content);

        CreateUrlCodeActivity edit = screen(CreateUrlCodeActivity.class, new Intent(ctx, CreateUrlCodeActivity.class)
                .putExtra("EXTRA_DATA", stored).putExtra("EXTRA_EDIT_MODE", true));
        EditText url = edit.findViewById(R.id.et_url);
        assertEquals("https://example.com/one", url.getText().toString());
        url.setText("https://example.com/two");
        edit.findViewById(R.id.btn_create_code).performClick();
        leaveAndSave(edit);
        // Still one row after the edit, so saving in edit mode updated the stored row by its id
        // instead of inserting a new one, and marked it modified.
        assertEquals(1, store.getAll().size());
        assertEquals("https://example.com/two", store.getAll().get(0).content);
        assertTrue(store.getAll().get(0).modified);
    }

    @Test
    public void savedImageFileDecodesToTheText() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HistoryItem item = create(CreateUrlCodeActivity.class, a -> type(a, R.id.et_url, "https://example.com/saved"));
        ImageViewActivity view = screen(ImageViewActivity.class, new Intent(ctx, ImageViewActivity.class).putExtra("EXTRA_DATA", item));
        // The save menu item writes the code image as a file; the test expects exactly one file in
        // the app's own Pictures folder and decodes it back to the URL.
        shadowOf(view).clickMenuItem(R.id.action_save_image);
        idle();
        File[] saved = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertEquals("https://example.com/saved", ScanUtils.decodeBitmap(image).getText());
    }
}
