/*
 * Handles taps on the result screen's action list by row position. Row 0 opens the code image, row
 * 1 opens the matching create-code editor in edit mode and closes the result screen, row 2 runs
 * the action for the code's type, and row 3 adds the code's phone number or e-mail address to the
 * contacts. Each branch reads the current item from ResultActivity.scanResult, so the meaning of a
 * position depends on the row order built in ResultActivity.setupViews. The stored layout and
 * activity are also read by WifiConnectListener, which shows its snackbar on that layout once a
 * Wi-Fi connection is confirmed.
 */
package com.velterix.qrcode;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;

import data.HistoryItem;

import app.history.ScanUtils;

class MenuItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Anchor view for the snackbar shown by WifiConnectListener; this class does not read it.
     */
    final LinearLayout layout;
    final ResultActivity resultActivity;

    MenuItemClickListener(ResultActivity resultActivity, LinearLayout linearLayout) {
        this.resultActivity = resultActivity;
        this.layout = linearLayout;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Set only on the address-book branch; one of the two gets the found value and the other
        // stays an empty string before both go to ScanUtils.insertContact.
        String phoneNumber;
        String emailAddress;
        if (position == 0) {
            Intent intent = new Intent(this.resultActivity, ImageViewActivity.class);
            // The whole HistoryItem travels as the serializable EXTRA_DATA extra, the same key
            // ResultActivity reads.
            intent.putExtra("EXTRA_DATA", this.resultActivity.scanResult);
            this.resultActivity.startActivity(intent);
        } else if (position == 1) {
            Intent intent = null;
            // One editor per stored type; any type not listed, such as TEXT, falls through to the
            // plain text editor.
            if (this.resultActivity.scanResult.type == HistoryItem.ItemType.URL) {
                intent = new Intent(this.resultActivity, CreateUrlCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.CALENDAR) {
                intent = new Intent(this.resultActivity, CreateEventCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.ADDRESS) {
                intent = new Intent(this.resultActivity, CreateAddressCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.TEL) {
                intent = new Intent(this.resultActivity, CreateTelCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.WIFI) {
                intent = new Intent(this.resultActivity, CreateWiFiCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.EMAIL) {
                intent = new Intent(this.resultActivity, CreateEmailCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.SMS) {
                intent = new Intent(this.resultActivity, CreateSmsCodeActivity.class);
            } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.GEO) {
                intent = new Intent(this.resultActivity, CreateMapCodeActivity.class);
            } else {
                intent = new Intent(this.resultActivity, CreateTextCodeActivity.class);
            }
            // The editor receives the existing item together with the edit flag, so it edits this
            // item rather than starting a new one.
            intent.putExtra("EXTRA_EDIT_MODE", true);
            intent.putExtra("EXTRA_DATA", this.resultActivity.scanResult);
            this.resultActivity.startActivity(intent);
            // Closing here runs ResultActivity.finish, which saves a changed note and posts the
            // result before the editor takes over.
            this.resultActivity.finish();
        } else if (position != 2) {
            if (position != 3) {
                return;
            }
            // Add the phone number or e-mail address of the code to the address book.
            ParsedResult parsedCode = ResultParser.parseResult(new Result(this.resultActivity.scanResult.content, null, null, BarcodeFormat.QR_CODE));
            // The casts assume ResultParser returns the subtype matching the stored item type; a
            // mismatch throws ClassCastException. Only the first number or recipient is used. SMS
            // falls back to the raw text, while TEL and EMAIL fall back to "".
            if (this.resultActivity.scanResult.type == HistoryItem.ItemType.SMS) {
                String number = this.resultActivity.scanResult.content;
                SMSParsedResult smsCode = (SMSParsedResult) parsedCode;
                if (smsCode.getNumbers() != null && smsCode.getNumbers().length > 0) {
                    number = smsCode.getNumbers()[0];
                }
                phoneNumber = number;
                emailAddress = "";
            } else if (this.resultActivity.scanResult.type != HistoryItem.ItemType.EMAIL) {
                // Row 3 is never built for other types, so they return without touching the
                // contacts.
                if (this.resultActivity.scanResult.type != HistoryItem.ItemType.TEL) {
                    return;
                }
                TelParsedResult telCode = (TelParsedResult) parsedCode;
                if (telCode.getNumber() == null) {
                    phoneNumber = "";
                } else {
                    phoneNumber = telCode.getNumber();
                }
                emailAddress = "";
            } else {
                String address = "";
                EmailAddressParsedResult emailCode = (EmailAddressParsedResult) parsedCode;
                if (emailCode.getTos() != null && emailCode.getTos().length > 0) {
                    address = emailCode.getTos()[0];
                }
                emailAddress = address;
                phoneNumber = "";
            }
            // The empty strings fill the contact fields this action has no value for.
            ScanUtils.insertContact(this.resultActivity, "", emailAddress, "", phoneNumber, "", "");
        } else if (this.resultActivity.scanResult.type == HistoryItem.ItemType.WIFI) {
            String ssid = ScanUtils.getWifiSsid(this.resultActivity, this.resultActivity.scanResult);
            String message = this.resultActivity.getString(R.string.accesspoint) + ssid + this.resultActivity.getString(R.string.connect_wifi_confirm_message);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.resultActivity);
            builder.setTitle(R.string.send_wifi);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new WifiConnectListener(this));
            builder.setNegativeButton(android.R.string.cancel, null);
            // Storing the dialog in deleteDialog lets ResultActivity.onDestroy dismiss it if it is
            // still showing.
            this.resultActivity.deleteDialog = builder.create();
            // The dialog is built but not shown once the activity is finishing.
            if (this.resultActivity.isFinishing()) {
                return;
            }
            this.resultActivity.deleteDialog.show();
        } else {
            // Every other type hands the item to ScanUtils.openResult; for ADDRESS this row is
            // labelled as adding to the address book, yet it still comes here.
            ScanUtils.openResult(this.resultActivity, this.resultActivity.scanResult);
        }
    }
}
