package com.velterix.qrcode;

import android.view.View;

class SnackbarActionListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        // The action only dismisses the snackbar.
    }
}
