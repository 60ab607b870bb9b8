/*
 * Builds a tel: QR code from a phone number, creating a new history item or rewriting the one
 * passed in for editing. In edit mode onCreate puts the stored number back into the field. The
 * create button formats and checks the number, stores the content in codeData and opens the result
 * screen. Leaving by back or up asks whether to save a generated item, updating it when editing
 * and saving it as new otherwise. Native ads are requested on the first focus, again on
 * configuration change, and are paused, resumed and destroyed with the activity.
 */
package com.velterix.qrcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import androidx.appcompat.app.ActionBar;
import data.CodeStore;
import data.HistoryItem;
import app.history.ScanUtils;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

public class CreateTelCodeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Null until loadAds gets past its checks; replaced only after the old controller is
     * destroyed.
     */
    private NativeAdController adController;
    /**
     * Set by the first focus gain even if no ad was requested; cleared on configuration change.
     */
    private boolean adsLoaded;
    /**
     * Set once a number passes validation; only then does leaving prompt to save.
     */
    private boolean codeGenerated;
    /**
     * From the intent; when true, codeData is required, since it refills the field in onCreate and
     * is changed in place on create.
     */
    private boolean editMode;

    private AlertDialog saveDialog;
    private HistoryItem codeData;

    /**
     * NOT_NEED returns before the layout lookup; a missing ad area or a WARNING result stops
     * before a controller is built.
     */
    private void loadAds() {
        //判断是否需要展示广告
        AdChecker adChecker = new AdChecker(this);
        AdAvailability adAvailability = adChecker.check();
        if (adAvailability == AdAvailability.NOT_NEED) {
            return;
        }
        //确定广告显示区可用
        LinearLayout adArea = this.findViewById(R.id.linearLayout_ads_area);
        if (adArea == null) {
            return;
        }
        if (adAvailability == AdAvailability.WARNING) {
            return;
        }

        //加载原生广告
        // A controller from an earlier load is released before it is replaced.
        if (adController != null) {
            adController.destroy();
        }
        adController = new NativeAdController(this, adArea, getString(R.string.admob_native_advance_id));
        adController.load();
    }

    private void setupToolbar() {
        // 创建ToolBar
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.create_code) + " - " + getString(R.string.tel));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void confirmExit() {
        // Prompts only for non-empty generated content; OK updates in edit mode or saves as new,
        // then finishes, while No finishes without storing.
        if (codeGenerated && codeData != null && codeData.content != null && !codeData.content.equals("")) {
            // 未保存确认
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(R.string.confirm_create_code_save);
            ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreateTelCodeActivity.this.finish();
                }
            });

            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CodeStore store = new CodeStore(CreateTelCodeActivity.this);
                    if (editMode){
                        store.update(codeData);
                    } else {
                        store.save(codeData);
                    }
                    CreateTelCodeActivity.this.finish();
                }
            });

            saveDialog = ab.create();
            // Skips showing the dialog when the activity is already finishing.
            if (!this.isFinishing()) {
                saveDialog.show();
            }
        } else {
            CreateTelCodeActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_tel_code);
        adsLoaded = false;
        codeGenerated = false;

        // 创建按钮
        Button button = this.findViewById(R.id.btn_create_code);
        button.setOnClickListener(this);

        this.setupToolbar();

        // 数据恢复
        codeData = (HistoryItem) this.getIntent().getSerializableExtra("EXTRA_DATA");
        editMode = this.getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
        if (codeData != null && editMode){
            EditText textViewTel = this.findViewById(R.id.et_tel);
            // Every "tel:" occurrence is removed, so "tel:012-345" refills the field with
            // "012-345".
            textViewTel.setText(codeData.content.replaceAll("tel:", ""));
        }
    }

    @Override
    public void onDestroy() {
        if (adController != null) {
            adController.destroy();
        }
        if (saveDialog != null && saveDialog.isShowing()){
            saveDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus) {
            return ;
        }
        // Only the first focus gain loads; the flag is set even when loadAds returned early.
        if (!adsLoaded){
            this.loadAds();
            adsLoaded = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_create_code:
                // 验证输入数据
                EditText textViewTel = this.findViewById(R.id.et_tel);
                // The minimum of 6 characters is checked on the formatted text, and that same text
                // is what gets encoded, so separators the formatter adds count toward the length.
                String formattedTel = PhoneNumberUtils.formatNumber(textViewTel.getText().toString());
                if (formattedTel.length() < 6) {
                    textViewTel.setError(getString(R.string.create_code_error));
                    return ;
                } else {
                    // Clears an error left over from an earlier failed attempt.
                    textViewTel.setError(null);
                }

                // 数据合法
                codeGenerated = true;

                // 编辑模式始终修改数据
                if (!editMode) {
                    // 组合二维码数据
                    Result encodeRequest = new Result("tel:" + formattedTel,
                            null,
                            null,
                            BarcodeFormat.QR_CODE
                    );
                    // Outside edit mode each press builds a new item from "tel:" plus the
                    // formatted number; only the last one is offered for saving.
                    codeData = ScanUtils.createScanHistoryItem(
                            this,
                            true,
                            encodeRequest,
                            encodeRequest.getText(),
                            encodeRequest.getBarcodeFormat(),
                            false);
                } else {
                    // 仅保存修改内容至实例
                    codeData.content = "tel:" + formattedTel;
                    // Edit mode keeps the same object, swaps its content and flags it, so
                    // confirmExit updates the stored item.
                    codeData.modified = true;
                }

                // 转到结果显示页面
                Intent it = new Intent(this, ImageViewActivity.class);
                // Same EXTRA_DATA key this activity reads its own item from.
                it.putExtra("EXTRA_DATA", codeData);
                startActivity(it);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adsLoaded = false;
        // Loads now and clears the flag, so the next focus gain loads once more.
        this.loadAds();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adController != null) {
            adController.resume();
        }
    }

    @Override
    public void onPause() {
        if (adController != null) {
            adController.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed so confirmExit decides whether to finish; other keys get
                // default handling.
                confirmExit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // The up arrow enabled in setupToolbar takes the same exit path as the back key.
                confirmExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
