/*
 * Lets the user pick a point on a map and turns it into a geo: QR code, either as a new history
 * item or by changing the item passed in for editing. onCreate reads the item and the edit flag
 * from the intent and adds a map fragment. The fragment's ready callback centres the map on the
 * stored coordinates or on a per-country default, and keeps a single tapped marker. The create
 * button reads that marker, builds the content and opens the result screen with the item. Leaving
 * through back or up then asks whether to save it. Native ads are requested on the first window
 * focus, again on configuration changes, and are paused, resumed and destroyed with the activity.
 */
package com.velterix.qrcode;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import androidx.appcompat.app.ActionBar;
import data.CodeStore;
import data.HistoryItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import app.history.ScanUtils;

import java.util.Locale;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

public class CreateMapCodeActivity extends BaseActivity implements View.OnClickListener , OnMapReadyCallback {

    /** A decimal coordinate as Double.valueOf reads it, e.g. "-35.5" or " 139 ". */
    private static final String NUMBER = "\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)\\s*";

    /**
     * Null until loadAds gets past all its checks; each later successful load destroys the old
     * controller before replacing it.
     */
    private NativeAdController adController;
    /**
     * Set by the first focus gain whether or not an ad was actually requested; cleared again by a
     * configuration change.
     */
    private boolean adsLoaded;

    /**
     * The one marker on the map, set from restored coordinates or from the latest tap; the create
     * button encodes only this position.
     */
    private Marker marker;
    private GoogleMap map;

    /**
     * Kept so onDestroy can dismiss the exit prompt if it is still showing.
     */
    private AlertDialog saveDialog;
    /**
     * True after the create button has built content at least once; only then does leaving ask to
     * save.
     */
    private boolean codeGenerated;
    /**
     * From the intent; when true, codeData must be non-null, because it is changed in place and
     * later passed to CodeStore.update instead of save.
     */
    private boolean editMode;

    /**
     * Item from the intent, or null; replaced by a new item on each create outside edit mode, and
     * handed to the result screen and to the store.
     */
    private HistoryItem codeData;

