/*
 * Turns decoded or app-made barcode text into history records and acts on them later.
 * createScanHistoryItem classifies a ZXing Result into a HistoryItem type and note, and saves it
 * through CodeStore when both the caller and the history preference allow. The display, summary
 * and open methods re-parse the stored content with ResultParser and cast the parsed result
 * according to item.type, so those casts hold only while the content still parses to the recorded
 * type. Text whose first CSV field begins with "JAHISTC" is expanded by readJahisText; it and
 * createScanHistoryItem each overwrite and reread one temp.txt file in the cache directory. The
 * other static helpers launch intents, connect Wi-Fi, encode and decode bitmaps, map format labels
 * and resolve URIs to file paths.
 */
package app.history;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velterix.qrcode.barcode.reader.scanner.R;

import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import data.CodeStore;
import data.HistoryItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static methods and no fields; the one state its calls share is the temp.txt file in the
 * cache directory.
 */
public class ScanUtils {

    /**
     * Send email
     */
    public static void sendEmail(Context context, String[] tos, String subject, String body) {
        // A null context makes this helper return without launching anything, so the caller gets
        // no signal that nothing happened.
        if (context == null) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        StringBuilder sb = new StringBuilder();
        // tos must not be null. Each address is followed by a comma, so {"a@x", "b@y"} becomes
        // "mailto:a@x,b@y,"; the addresses also go in as EXTRA_EMAIL.
        for (String s : tos) {
            sb.append(s);
            sb.append(",");
        }

        intent.setData(Uri.parse("mailto:" + sb));
        intent.putExtra(Intent.EXTRA_EMAIL, tos);

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // The selector carries ACTION_SENDTO with a bare mailto: URI, so the chooser offers only
        // apps that handle mailto links, while the outer ACTION_SEND intent still delivers the
        // recipients, subject and text extras.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:"));
        intent.setSelector(selectorIntent);

        // When no app handles the intent the exception is only printed and the call quietly does
        // nothing.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Open the URL in a browser (default)
     */
    public static void openUrl(Context context, String url) {
        // The URL is parsed as given, with no scheme check, so any scheme that has a handler
        // opens; openResult also sends "geo:" URIs through here.
        if (context == null) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Send SMS
     */
    public static void sendSms(Context context, String[] numbers, String body) {
        if (context == null) return;

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        StringBuilder sb = new StringBuilder();
        sb.append("sms:");
        // Each number is followed by a comma, so {"123", "456"} yields "sms:123,456,"; a null
        // array throws NullPointerException before any intent is built.
        for (String s : numbers) {
            sb.append(s);
            sb.append(",");
        }

        intent.setData(Uri.parse(sb.toString()));
        // The body travels in the "sms_body" extra rather than in the URI, so the numbers and the
        // text stay apart.
        intent.putExtra("sms_body", body);

        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * dialURI must already be a full URI such as "tel:0123456", the form TelParsedResult.getTelURI
     * gives; ACTION_DIAL fills the dialer and does not place the call.
     */
    public static void dialNumber(Context context, String dialURI) {
        if (context == null) return;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(dialURI));

        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Connect to WiFi
     */
    public static void connectWifi(Context context, String ssid, String password, String encryption) {
        // Returns early on a null context or SSID; encryption must be non-null, because switching
        // on a null string throws NullPointerException.
        if (context == null) return;
        if (ssid == null) return;

        Context appCtx = context.getApplicationContext();
        WifiManager wifiMgr = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) return;
        if (!wifiMgr.isWifiEnabled()) {
            wifiMgr.setWifiEnabled(true);
        }

        WifiConfiguration wifiConfig = null;
        // Configured SSIDs are stored inside double quotes, so a scanned "HomeNet" is compared
        // with "\"HomeNet\""; the first match wins.
        List<WifiConfiguration> wifiConfigList = wifiMgr.getConfiguredNetworks();
        if (wifiConfigList != null && wifiConfigList.size() > 0) {
            for (WifiConfiguration wc : wifiConfigList) {
                if (wc != null && wc.SSID.equals("\"" + ssid + "\"")) {
                    wifiConfig = wc;
                    break;
                }
            }

            // Disable all networks first
            for (WifiConfiguration wc : wifiConfigList) {
                wifiMgr.disableNetwork(wc.networkId);
            }
        }

        // Every configured network, including the match, was disabled above, and enableNetwork
        // with true disables the others again, so the device aims only at the chosen network.
        if (wifiConfig != null) {
            wifiMgr.enableNetwork(wifiConfig.networkId, true);
        } else {
            wifiConfig = new WifiConfiguration();

            // Any encryption string other than "WEP" or "nopass", for example "WPA", takes the
            // default branch it shares with "WPA/WPA2" and gets a WPA-PSK profile with both RSN
            // and WPA protocols.
            switch (encryption) {
                case "WPA/WPA2":
                default:
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    break;

                // WEP uses key management NONE and allows both the open and the shared
                // authentication algorithms.
                case "WEP":
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    break;

                // An open network uses key management NONE and clears the authentication algorithm
                // set.
                case "nopass":
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.allowedAuthAlgorithms.clear();
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    break;
            }

            // The SSID and key are quoted the same way as the stored SSIDs compared above;
            // preSharedKey is set in every branch, including nopass.
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + password + "\"";

            try {
                // addNetwork returns -1 when the profile is rejected; then nothing is enabled but
                // the configuration is still saved below, whereas an exception returns before
                // saving.
                int netId = wifiMgr.addNetwork(wifiConfig);
                if (netId != -1) {
                    wifiMgr.enableNetwork(netId, true);
                }
            } catch (Exception e) {
                return;
            }
        }

        // Runs both after enabling an existing match and after adding a new profile.
        wifiMgr.saveConfiguration();
    }


    /**
     * Check the storage permission
     */
    public static boolean hasStoragePermissions(Context ctx) {
        // Both the read and the write permission must be granted; one denied makes the result
        // false.
        int permRead = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permWrite = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permWrite == PackageManager.PERMISSION_GRANTED && permRead == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Parse barcode format
     */
    @SuppressWarnings("deprecation")
    public static BarcodeFormat parseBarcodeFormat(Context ctx, String labelFormat) {
        // Compares labelFormat with the same localized format_* strings that getFormatLabel
        // returns, so a label made there maps back to its format. An unknown label, including the
        // QR code label itself, yields QR_CODE, and a null label throws NullPointerException.
        BarcodeFormat fmt = BarcodeFormat.QR_CODE;

        if (labelFormat.equals(ctx.getString(R.string.format_AZTEC))) {
            fmt = BarcodeFormat.AZTEC;
        } else if (labelFormat.equals(ctx.getString(R.string.format_CODABAR))) {
            fmt = BarcodeFormat.CODABAR;
        } else if (labelFormat.equals(ctx.getString(R.string.format_CODE_39))) {
            fmt = BarcodeFormat.CODE_39;
        } else if (labelFormat.equals(ctx.getString(R.string.format_CODE_93))) {
            fmt = BarcodeFormat.CODE_93;
        } else if (labelFormat.equals(ctx.getString(R.string.format_CODE_128))) {
            fmt = BarcodeFormat.CODE_128;
        } else if (labelFormat.equals(ctx.getString(R.string.format_DATA_MATRIX))) {
            fmt = BarcodeFormat.DATA_MATRIX;
        } else if (labelFormat.equals(ctx.getString(R.string.format_EAN_8))) {
            fmt = BarcodeFormat.EAN_8;
        } else if (labelFormat.equals(ctx.getString(R.string.format_EAN_13))) {
            fmt = BarcodeFormat.EAN_13;
        } else if (labelFormat.equals(ctx.getString(R.string.format_ITF))) {
            fmt = BarcodeFormat.ITF;
        } else if (labelFormat.equals(ctx.getString(R.string.format_MAXICODE))) {
            fmt = BarcodeFormat.MAXICODE;
        } else if (labelFormat.equals(ctx.getString(R.string.format_PDF_417))) {
            fmt = BarcodeFormat.PDF_417;
        } else if (labelFormat.equals(ctx.getString(R.string.format_RSS_14))) {
            fmt = BarcodeFormat.RSS_14;
        } else if (labelFormat.equals(ctx.getString(R.string.format_RSS_EXPANDED))) {
            fmt = BarcodeFormat.RSS_EXPANDED;
        } else if (labelFormat.equals(ctx.getString(R.string.format_UPC_A))) {
            fmt = BarcodeFormat.UPC_A;
        } else if (labelFormat.equals(ctx.getString(R.string.format_UPC_E))) {
            fmt = BarcodeFormat.UPC_E;
        } else if (labelFormat.equals(ctx.getString(R.string.format_UPC_EAN_EXTENSION))) {
            fmt = BarcodeFormat.UPC_EAN_EXTENSION;
        }

        return fmt;
    }

    /**
     * Inverse of parseBarcodeFormat: each listed format maps to its format_* string, and QR_CODE
     * or any format not in the chain gets the QR code label. This label, not the enum name, is
     * what HistoryItem.format stores.
     */
    private static String getFormatLabel(Context ctx, BarcodeFormat fmt) {
        String label = ctx.getString(R.string.format_QR_CODE);

        if (fmt == BarcodeFormat.AZTEC) {
            label = ctx.getString(R.string.format_AZTEC);
        } else if (fmt == BarcodeFormat.CODABAR) {
            label = ctx.getString(R.string.format_CODABAR);
        } else if (fmt == BarcodeFormat.CODE_39) {
            label = ctx.getString(R.string.format_CODE_39);
        } else if (fmt == BarcodeFormat.CODE_93) {
            label = ctx.getString(R.string.format_CODE_93);
        } else if (fmt == BarcodeFormat.CODE_128) {
            label = ctx.getString(R.string.format_CODE_128);
        } else if (fmt == BarcodeFormat.DATA_MATRIX) {
            label = ctx.getString(R.string.format_DATA_MATRIX);
        } else if (fmt == BarcodeFormat.EAN_8) {
            label = ctx.getString(R.string.format_EAN_8);
        } else if (fmt == BarcodeFormat.EAN_13) {
            label = ctx.getString(R.string.format_EAN_13);
        } else if (fmt == BarcodeFormat.ITF) {
            label = ctx.getString(R.string.format_ITF);
        } else if (fmt == BarcodeFormat.MAXICODE) {
            label = ctx.getString(R.string.format_MAXICODE);
        } else if (fmt == BarcodeFormat.PDF_417) {
            label = ctx.getString(R.string.format_PDF_417);
        } else if (fmt == BarcodeFormat.RSS_14) {
            label = ctx.getString(R.string.format_RSS_14);
        } else if (fmt == BarcodeFormat.RSS_EXPANDED) {
            label = ctx.getString(R.string.format_RSS_EXPANDED);
        } else if (fmt == BarcodeFormat.UPC_A) {
            label = ctx.getString(R.string.format_UPC_A);
        } else if (fmt == BarcodeFormat.UPC_E) {
            label = ctx.getString(R.string.format_UPC_E);
        } else if (fmt == BarcodeFormat.UPC_EAN_EXTENSION) {
            label = ctx.getString(R.string.format_UPC_EAN_EXTENSION);
        }

        return label;
    }

    /**
     * Format datetime to string
     */
    public static String formatDateTime(Context ctx, Long dateTime) {
        // Shows year, date, weekday and time with ABBREV_ALL, so month and weekday names are
        // abbreviated; dateTime is epoch milliseconds and a null Long fails on unboxing.
        int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        flags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;

        return DateUtils.formatDateTime(ctx, dateTime, flags);
    }

    /**
     * Format full datetime to string
     */
    public static String formatFullDateTime(Context ctx, Long dateTime) {
        // Uses the default locale's short date and medium time style; DateFormat.format(Object)
        // takes the Long as milliseconds since the epoch.
        DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        return sdf.format(dateTime);
    }


    /**
     * Copy to clipboard
     */
    public static void copyToClipboard(Context ctx, String label, String text) {
        // A missing clipboard service leaves the clipboard unchanged; the label becomes the clip
        // description and the text is copied as plain text.
        ClipboardManager clipMgr = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipMgr == null) return;

        ClipData clipData = ClipData.newPlainText(label, text);
        clipMgr.setPrimaryClip(clipData);
    }



    /**
     * Create the QR code record (from a scan result)
     */
    public static HistoryItem createScanHistoryItem(Context ctx, boolean isCreated, Result result, String contents, BarcodeFormat fmt, boolean saveHistory) {
        // ResultParser classifies the decoded text; types without a branch below, such as TEXT or
        // ISBN, reach the final else.
        ParsedResult parsedResult = ResultParser.parseResult(result);
        ParsedResultType type = parsedResult.getType();

        HistoryItem item = new HistoryItem();
        // id starts at -1 and timestamp is the current time in epoch milliseconds.
        item.id = -1;
        item.timestamp = System.currentTimeMillis();
        item.content = contents;
        // The stored format is the localized label from getFormatLabel, not the enum name.
        item.format = getFormatLabel(ctx, fmt);
        item.created = isCreated;

        if (type == ParsedResultType.URI) {
            item.type = HistoryItem.ItemType.URL;
            item.note = ctx.getString(R.string.url);

        } else if (type == ParsedResultType.EMAIL_ADDRESS) {
            item.type = HistoryItem.ItemType.EMAIL;
            item.note = ctx.getString(R.string.email);

        } else if (type == ParsedResultType.WIFI) {
            item.type = HistoryItem.ItemType.WIFI;
            item.note = ctx.getString(R.string.wifi);

        } else if (type == ParsedResultType.ADDRESSBOOK) {
            item.type = HistoryItem.ItemType.ADDRESS;
            item.note = ctx.getString(R.string.address);

        } else if (type == ParsedResultType.CALENDAR) {
            item.type = HistoryItem.ItemType.CALENDAR;
            item.note = ctx.getString(R.string.event);

        } else if (type == ParsedResultType.PRODUCT) {
            item.type = HistoryItem.ItemType.PRODUCT;
            item.note = ctx.getString(R.string.product);

        } else if (type == ParsedResultType.TEL) {
            item.type = HistoryItem.ItemType.TEL;
            item.note = ctx.getString(R.string.tel);

        }  else if (type == ParsedResultType.SMS) {
            item.type = HistoryItem.ItemType.SMS;
            item.note = ctx.getString(R.string.sms);

        } else if (type == ParsedResultType.GEO) {
            item.type = HistoryItem.ItemType.GEO;
            item.note = ctx.getString(R.string.geo);

        } else {
            // Plain text gets a finer note only by format: QR, Data Matrix and Aztec content is
            // probed for a "JAHISTC" header, an EAN-13 starting with 978 or 979 is noted as ISBN,
            // and any other format uses its own label as the note.
            item.type = HistoryItem.ItemType.TEXT;
            if (fmt == BarcodeFormat.QR_CODE || fmt == BarcodeFormat.DATA_MATRIX || fmt == BarcodeFormat.AZTEC) {
                item.note = ctx.getString(R.string.text);

                // Write the content to a temp file to check for a JAHIS medication record
                try {
                    // The content is written to a file so that CsvReader can parse it; println
                    // adds a line break, and readJahisText overwrites the same cache file.
                    FileWriter filew = new FileWriter(ctx.getCacheDir() + "/temp.txt");
                    PrintWriter printwriter = new PrintWriter(new BufferedWriter(filew));
                    printwriter.println(item.content);
                    printwriter.close();

                    try {
                        File file = new File(ctx.getCacheDir(), "/temp.txt");
                        CsvReader reader = new CsvReader();
                        CsvParser parser = reader.parse(file, Charset.forName("UTF-8"));

                        CsvRow row = parser.nextRow();
                        if (row != null && row.getFieldCount() > 0) {
                            String line = row.getField(0);
                            // Only the first field of the first CSV row is checked: content
                            // "JAHISTC07,1" has first field "JAHISTC07", whose first seven
                            // characters equal "JAHISTC", so the item becomes OKUSURI; a shorter
                            // first field keeps the TEXT type.
                            if (line.length() >= 7) {
                                String header = row.getField(0).substring(0, 7);

                                if (header.equals("JAHISTC")) {
                                    item.type = HistoryItem.ItemType.OKUSURI;
                                    item.note = ctx.getString(R.string.okusuri);
                                }
                            }
                        }
                    } catch (IOException e) {
                        // エラーメッセージをログに表示
                        e.printStackTrace();
                    } catch (NoSuchMethodError e) {
                        e.printStackTrace();
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    // Read and write failures are only printed, and the item keeps the TEXT type
                    // with the text note.
                    e.printStackTrace();
                }
            } else if (isIsbn(fmt, item.content)) {
                // isIsbn accepts only EAN_13, so this branch can be reached only by that format.
                item.note = "ISBN";

            } else {
                item.note = getFormatLabel(ctx, fmt);
            }
        }

        item.selected = false;

        // Save the item to history
        if (saveHistory && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("key_checkbox_save_history", true)) {
            CodeStore store = new CodeStore(ctx);
            store.save(item);
        }

        return item;
    }


    /**
     * Create the QR code record (from App)
     */
    public static HistoryItem createAppHistoryItem(Context ctx, boolean isCreated, String contents, BarcodeFormat format, boolean saveHistory) {
        // Builds an item for content the app created itself; the type is always URL and the note
        // is the create_menu_app string whatever the content holds, so openResult treats it as a
        // link.
        HistoryItem item = new HistoryItem();
        item.id = -1;
        item.timestamp = System.currentTimeMillis();
        item.note = ctx.getString(R.string.create_menu_app);
        item.content = contents;
        item.format = getFormatLabel(ctx, format);
        item.created = isCreated;
        item.type = HistoryItem.ItemType.URL;
        item.selected = false;

        // Save the item to history
        if (saveHistory && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("key_checkbox_save_history", true)) {
            CodeStore store = new CodeStore(ctx);
            store.save(item);
        }

        return item;
    }


    /**
     * Decode from a Bitmap object
     * @param bitmap The image data for Bitmap
     * @return The result of the decode, or null
     */
    public static Result decodeBitmap(Bitmap bitmap) {
        // Any failure, a ReaderException or another Exception, is printed and ends in the null
        // returned at the bottom.
        Result result = null;
        MultiFormatReader reader = new MultiFormatReader();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        try {
            // One int per pixel in ARGB form; a 1000 x 1000 bitmap needs 1,000,000 ints, about 4
            // MB.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // RGBLuminanceSource turns the ARGB ints into luminance and HybridBinarizer into black
            // and white bits; with no hints, MultiFormatReader tries every format it supports.
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            try {
                return reader.decode(binaryBitmap);
            } catch (ReaderException e) {
                e.printStackTrace();
            } finally {
                // reset runs after success and after failure, so the reader keeps no state from
                // this image.
                reader.reset();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * Convert BitMatrix to bitmap
     */
    private static Bitmap matrixToBitmap(BitMatrix matrix) {
        // Draws one pixel per matrix cell: set bits become black, clear bits white.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y=0; y < height; y++) {
            // Pixels are row-major, so cell (x, y) lands at y * width + x; in a 512-wide matrix
            // cell (3, 2) is index 2 * 512 + 3 = 1027.
            int offset = y * width;
            for (int x=0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // RGB_565 has no alpha channel, which pure black and white pixels do not need.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }


    /**
     * Get the Wi-Fi SSID of the item's content
     */
    public static String getWifiSsid(Context ctx, HistoryItem item) {
        // The content is parsed as if it came from a QR code; it must parse to a Wi-Fi result,
        // since any other parsed type fails the cast with ClassCastException.
        if (ctx == null) return null;

        Result result = new Result(item.content, null, null, BarcodeFormat.QR_CODE);
        WifiParsedResult config = (WifiParsedResult) ResultParser.parseResult(result);

        return config.getSsid();
    }

    /**
     * Get the string resource id of the content type
     */
    public static int getTypeLabelResId(HistoryItem.ItemType type) {
        // Maps item types to the same string resources that createScanHistoryItem stores as notes;
        // TEXT and any type not listed fall back to R.string.text.
        int resId = R.string.text;
        if (type == HistoryItem.ItemType.URL) {
            resId = R.string.url;
        } else if (type == HistoryItem.ItemType.EMAIL) {
            resId = R.string.email;
        } else if (type == HistoryItem.ItemType.WIFI) {
            resId = R.string.wifi;
        } else if (type == HistoryItem.ItemType.ADDRESS) {
            resId = R.string.address;
        } else if (type == HistoryItem.ItemType.CALENDAR) {
            resId = R.string.event;
        } else if (type == HistoryItem.ItemType.PRODUCT) {
            resId = R.string.product;
        } else if (type == HistoryItem.ItemType.TEL) {
            resId = R.string.tel;
        } else if (type == HistoryItem.ItemType.SMS) {
            resId = R.string.sms;
        } else if (type == HistoryItem.ItemType.GEO) {
            resId = R.string.geo;
        } else if (type == HistoryItem.ItemType.OKUSURI) {
            resId = R.string.okusuri;
        }

        return resId;
    }


    /**
     * Check whether the format is a linear (1D) barcode
     */
    public static boolean isLinearFormat(BarcodeFormat format) {
        // Only these six formats return false; every other value, including RSS_14, the UPC and
        // EAN formats and a null format, returns true.
        if (format == BarcodeFormat.AZTEC) {
            return false;
        } else if (format == BarcodeFormat.DATA_MATRIX) {
            return false;
        } else if (format == BarcodeFormat.QR_CODE) {
            return false;
        } else if (format == BarcodeFormat.PDF_417) {
            return false;
        } else if (format == BarcodeFormat.MAXICODE) {
            return false;
        } else if (format == BarcodeFormat.RSS_EXPANDED) {
            return false;
        }

        return true;
    }

    /**
     * Only EAN-13 content can be an ISBN. The prefix test needs at least three characters:
     * "9784..." starts with 978 and gives true, "4901..." gives false, and content of two or fewer
     * characters gives false without calling substring. Null content throws NullPointerException.
     */
    public static boolean isIsbn(BarcodeFormat fmt, String content) {
        if (fmt != BarcodeFormat.EAN_13) return false;

        boolean isIsbn = false;
        if (content.length() > 2) {
            String prefix = content.substring(0, 3);
            if (prefix.equals("978") || prefix.equals("979")) {
                isIsbn = true;
            }
        }

        return isIsbn;
    }


    /**
     * Overlay the bitmap
     */
    public static Bitmap overlayBitmap(Bitmap fg, Bitmap bg) {
        // The result takes bg's size and config; bg is drawn at the origin, then fg is centered
        // with integer division, so a 100-pixel fg on a 512-pixel bg starts at (512 - 100) / 2 =
        // 206. A foreground larger than bg gets a negative offset and is clipped on both sides.
        int height = bg.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(bg.getWidth(), height, bg.getConfig());
        Canvas canvas = new Canvas(bitmap);

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        canvas.drawBitmap(bg, new Matrix(), null);
        canvas.drawBitmap(fg, (canvasWidth - fg.getWidth()) / 2, (canvasHeight - fg.getHeight()) / 2, null);

        return bitmap;
    }


    /**
     * Create the directory if it does not exist
     */
    public static boolean createDirectory(String path) {
        File file;
        try {
            file = new File(path);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return false;
        }

        // An existing path returns true even when it is a regular file; otherwise the result is
        // what mkdirs reports, false when any missing parent could not be created.
        if (file.exists()) {
            return true;
        }

        return file.mkdirs();
    }


    /**
     * Generate Barcode bitmap
     */
    public static Bitmap generateBarcodeBitmap(Context ctx, String contents, BarcodeFormat format, float margin) {
        // Base sizes are in pixels: 512 x 512 for QR, Aztec, Data Matrix, MaxiCode and any
        // unlisted format, 512 x 172 for most linear formats and PDF417, 384 x 256 for the UPC
        // formats, and 300 x 50 for ITF.
        int height = 512;
        int width = 512;
        if (format == BarcodeFormat.CODABAR) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.CODE_39) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.CODE_93) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.CODE_128) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.EAN_8) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.EAN_13) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.ITF) {
            height = 50;
            width = 300;
        } else if (format == BarcodeFormat.PDF_417) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.RSS_14) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.RSS_EXPANDED) {
            height = 172;
            width = 512;
        } else if (format == BarcodeFormat.UPC_A) {
            height = 256;
            width = 384;
        } else if (format == BarcodeFormat.UPC_E) {
            height = 256;
            width = 384;
        } else if (format == BarcodeFormat.UPC_EAN_EXTENSION) {
            height = 256;
            width = 384;
        }

        // margin scales both sides and the product is truncated: CODE_128 with margin 1.5 turns
        // 512 x 172 into 768 x 258. MultiFormatWriter may return a larger matrix when the code
        // needs more modules than these sizes allow.
        int w = (int) (width * margin);
        int h = (int) (height * margin);

        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // The hints set level H error correction for QR codes, a quiet zone of 2 modules and UTF-8 text.
            if (format == BarcodeFormat.QR_CODE) hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 2);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            // Content that the format cannot encode, such as letters for EAN-13, raises
            // IllegalArgumentException, which like the other listed failures is printed and
            // becomes a null return.
            BitMatrix matrix = writer.encode(contents, format, w, h, hints);
            return matrixToBitmap(matrix);

        } catch (WriterException | IllegalArgumentException | ArrayIndexOutOfBoundsException | NoClassDefFoundError ex) {
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * Get result text
     */
    public static String getResultText(Context ctx, HistoryItem item) {
        // Re-parses the stored content as a QR result and picks fields by item.type; each cast
        // assumes that the stored type and the parsed type agree.
        String text = "";
        HistoryItem.ItemType type = item.type;
        Result result = new Result(item.content, null, null, BarcodeFormat.QR_CODE);
        ParsedResult parsedResult = ResultParser.parseResult(result);
        String lineSeperator = System.getProperty("line.separator");

        // Each recipient gets its own line, then the subject and body when present; two recipients
        // and a body give "a@x", "b@y" and the body on three lines, with no separator after the
        // body.
        if (type == HistoryItem.ItemType.EMAIL) {
            EmailAddressParsedResult parsed = (EmailAddressParsedResult) parsedResult;
            String[] items = parsed.getTos();

            if (items != null && items.length > 0) {
                for (int i=0; i < items.length; i++) {
                    text += items[i] + lineSeperator;
                }
            }

            if (parsed.getSubject() != null) text += parsed.getSubject() + lineSeperator;
            if (parsed.getBody() != null) text += parsed.getBody();

        } else if (type == HistoryItem.ItemType.WIFI) {
            // The SSID, password and encryption type take three lines in that order.
            WifiParsedResult parsed = (WifiParsedResult) parsedResult;
            text = parsed.getSsid() + lineSeperator;
            text += parsed.getPassword() + lineSeperator;
            text += parsed.getNetworkEncryption();

        } else if (type == HistoryItem.ItemType.ADDRESS) {
            // Names, organization, addresses, phones, emails and URLs each take their own lines in
            // that order, then the note without a trailing separator; null or empty groups are
            // skipped.
            AddressBookParsedResult parsed = (AddressBookParsedResult) parsedResult;
            // Name
            String[] items = parsed.getNames();
            if (items != null && items.length > 0) {
                for (String s : items) {
                    text += s + lineSeperator;
                }
            }

            // Organization
            String org = parsed.getOrg();
            if (org != null && org.length() > 0) {
                text += org + lineSeperator;
            }

            // Address
            items = parsed.getAddresses();
            if (items != null && items.length > 0) {
                for (String s : items) {
                    text += s + lineSeperator;
                }
            }

            // Phone
            items = parsed.getPhoneNumbers();
            if (items != null && items.length > 0) {
                for (String s : items) {
                    text += s + lineSeperator;
                }
            }

            // Email address
            items = parsed.getEmails();
            if (items != null && items.length > 0) {
                for (String s : items) {
                    text += s + lineSeperator;
                }
            }

            // URLs
            items = parsed.getURLs();
            if (items != null && items.length > 0) {
                for (String s : items) {
                    text += s + lineSeperator;
                }
            }

            String note = parsed.getNote();
            if (note != null && note.length() > 0) {
                text += note;
            }

        } else if (type == HistoryItem.ItemType.CALENDAR) {
            CalendarParsedResult parsed = (CalendarParsedResult) parsedResult;
            // getDisplayResult joins the event's fields into one text, and the phone branch below
            // shows only the number.
            text = parsed.getDisplayResult();

        } else if(type == HistoryItem.ItemType.TEL) {
            TelParsedResult parsed = (TelParsedResult) parsedResult;
            text = parsed.getNumber();

        } else if (type == HistoryItem.ItemType.SMS) {
            SMSParsedResult parsed = (SMSParsedResult) parsedResult;

            // Numbers take one line each, then the subject and body, like the email layout.
            String[] items = parsed.getNumbers();
            if (items != null && items.length > 0) {
                for (String s : items) {
                    text += s + lineSeperator;
                }
            }

            if (parsed.getSubject() != null) text += parsed.getSubject() + lineSeperator;
            if (parsed.getBody() != null) text += parsed.getBody();

        } else if (type == HistoryItem.ItemType.OKUSURI) {
            // readJahisText returns the raw content when the text cannot be parsed as a medication
            // record.
            text = readJahisText(ctx, item.content);

        } else {
            // URL, product, geo, text and any other type show the stored content unchanged.
            text = item.content;
        }

        return text;
    }


    /**
     * Get the column information of the Data
     */
    private static String getDataColumn(Context ctx, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        // Only the "_data" column of the first matching row is read; a null cursor, no rows, a
        // missing column or any query exception all give null.
        String column = "_data";
        String[] projection = { column };

        try {
            cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is also released when the return inside try
            // runs.
            if (cursor != null) cursor.close();
        }

        return null;
    }


    /**
     * Get the MIME type of the URI
     */
    public static String getMimeType(Context ctx, Uri uri) {
        String mimeType = "";
        try {
            String scheme = uri.getScheme();
            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                mimeType = ctx.getContentResolver().getType(uri);
            } else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                MimeTypeMap mm = MimeTypeMap.getSingleton();
                mimeType = mm.getMimeTypeFromExtension(extension.toLowerCase());
            }
        } catch (NullPointerException ex) {
            // A null scheme or extension throws NullPointerException, which is caught here and
            // gives null; an unknown extension or type also gives null.
            ex.printStackTrace();
            mimeType = null;
        }

        return mimeType;
    }


    /**
     * Load the JAHIS Text
     */
    private static String readJahisText(Context ctx, String content) {

        // Writes the content to the shared cache file and reads it back as CSV; the first row must
        // be a header whose first field starts with "JAHISTC", otherwise the content is returned
        // unchanged.
        try {
            FileWriter filew = new FileWriter(ctx.getCacheDir() + "/temp.txt");
            PrintWriter printwriter = new PrintWriter(new BufferedWriter(filew));
            printwriter.println(content);
            printwriter.close();

            try {
                String text = "";
                String header = "";

                File file = new File(ctx.getCacheDir(), "/temp.txt");
                CsvReader reader = new CsvReader();
                CsvParser parser = reader.parse(file, Charset.forName("UTF-8"));

                CsvRow row = parser.nextRow();
                // An empty file, an empty first row or a first field shorter than seven characters
                // each return the original content.
                if (row != null) {
                    if (row.getFieldCount() <= 0) {
                        return content;
                    } else {
                        if (row.getField(0).length() >= 7) {
                            header = row.getField(0).substring(0, 7);
                            if (!header.equals("JAHISTC")) {
                                return content;
                            }
                        } else {
                            return content;
                        }
                    }
                } else {
                    return content;
                }

                // Each later row starts with a numeric record code that selects a label; each
                // record adds one line separator after its text.
                String lineFeed = System.getProperty("line.separator");
                while ((row = parser.nextRow()) != null) {

                    // A non-numeric code, such as a blank first field, throws
                    // NumberFormatException, caught below, and the raw content is returned instead
                    // of the text built so far.
                    int rec = Integer.valueOf(row.getField(0));
                    switch (rec) {
                        case 1://Patient Info
                            text += "患者氏名: ";
                            // Record 1 lists fields 1 onward, each followed by an ideographic
                            // space, except field 2, which becomes one of two fixed labels: "1"
                            // picks the first and any other value the second.
                            for (int i = 1; i < row.getFieldCount(); i++) {
                                String field = row.getField(i);
                                if (i == 2) {
                                    if (row.getField(2).equals("1")) {
                                        text += "男性　";
                                    } else {
                                        text += "女性　";
                                    }
                                } else {
                                    text += field + "　";
                                }
                            }
                            break;
                        case 5://Dispensing date
                            // Records 5, 11, 15, 51 and 55 each write one fixed label followed by
                            // field 1.
                            text += "調剤等年月日: ";
                            text += row.getField(1);
                            break;

                        case 11://facility
                            text += "調剤医療機関: ";
                            text += row.getField(1);
                            break;

                        case 15://Dispensing pharmacist
                            text += "薬剤医師: ";
                            text += row.getField(1);
                            break;

                        case 51://facility
                            text += "医療機関: ";
                            text += row.getField(1);
                            break;

                        case 55://Prescribing physician
                            text += "処方医師: ";
                            text += row.getField(1);
                            break;

                        case 201://Medicines
                            // Medicine rows start on a new line and use fields 2, 3 and 4, with
                            // fields 3 and 4 joined directly with no separator.
                            text += lineFeed + "薬品: ";
                            text += row.getField(2);
                            text += "　用量: ";
                            text += row.getField(3) + row.getField(4);
                            break;

                        case 301://Use
                            // Usage rows read fields 2 to 4 like medicine rows but start without
                            // an extra line break.
                            text += "用法: ";
                            text += row.getField(2);
                            text += "　数量: ";
                            text += row.getField(3) + row.getField(4);
                            break;

                        case 401://Precautions for taking
                            text += "服用注意: ";
                            text += row.getField(1);
                            break;

                        case 411:
                        // Codes 411 and 501 share the remarks label, and both start on a fresh
                        // line so they stand apart from the record before them.
                        case 501://Remarks
                            text += lineFeed;
                            text += "備考: ";
                            text += row.getField(1);
                            break;

                        default:
                            // Unknown codes keep all fields from 1 onward, each followed by an
                            // ideographic space.
                            for (int i = 1; i < row.getFieldCount(); i++) {
                                text += row.getField(i) + "　";
                            }
                            break;
                    }
                    text += lineFeed;


                }
                return text;

            } catch (IOException e) {
                // エラーメッセージをログに表示
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                return content;
            } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
                e.printStackTrace();
                return content;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException from writing or reading falls through to here, so those failures also
        // return the unchanged content.
        return content;
    }


    /**
     * Get the file path by the URI
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getFilePath(Context ctx, Uri uri) {

        int sdkVersion = Build.VERSION.SDK_INT;
        // Document URIs are resolved from SDK 19 on. Below that, and for other URIs, the scheme
        // fallback at the end is used.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
            // External storage document ids have the form "volume:relative/path";
            // "primary:Download/scan.png" resolves to the external storage directory plus
            // "/Download/scan.png".
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // External Storage Provider
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else {
                    // non-primary volumes. Eg: SD Card.
                    String filePath = null;
                    // Up to API 20 a non-primary volume is taken as mounted under
                    // /storage/<volume>. Later versions take the first external media dir, cut it
                    // just before its "Android" segment and append the relative path, placing
                    // "home" ids under Documents/; "/storage/emulated/0/Android/media/app" becomes
                    // "/storage/emulated/0/" plus the path.
                    if (sdkVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
                        filePath = "/storage/" + type + "/" + split[1];
                    } else {
                        File[] files = ctx.getExternalMediaDirs();
                        if (files.length > 0) {
                            String path = files[0].getAbsolutePath();
                            if (split[0].equals("home")) {
                                filePath = path.substring(0, path.indexOf("Android")) + "Documents/" + split[1];
                            } else {
                                filePath = path.substring(0, path.indexOf("Android")) + split[1];
                            }
                        }
                    }

                    // Stays null when getExternalMediaDirs returned an empty array.
                    return filePath;
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Downloads Provider
                String id = DocumentsContract.getDocumentId(uri);
                if (!TextUtils.isEmpty(id)) {
                    if (id.startsWith("raw:")) {
                        return id.replaceFirst("raw:", "");
                    }
                    try {
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        return getDataColumn(ctx, contentUri, null, null);
                    } catch (NumberFormatException ex) {
                        return null;
                    }
                }

            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // MediaProvider
                String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids look like "image:42"; only the part after the colon is used,
                // as the _id looked up in the external MediaStore files table.
                String[] split = docId.split(":");
                String type = split[0];

                Uri contentUri = MediaStore.Files.getContentUri("external");
                String selection = "_id=?";
                String selectionArgs[] = new String[] { split[1] };

                return getDataColumn(ctx, contentUri, selection, selectionArgs);
            }

        } else {
            // MediaStore (and general)
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return getDataColumn(ctx, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }

        return null;
    }


    /**
     * Get result summary
     */
    public static String getResultSummary(Context ctx, HistoryItem item) {
        // Gives a short one-line form of the item, using the same re-parse and casts as
        // getResultText but only the first recipient, name or number.
        String text = "";
        HistoryItem.ItemType type = item.type;

        Result result = new Result(item.content, null, null, BarcodeFormat.QR_CODE);
        ParsedResult parsedResult = ResultParser.parseResult(result);

        if (type == HistoryItem.ItemType.EMAIL) {
            EmailAddressParsedResult parsed = (EmailAddressParsedResult) parsedResult;
            String[] items = parsed.getTos();

            if (items != null && items.length > 0) {
                // Email and SMS give the first address or number plus ", " and then the body, e.g.
                // "a@x, hello"; the subject is left out.
                text = items[0] + ", ";
            }

            if (parsed.getBody() != null) text += parsed.getBody();

        } else if (type == HistoryItem.ItemType.WIFI) {
            WifiParsedResult parsed = (WifiParsedResult) parsedResult;
            text = parsed.getSsid();

        } else if (type == HistoryItem.ItemType.ADDRESS) {
            AddressBookParsedResult parsed = (AddressBookParsedResult) parsedResult;

            String[] items = parsed.getNames();
            if (items != null && items.length > 0) {
                text = items[0];
            } else {
                // An address book without names falls back to the raw content.
                text = item.content;
            }

        } else if (type == HistoryItem.ItemType.CALENDAR) {
            CalendarParsedResult parsed = (CalendarParsedResult) parsedResult;
            text = parsed.getSummary();

        } else if(type == HistoryItem.ItemType.TEL) {
            TelParsedResult parsed = (TelParsedResult) parsedResult;
            text = parsed.getNumber();

        } else if (type == HistoryItem.ItemType.SMS) {
            SMSParsedResult parsed = (SMSParsedResult) parsedResult;
            String[] items = parsed.getNumbers();

            if (items != null && items.length > 0) {
                text = items[0] + ", ";
            }

            if (parsed.getBody() != null) text += parsed.getBody();

        } else if (type == HistoryItem.ItemType.OKUSURI) {
            // Medication records return the full expanded text here, not a shortened form.
            text = readJahisText(ctx, item.content);

        } else {
            text = item.content;
        }

        return text;
    }


    /**
     * Get status bar height
     */
    public static int getStatusBarHeight(Activity act) {
        Rect frame = new Rect();
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top edge of the visible display frame is taken as the status bar height, so it
        // reflects the decor view's insets at the moment of the call.
        return frame.top;
    }


    /**
     * Get version name
     */
    public static String getVersionName(Context ctx) {
        String version = "";
        try {
            // Returns the manifest versionName; lookup failures are printed and the initial value
            // is returned.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            ex.printStackTrace();
        }

        return version;
    }



    /**
     * Open the result with a matching app
     */
    public static boolean openResult(Context ctx, HistoryItem item) {
        // Dispatches by item.type to the matching helper. It returns false only for a null context
        // or for an ActivityNotFoundException that reaches this method, which only the final web
        // search branch can raise, because the other helpers catch it themselves and the URL
        // branch returns true even on failure.
        if (ctx == null) return false;

        Result result = new Result(item.content, null, null, BarcodeFormat.QR_CODE);
        ParsedResult parsedResult = ResultParser.parseResult(result);

        try {
            if (item.type == HistoryItem.ItemType.URL) {
                // Keep only the first line of the content
                String lineSeperator = System.getProperty("line.separator");
                // Multi-line URLs keep only their first line, and this overwrites item.content on
                // the caller's object, so later saves or displays see the shortened text; "\r\n"
                // is checked first so Windows line endings split even when the system separator is
                // "\n".
                if (item.content.contains("\r\n")) {
                    String[] str = item.content.split("\r\n", 0);
                    item.content = str[0];

                } else if (lineSeperator != null && item.content.contains(lineSeperator)) {
                    String[] str = item.content.split(lineSeperator, 0);
                    item.content = str[0];
                }

                if ((item.content.length() > 6) && (item.content.contains("file://"))) {
                    // file:// URIs are searched instead of opened


                    Intent intentSearch = new Intent(Intent.ACTION_WEB_SEARCH);
                    intentSearch.setPackage("com.google.android.googlequicksearchbox");
                    intentSearch.putExtra(SearchManager.QUERY, item.content);


                    try {
                        ctx.startActivity(intentSearch);
                        return true;

                    } catch (android.content.ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        return true;
                    }
                } else {

                    // Everything else opens with ACTION_VIEW; any launch failure, not only a
                    // missing handler, shows a toast with the exception text and still returns
                    // true.
                    Uri uri = Uri.parse(item.content);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    try {
                        ctx.startActivity(intent);
                        return true;

                    } catch (Exception ex) {

                        Toast.makeText(ctx, "[Error Message] " + ex.toString(), Toast.LENGTH_LONG).show();

                        ex.printStackTrace();
                        return true;
                    }
                }

            } else if (item.type == HistoryItem.ItemType.EMAIL) {
                EmailAddressParsedResult parsed = (EmailAddressParsedResult) parsedResult;
                sendEmail(ctx, parsed.getTos(), parsed.getSubject(), parsed.getBody());

            } else if (item.type == HistoryItem.ItemType.SMS) {
                SMSParsedResult parsed = (SMSParsedResult) parsedResult;
                sendSms(ctx, parsed.getNumbers(), parsed.getBody());

            } else if (item.type == HistoryItem.ItemType.CALENDAR) {
                CalendarParsedResult parsed = (CalendarParsedResult) parsedResult;
                // The start and end timestamps are epoch milliseconds from CalendarParsedResult.
                addCalendarEvent(ctx,
                        parsed.getStartTimestamp(),
                        parsed.getEndTimestamp(),
                        parsed.getAttendees(),
                        parsed.getLocation(),
                        parsed.getSummary(),
                        parsed.getDescription()
                );

            } else if (item.type == HistoryItem.ItemType.ADDRESS) {
                AddressBookParsedResult parsed = (AddressBookParsedResult) parsedResult;

                // The contact gets only the first name, email, email type, phone, phone type and
                // address; a missing list leaves that field as an empty string rather than null.
                String name = "";
                String email = "";
                String emailType = "";
                String tel = "";
                String telType = "";
                String address = "";
                String[] strings = parsed.getNames();
                if (strings != null && strings.length > 0) {
                    name = strings[0];
                }

                strings = parsed.getEmails();
                if (strings != null && strings.length > 0) {
                    email = strings[0];
                }

                strings = parsed.getEmailTypes();
                if (strings != null && strings.length > 0) {
                    emailType = strings[0];
                }

                strings = parsed.getPhoneNumbers();
                if (strings != null && strings.length > 0) {
                    tel = strings[0];
                }

                strings = parsed.getPhoneTypes();
                if (strings != null && strings.length > 0) {
                    telType = strings[0];
                }

                strings = parsed.getAddresses();
                if (strings != null && strings.length > 0) {
                    address = strings[0];
                }

                insertContact(ctx, name, email, emailType, tel, telType, address);

            } else if (item.type == HistoryItem.ItemType.TEL) {
                TelParsedResult parsed = (TelParsedResult) parsedResult;
                // getTelURI gives the "tel:" form that dialNumber needs.
                dialNumber(ctx, parsed.getTelURI());

            } else if (item.type == HistoryItem.ItemType.WIFI) {
                WifiParsedResult parsed = (WifiParsedResult) parsedResult;
                // The parsed encryption type picks the connectWifi branch, with unlisted values
                // taking its default WPA profile.
                connectWifi(ctx, parsed.getSsid(), parsed.getPassword(), parsed.getNetworkEncryption());

            } else if (item.type == HistoryItem.ItemType.GEO) {
                GeoParsedResult parsed = (GeoParsedResult) parsedResult;
                // Geo results open their "geo:" URI through openUrl.
                openUrl(ctx, parsed.getGeoURI());

            } else {
                // Text, product and other types start a web search for the content; this launch
                // has no catch of its own, so a missing handler makes the method return false.
                Intent intentSearch = new Intent(Intent.ACTION_WEB_SEARCH);
                intentSearch.putExtra(SearchManager.QUERY, item.content);
                ctx.startActivity(intentSearch);

            }
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Insert contact information to phone
     */
    public static void insertContact(Context ctx, String name, String email, String emailType, String tel, String telType, String address) {
        if (ctx == null) return;

        // ACTION_INSERT with the raw contact type opens the contact editor prefilled from these
        // extras, which are passed exactly as given.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, emailType);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, telType);

        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Add calendar event
     */
    public static void addCalendarEvent(Context ctx, long startTimestamp, long endTimestamp, String[] attendees, String location, String summary, String description) {
        if (ctx == null) return;

        // Opens the calendar's insert screen with the title, begin and end times in epoch
        // milliseconds, location and description.
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, summary);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTimestamp);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTimestamp);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);

        if (attendees != null && attendees.length > 0) {
            // Attendees each get a trailing comma, so {"a@x", "b@y"} becomes "a@x,b@y,"; the extra
            // is left out when the array is null or empty.
            StringBuilder sb = new StringBuilder();
            for (String str : attendees) {
                sb.append(str);
                sb.append(",");
            }
            intent.putExtra(Intent.EXTRA_EMAIL, sb.toString());
        }

        // New events get the calendar's default access level and are marked free rather than busy.
        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);

        try {
            ctx.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
