/*
 * OK handler for the Wi-Fi confirmation dialog built in MenuItemClickListener. It shows a long
 * snackbar on that listener's layout, then passes the scanned item to ScanUtils.openResult.
 */
package com.velterix.qrcode;

import android.content.DialogInterface;

import com.google.android.material.snackbar.Snackbar;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.ScanUtils;

class WifiConnectListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener listener;

    WifiConnectListener(MenuItemClickListener menuItemClickListener) {
        this.listener = menuItemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The snackbar's OK action uses SnackbarActionListener, which does nothing beyond the
        // dismissal.
        Snackbar.make(this.listener.layout, this.listener.resultActivity.getString(R.string.connecting_wifi_message), Snackbar.LENGTH_LONG).setAction("OK", new SnackbarActionListener()).show();
        ResultActivity resultActivity = this.listener.resultActivity;
        ScanUtils.openResult(resultActivity, resultActivity.scanResult);
    }
}
