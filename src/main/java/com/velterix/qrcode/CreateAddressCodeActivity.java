/*
 * Lets the user fill in a contact form (name, address, phone, email, company, URL, memo) and turn
 * it into a vCard QR code. When the create button is pressed, onClick checks the inputs and builds
 * the vCard text with VCardBuilder. It then test-renders the text through ScanUtils and, if that
 * succeeds, creates or updates a HistoryItem and opens ImageViewActivity to show it. In edit mode,
 * onCreate parses the stored item's content back into the form. Pressing Back or Up goes through
 * confirmExit, which offers to write the item to CodeStore before finishing.
 */
package com.velterix.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import androidx.appcompat.app.ActionBar;

import data.CodeStore;
import data.HistoryItem;

import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.AddressBookParsedResult;

import app.history.ScanUtils;

import vcard.VCardBuilder;

public class CreateAddressCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Becomes true once an image has been produced; together with non-empty codeData.content it
     * decides whether leaving asks to save.
     */
    private boolean codeGenerated;
    /**
     * The item being built or edited. In edit mode it comes from the intent. In create mode it
     * stays null until the first successful generation.
     */
    private HistoryItem codeData;
    /**
     * Read from the "EXTRA_EDIT_MODE" extra. It decides both whether onClick creates a new item or
     * rewrites the existing one, and whether confirmExit calls update or save.
     */
    private boolean editMode;
    /**
     * Kept as a field so onDestroy can dismiss a save prompt that is still showing.
     */
    private AlertDialog dialog;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // The title joins the "create code" and "address" strings with " - ".
            ab.setTitle(getString(R.string.create_code) + " - " + getString(R.string.address));
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViews() {
    }

    /**
     * Finishes at once unless a code was generated and has non-empty content. In that case it asks
     * first: "no" finishes without storing, and OK stores the item and then finishes.
     */
    private void confirmExit() {
        if (codeGenerated && codeData != null && codeData.content != null && !codeData.content.equals("")) {
            // Create save confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_create_code_save);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CodeStore codeStore = new CodeStore(CreateAddressCodeActivity.this);
                    // An edited item already exists in the store, so it is updated rather than
                    // saved a second time.
                    if (editMode) {
                        codeStore.update(codeData);
                    } else {
                        codeStore.save(codeData);
                    }
                    finish();
                }
            });
            dialog = builder.create();
            // The prompt is not shown while the activity is finishing, because showing a dialog on
            // a window that is going away can fail.
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only handles request code 1 when it returns RESULT_OK. A canceled pick or any other
        // request is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }

            Cursor cursor = null;
            try {
                String contactId = uri.getLastPathSegment();

                String[] phoneProjection = new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};//定义要获取到的联系人信息列

                // Queries the returned contact URI directly for display name and number, in that
                // order, so column 0 is the name and column 1 is the number.
                cursor = getContentResolver()
                        .query(uri, phoneProjection, null, null, null);
                if (cursor == null) {
                    return;
                }

                // Only the first row is read, and its values are only written to the verbose log.
                if (cursor.moveToFirst()) {
                    String displayName = cursor.getString(0);//获取姓名
                    String number = cursor.getString(1);//获取电话号码

                    Log.v("debug", "displayName=" + displayName);
                    Log.v("debug", "number=" + number);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_create_code) {
            EditText etFullName = findViewById(R.id.et_fullname);
            String fullname = etFullName.getText().toString();
            // The full name is the only required field. If it is empty, the error is shown on that
            // field and nothing is generated.
            if (fullname.length() == 0) {
                // Display input error
                etFullName.setError(getString(R.string.create_code_error));
                return;
            }
            // Clearing the error means a name that failed earlier stops showing the error once it
            // passes.
            etFullName.setError(null);

            EditText etAddress = findViewById(R.id.et_location);
            String address = etAddress.getText().toString();

            EditText etPhone = findViewById(R.id.et_tel);
            String phone = etPhone.getText().toString();

            EditText etEmail = findViewById(R.id.et_email);
            String email = etEmail.getText().toString();

            EditText etCompany = findViewById(R.id.et_company);
            String company = etCompany.getText().toString();

            EditText etURL = findViewById(R.id.et_url);
            String url = etURL.getText().toString();
            // The URL is optional: an empty string passes, but non-empty text must satisfy
            // URLUtil.isValidUrl. For example, "example" with no scheme is rejected and generation
            // stops there.
            if (url.length() != 0 && !URLUtil.isValidUrl(url)) {
                // Display input error
                etURL.setError(getString(R.string.create_code_error));
                return;
            }
            etURL.setError(null);

            EditText etMemo = findViewById(R.id.et_memo);
            String memo = etMemo.getText().toString();

            // All seven fields are passed to the builder even when empty, so what appears in the
            // vCard depends on how VCardBuilder treats empty values.
            VCardBuilder builder = new VCardBuilder();
            builder.setName(fullname);
            builder.setEmail(email);
            builder.setTel(phone);
            builder.setUrl(url);
            builder.setAddress(address);
            builder.setCompany(company);
            builder.setMemo(memo);

            com.google.zxing.BarcodeFormat type = com.google.zxing.BarcodeFormat.QR_CODE;

            // The bitmap is rendered at scale 1.0 only to check that encoding works. It is not
            // kept, and a null result means the text could not be turned into a QR code.
            if (ScanUtils.generateBarcodeBitmap(
                    CreateAddressCodeActivity.this,
                    builder.build(),
                    type,
                    1.0F) == null) {
                // Display generation error
                View container = findViewById(R.id.layout_main);
                // The cast requires layout_main to be a LinearLayout.
                Snackbar.make(
                        (LinearLayout) container,
                        getString(R.string.create_code_error),
                        Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, null)
                        .show();
            } else {
                // Set before the item is stored so that Back or Up afterwards offers to save.
                codeGenerated = true;

                // Create new code data
                Result result = new Result(builder.build(), null, null, type);
                // Create mode makes a fresh history item on every press. Edit mode keeps the
                // loaded item's identity and only replaces its content.
                if (!editMode) {
                    codeData = ScanUtils.createScanHistoryItem(
                            CreateAddressCodeActivity.this,
                            true,
                            result,
                            result.getText(),
                            result.getBarcodeFormat(),
                            false);
                } else {
                    codeData.content = result.getText();
                    // Marks the loaded item as changed after its content has been rewritten.
                    codeData.modified = true;
                }

                // Start a activity to show the image to the user
                Intent i = new Intent(this, ImageViewActivity.class);
                // The item is passed as a Serializable extra, and ImageViewActivity displays it.
                i.putExtra("EXTRA_DATA", codeData);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_address_code);

        Button buttonCreate = findViewById(R.id.btn_create_code);
        buttonCreate.setOnClickListener(this);

        // Starts false so that leaving before any generation finishes without a prompt.
        codeGenerated = false;
        setupToolbar();

        initViews();

        // Check the saved data
        codeData = (HistoryItem) getIntent().getSerializableExtra("EXTRA_DATA");
        editMode = getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);

        // The form is pre-filled only when an item is supplied and edit mode is on. An item
        // without the flag leaves the form empty.
        if (codeData != null && editMode) {
            // Parse qr code into original data
            AddressBookParsedResult parsedResult = (AddressBookParsedResult) ResultParser.parseResult(new Result(codeData.content,
                    null,
                    null,
                    com.google.zxing.BarcodeFormat.QR_CODE));

            // Get data
            String[] names = parsedResult.getNames();
            String[] emails = parsedResult.getEmails();
            String[] phones = parsedResult.getPhoneNumbers();
            String[] address = parsedResult.getAddresses();
            String[] urls = parsedResult.getURLs();
            String company = parsedResult.getOrg();
            String memo = parsedResult.getNote();
            // Each multi-valued field keeps only its first entry and falls back to "" when absent.
            // For example, two stored phone numbers show only the first. Company and memo come
            // through as single values as they are.
            String name = "", email = "", phone = "", add = "", url = "";
            if (names != null && names.length > 0) {
                name = names[0];
            }
            if (emails != null && emails.length > 0) {
                email = emails[0];
            }
            if (phones != null && phones.length > 0) {
                phone = phones[0];
            }
            if (address != null && address.length > 0) {
                add = address[0];
            }
            if (urls != null && urls.length > 0) {
                url = urls[0];
            }

            // Set saved data
            EditText etName = findViewById(R.id.et_fullname);
            etName.setText(name);
            EditText etLocation = findViewById(R.id.et_location);
            etLocation.setText(add);
            EditText etTel = findViewById(R.id.et_tel);
            etTel.setText(phone);
            EditText etEmail = findViewById(R.id.et_email);
            etEmail.setText(email);
            EditText etOrg = findViewById(R.id.et_company);
            etOrg.setText(company);
            EditText etURL = findViewById(R.id.et_url);
            etURL.setText(url);
            EditText etMemo = findViewById(R.id.et_memo);
            etMemo.setText(memo);
        }
    }

    @Override
    public void onDestroy() {
        // Dismiss dialog
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so that confirmExit decides whether and when the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                confirmExit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
