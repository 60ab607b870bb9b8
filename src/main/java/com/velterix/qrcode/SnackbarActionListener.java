package com.velterix.qrcode;

import android.view.View;

/**
 * The WifiConnectListener argument is not kept.
 */
class SnackbarActionListener implements View.OnClickListener {

    SnackbarActionListener(WifiConnectListener wifiConnectListener) {
    }

    @Override
    public void onClick(View view) {
        // The action only dismisses the snackbar.
    }
}