    /**
     * Checks run in order: NOT_NEED returns before the layout is searched, a missing ad area stops
     * next, and a WARNING result stops without loading, so a controller is built only after all
     * three pass.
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
            actionBar.setTitle(getString(R.string.create_code) + " - " + getString(R.string.location));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Asks before leaving only when content has been generated and is non-empty, otherwise it just
     * finishes; OK updates the item in edit mode or saves it as new, then finishes, while No
     * finishes without storing.
     */
    private void confirmExit() {
        if (codeGenerated && codeData != null && codeData.content != null && !codeData.content.equals("")) {
            // 未保存确认
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(R.string.confirm_create_code_save);
            ab.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreateMapCodeActivity.this.finish();
                }
            });

            ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CodeStore store = new CodeStore(CreateMapCodeActivity.this);
                    if (editMode) {
                        store.update(codeData);
                    } else {
                        store.save(codeData);
                    }
                    CreateMapCodeActivity.this.finish();
                }
            });

            saveDialog = ab.create();
            // No dialog is shown on an activity that is already finishing, though it is still kept
            // in saveDialog.
            if (!this.isFinishing()) {
                saveDialog.show();
            }
        } else {
            CreateMapCodeActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_map_code);
        adsLoaded = false;
        codeGenerated = false;

        // 创建按钮
        Button button = this.findViewById(R.id.btn_create_code);
        button.setOnClickListener(this);

        this.setupToolbar();

        // 数据恢复
        codeData = (HistoryItem) this.getIntent().getSerializableExtra("EXTRA_DATA");
        editMode = this.getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);

        //创建地图组件
        MapFragment mapFragment = MapFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.mapView, mapFragment);
        fragmentTransaction.commit();
        // The map arrives later in onMapReady; until then marker is null and the create button
        // does nothing.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onDestroy() {
        if (adController != null) {
            adController.destroy();
        }
        // Dismissing here keeps a still-open exit prompt from outliving the activity window.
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
        // Only the first focus gain loads; adsLoaded is set even when loadAds returned early, so
        // later focus gains do not retry until a configuration change clears it.
        if (!adsLoaded){
            this.loadAds();
            adsLoaded = true;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        // 数据恢复
        boolean recovery = false;
        // Coordinates are restored whenever an item was passed, in edit mode or not; e.g.
        // "geo:35.5,139.7?q=x" becomes "35.5,139.7", splits into two numbers and puts a marker at
        // 35.5, 139.7 titled "35.500000, 139.700000".
        if (codeData != null) {
            String content = codeData.content;
            // Parameters after the coordinates, as in "geo:1,2?q=x" or "geo:1,2;u=5", are dropped.
            content = content.replace("geo:", "").split("[?;]")[0];

            //解析坐标数据
            String[] values = content.split(",", 0);
            // Only exactly two numeric parts restore a point. Split with limit 0 drops trailing
            // empty parts, so "geo:1,2," still gives two; anything else falls back to the default
            // position below.
            if (values.length == 2 && values[0].matches(NUMBER) && values[1].matches(NUMBER)) {
                double lat = Double.valueOf(values[0]);
                double lng = Double.valueOf(values[1]);
                LatLng center = new LatLng(lat, lng);
                //确定地图中心
                CameraUpdate update = CameraUpdateFactory.newLatLng(center);
                this.map.moveCamera(update);
                this.map.animateCamera(update);
                //显示节点
                String title = String.format(Locale.US,"%f, %f", center.latitude, center.longitude);
                marker = this.map.addMarker(new MarkerOptions()
                        .position(center)
                        .title(title));
                //已经恢复过数据
                recovery = true;
            }
        }

        // 如果未能恢复数据，确定默认显示位置
        if (!recovery) {

            LatLng center;
            CameraUpdate update;

            // The default locale's country code picks one of three fixed starting points, with a
            // fourth for every other country; no marker is placed, so the user must tap before
            // creating.
            String country = Locale.getDefault().getCountry();
            if (country.equals("JP")) {
                // 日本地区
                center = new LatLng(43.0675, 141.350784);
            } else if (country.equals("US")) {
                // 美国地区
                center = new LatLng(41.850033, -87.6500523);
            } else if (country.equals("IN")) {
                //印度地区
                center = new LatLng(23.63936, 68.14712);
            } else {
                //其他地区
                center = new LatLng(53.00, 2.00);
            }
            //确定地图中心
            update = CameraUpdateFactory.newLatLng(center);
            this.map.moveCamera(update);
            this.map.animateCamera(update);
        }

        // 创建地图点击事件监听
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng _location) {
                if (marker != null) {
                    marker.remove();
                    marker = null;
                }
                LatLng location = new LatLng(_location.latitude, _location.longitude);
                String title = String.format(Locale.US,"%f, %f", _location.latitude, _location.longitude);
                marker = map.addMarker(new MarkerOptions()
                        .position(location)
                        .title(title));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_create_code:
                //创建二维码
                if (marker == null){
                    return;
                }
                LatLng location = marker.getPosition();
                if (location == null) {
                    return;
                }

                //设置为已生成
                codeGenerated = true;

                //组合坐标数据
                String content = "geo:" + location.latitude + "," + location.longitude;

                // 编辑模式始终修改数据
                if (!editMode) {
                    // Outside edit mode every press builds a fresh item, so only the item from the
                    // last press is offered for saving on exit.
                    Result encodeRequest = new Result(
                            content,
                            null,
                            null,
                            BarcodeFormat.QR_CODE
                    );
                    codeData = ScanUtils.createScanHistoryItem(
                            this,
                            true,
                            encodeRequest,
                            encodeRequest.getText(),
                            encodeRequest.getBarcodeFormat(),
                            false);
                } else {
                    // 仅保存修改内容至实例
                    codeData.content = content;
                    // The same object is changed in place and flagged, so confirmExit later passes
                    // it to CodeStore.update.
                    codeData.modified = true;
                }

                //转到结果显示页面
                Intent it = new Intent(this, ImageViewActivity.class);
                // Passed under the same EXTRA_DATA key this activity reads its own item from.
                it.putExtra("EXTRA_DATA", codeData);
                startActivity(it);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loads right away and also clears the flag, so the next focus gain loads once more.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed so that confirmExit decides whether and how the activity
                // finishes; other keys get default handling.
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
                // The up arrow enabled in setupToolbar goes through the same exit prompt as the
                // back key.
                confirmExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
