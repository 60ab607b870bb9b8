/*
 * Builds an SMSTO QR code from a recipient number and message text, creating a new history item or
 * rewriting the one passed in for editing. In edit mode onCreate parses the stored content back
 * into the two fields. The create button validates both fields, builds the content, stores it in
 * codeData and opens the result screen. Leaving by back or up asks whether to save a generated
 * item, updating it when editing and saving it as new otherwise. Native ads are requested on the
 * first focus, again on configuration change, and are paused, resumed and destroyed with the
 * activity.
 */
package com.velterix.qrcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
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

import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;

import androidx.appcompat.app.ActionBar;
import data.CodeStore;
import data.HistoryItem;
import app.history.ScanUtils;

import java.util.regex.Pattern;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

public class CreateSmsCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until loadAds gets past its checks; each later load destroys the old controller before
     * replacing it.
     */
    private NativeAdController adController;
    /**
     * Set by the first focus gain even if no ad was requested; cleared on configuration change.
     */
    private boolean adsLoaded;
    /**
     * Set only after both fields pass validation; gates the save prompt in confirmExit.
     */
    private boolean codeGenerated;
    /**
     * From the intent; when true, codeData must be present, since it is parsed into the fields in
     * onCreate and changed in place on create.
     */
    private boolean editMode;

    private AlertDialog saveDialog;
    /**
     * Item passed in the intent or null; on create it becomes a new item or the edited one, and is
     * what the result screen and the store receive.
     */
    private HistoryItem codeData;

    /**
     * NOT_NEED returns before the layout is searched; a missing ad area or a WARNING result also
     * stops before any controller is made.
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
            actionBar.setTitle(getString(R.string.create_code) + " - " + getString(R.string.sms));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void confirmExit() {
        // Prompts only when non-empty content was generated; OK stores the item (update in edit
        // mode, save otherwise) and finishes, No finishes without storing.
        if (codeGenerated && codeData != null && codeData.content != null && !codeData.content.equals("")) {
            // 未保存确认
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(R.string.confirm_create_code_save);
            ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreateSmsCodeActivity.this.finish();
                }
            });

            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CodeStore store = new CodeStore(CreateSmsCodeActivity.this);
                    if (editMode){
                        store.update(codeData);
                    } else {
                        store.save(codeData);
                    }
                    CreateSmsCodeActivity.this.finish();
                }
            });

            saveDialog = ab.create();
            // No dialog is shown for an activity that is already finishing.
            if (!this.isFinishing()) {
                saveDialog.show();
            }
        } else {
            CreateSmsCodeActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_sms_code);
        adsLoaded = false;
        codeGenerated = false;

        // 创建按钮
        Button button = this.findViewById(R.id.btn_create_code);
        button.setOnClickListener(this);

        this.setupToolbar();

        //数据恢复
        codeData = (HistoryItem) this.getIntent().getSerializableExtra("EXTRA_DATA");
        editMode = this.getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
        // Refilling only happens in edit mode. The stored content is parsed again and the result
        // is cast to SMSParsedResult, so edit mode expects content made by this screen.
        if (codeData != null && editMode){
            //重解析数据
            Result request = new Result(codeData.content, null, null, BarcodeFormat.QR_CODE);
            SMSParsedResult result = (SMSParsedResult)ResultParser.parseResult(request);

            EditText textViewSmsTo = this.findViewById(R.id.et_sms_to);
            String[] tos = result.getNumbers();
            // Only the first parsed number is put back into the single recipient field.
            if (tos != null && tos.length > 0){
                textViewSmsTo.setText(tos[0]);
            }
            EditText textViewSmsContents = this.findViewById(R.id.et_sms_contents);
            textViewSmsContents.setText(result.getBody());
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
                //取得接收方信息
                EditText textViewSmsTo = this.findViewById(R.id.et_sms_to);
                String smsTo = textViewSmsTo.getText().toString();
                // The recipient must be digits with at most one leading minus; e.g. "0901234"
                // passes, while "+81 90" and an empty field are rejected with an error.
                if (smsTo.length() == 0 || !isNumeric(smsTo)) {
                    textViewSmsTo.setError(getString(R.string.create_code_error));
                    return ;
                } else {
                    // Clearing the error drops a message left over from an earlier failed attempt.
                    textViewSmsTo.setError(null);
                }
                //取得信息内容
                EditText textViewSmsContents = this.findViewById(R.id.et_sms_contents);
                String smsContents = textViewSmsContents.getText().toString();
                // The body may be empty but may not exceed 1000 characters.
                if (smsContents.length() > 1000) {
                    textViewSmsContents.setError(getString(R.string.create_code_error));
                    return ;
                } else {
                    textViewSmsContents.setError(null);
                }

                //设置为已生成
                codeGenerated = true;

                // 组合二维码数据
                Result encodeRequest = new Result("SMSTO:" + smsTo + ":" + smsContents,
                        null,
                        null,
                        BarcodeFormat.QR_CODE
                );
                // 编辑模式始终修改数据
                if (!editMode) {
                    // Content is "SMSTO:" + number + ":" + body, e.g. "SMSTO:12345:hi"; outside
                    // edit mode each press builds a new item from it, and only the last one is
                    // offered for saving.
                    codeData = ScanUtils.createScanHistoryItem(
                            this,
                            true,
                            encodeRequest,
                            encodeRequest.getText(),
                            encodeRequest.getBarcodeFormat(),
                            false);
                } else {
                    // 仅保存修改内容至实例
                    codeData.content = encodeRequest.getText();
                    // Edit mode keeps the same object and only swaps its content and flags it, so
                    // the update in confirmExit targets the stored item.
                    codeData.modified = true;
                }

                //转到结果显示页面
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
        // Loads immediately and clears the flag, so the next focus gain loads once more.
        adsLoaded = false;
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

    /**
     * 判断传入的字符串是否为数字
     */
    private boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("^-?[0-9]+$");
        // With find, the ^ and $ anchors make the whole string match: an optional leading minus
        // then one or more digits, so "-12" passes and "1 2" fails.
        return pattern.matcher(str).find();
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
