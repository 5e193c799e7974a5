/*
 * Concrete capture screen: it supplies the layouts and views CaptureActivity asks for, wires the
 * toolbar buttons, and turns each recognition result into an activity result. resultCallBack
 * stores the InfoCollection in the launching Intent. It picks RESULT_SCAN_IDCAD_OK for TIDCARD2
 * and RESULT_SCAN_BANK_OK otherwise, calls the matching IDCardCallback or BankCardCallback method
 * with the fields and a cropped image, then finishes. The views are looked up in onCreate after
 * the base class has set the layout; the base class reads them from onResume onward.
 */
package com.ralvovan.ocrmssdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.idcard.TFieldID;
import com.idcard.TengineID;
import com.evrozo.ocr.scanner.CaptureActivity;
import com.evrozo.ocr.scanner.callback.BankCardCallback;
import com.evrozo.ocr.scanner.callback.IDCardCallback;
import com.evrozo.ocr.scanner.common.WztUtils;
import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.evrozo.ocr.scanner.view.ScanBoxView;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

public class ZOcrActivity extends CaptureActivity implements View.OnClickListener, BankCardCallback, IDCardCallback {

    private final static String TAG = ZOcrActivity.class.getSimpleName();

    static {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables can be loaded from resources through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Holds the torch state locally; each flashlight click flips it and uses it to choose the
     * icon.
     */
    private boolean isFlashlightOpen = false;

    private ScanBoxView scanBoxView;
    private SurfaceView surfaceView;

    private InfoCollection info;

    /**
     * Result codes passed to setResult, one for bank cards and one for ID cards; Back reports
     * RESULT_CANCELED instead.
     */
    public static int RESULT_SCAN_BANK_OK = 1;
    public static int RESULT_SCAN_IDCAD_OK = 3;

    @Override
    protected int getPortraitContentViewIDByCustom() {
        return MDResourcesUtil.getResLayoutID("activity_z_ocr_p");
    }

    @Override
    protected int getLandscapeContentViewIDByCustom() {
        return MDResourcesUtil.getResLayoutID("activity_z_ocr_l");
    }

    /**
     * Returns the view found in onCreate; the base class first asks for it in onResume, after
     * onCreate has assigned it.
     */
    @NonNull
    @Override
    protected ScanBoxView getScanBoxViewByCustom() {
        return scanBoxView;
    }

    @NonNull
    @Override
    protected SurfaceView getSurfaceViewByCustom() {
        return surfaceView;
    }

    @Override
    protected void resultCallBack(@NonNull InfoCollection infoCollection, Bitmap bitmap) {
        this.info = infoCollection;
        // The launching Intent is reused as the result Intent, with the InfoCollection added under
        // "info".
        Intent intent = ZOcrActivity.this.getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        intent.putExtras(bundle);
        if (this.getTengineID() == TengineID.TIDCARD2) {
            setResult(RESULT_SCAN_IDCAD_OK, intent);

            String strName = info.getFieldString(TFieldID.NAME); // 姓名
            String strSex = info.getFieldString(TFieldID.SEX); // 性别
            String strFolk = info.getFieldString(TFieldID.FOLK); // 民族
            String strBirthday = info.getFieldString(TFieldID.BIRTHDAY); // 出生日期
            String strAddress = info.getFieldString(TFieldID.ADDRESS); // 住址
            String strNumber = info.getFieldString(TFieldID.NUM); // 身份证号码
            String strIssue = info.getFieldString(TFieldID.ISSUE); // 签发机关
            String strPeriod = info.getFieldString(TFieldID.PERIOD); // 签发有效期
            // 判断身份证类型
            if ("".equals(strName) || strName == null) {
                onIDBackResult(strIssue, strPeriod, getCropBitmap(info) );
            } else {
                onIDFrontResult(strName, strSex, strFolk, strBirthday, strAddress, strNumber, getCropBitmap(this.info) );
            }
        } else {
            String bankNumber = info.getFieldString(TFieldID.TBANK_NUM); // 银行卡号码
            String bankName = info.getFieldString(TFieldID.TBANK_NAME); // 银行名称
            String orgCode = info.getFieldString(TFieldID.TBANK_ORGCODE); // 发卡组织机构代码
            String cardName = info.getFieldString(TFieldID.TBANK_CARD_NAME); // 银行卡名称
            String cardClass = info.getFieldString(TFieldID.TBANK_CLASS); // 银行卡类型

            onBankResult(bankNumber, bankName, orgCode, cardName, cardClass, getCropBitmap(info));

            setResult(RESULT_SCAN_BANK_OK, intent);
        }
        // Finishes after the callback and setResult, so every recognition result ends this screen.
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // 初始化界面
        scanBoxView = findViewById(MDResourcesUtil.getResIdID("scanboxview"));
        surfaceView = findViewById(MDResourcesUtil.getResIdID("capture_preview_view"));
        findViewById(MDResourcesUtil.getResIdID("capture_close")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_flashlight")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_screen_rotation")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_mode_change")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setOnClickListener(this);
        // Reads MODE again into a local; in scan mode the take-picture button is hidden.
        int mode = (Integer)(getIntent().getSerializableExtra("MODE"));
        if(mode == SCAN_MODE) {
            findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setVisibility(View.GONE);
        }
        // The flashlight button is hidden on devices without a camera flash.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            findViewById(MDResourcesUtil.getResIdID("capture_flashlight")).setVisibility(View.GONE);
        }

        // In landscape the window also goes full screen.
        if (WztUtils.getScreenOrientation(ZOcrActivity.this) ==
                Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * sp转px
     */
    public static int sp2px(Context context,float spValue){
        // Multiplies by the font scale and adds 0.5 before truncating, which rounds to the nearest
        // pixel: 10 sp at scaledDensity 1.75 gives 17.5 + 0.5 = 18.
        final float fontScale=context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(spValue*fontScale+0.5f);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The click id is compared against id resources looked up at run time, so this is an if
        // chain rather than a switch.
        if (id == MDResourcesUtil.getResIdID("capture_flashlight")) {// 设置闪光灯
            if (isFlashlightOpen) {
                closeFlashLight();
                ((ImageView) findViewById(MDResourcesUtil.getResIdID("capture_flashlight"))).setImageResource(MDResourcesUtil.getResDrawableID("ic_flash_close"));
                isFlashlightOpen = false;
            } else {
                openFlashLight();
                ((ImageView) findViewById(MDResourcesUtil.getResIdID("capture_flashlight"))).setImageResource(MDResourcesUtil.getResDrawableID("ic_flash_open"));
                isFlashlightOpen = true;
            }
        } else if (id == MDResourcesUtil.getResIdID("capture_screen_rotation")) {// 设置画面方向
            changeScreenOrientation();
        } else if (id == MDResourcesUtil.getResIdID("capture_mode_change")) {// 修改采集模式
            // Toggles between take and scan mode. Entering take mode reads IS_DECODE_IN_RECT with
            // a default of true, not the false used in the base onCreate, and shows the
            // take-picture button.
            if (mode == TAKE_MODE) {
                setScanMode();
                findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setVisibility(View.GONE);
            } else {
                setTakeMode();
                isDecodeInRect = getIntent().getBooleanExtra("IS_DECODE_IN_RECT", true);
                findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setVisibility(View.VISIBLE);
            }
        } else if (id == MDResourcesUtil.getResIdID("capture_close")) {
            finish();
        } else if (id == MDResourcesUtil.getResIdID("capture_takepic")) {
            // 拍照
            takePicture();
            // The button is disabled after a press so it cannot start a second capture.
            findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.setResult(RESULT_CANCELED);
        finish();
    }

    private Bitmap getCropBitmap(InfoCollection infoCollection) {
        // The array holds left, top, right and bottom. A non-empty rectangle crops takeBitmap:
        // {10, 20, 110, 80} gives a 100 by 60 image starting at (10, 20). An empty rectangle
        // returns takeBitmap whole, and with no taken picture the result is null.
        int[] mrect = infoCollection.getFramingRectIntArr();
        Rect rect = new Rect(mrect[0], mrect[1], mrect[2], mrect[3]);
        Bitmap bitmap = null;
        if (takeBitmap != null) {
            if (rect.right - rect.left > 0 && rect.bottom - rect.top > 0) {
                bitmap = Bitmap.createBitmap(takeBitmap, rect.left, rect.top, rect.right - rect.left,
                        rect.bottom - rect.top);
            } else {
                bitmap = takeBitmap;
            }
        }
        return bitmap;
    }

    @Override
    public void onIDFrontResult(String name, String gender, String nation,
                                String birthday, String addr, String number, Bitmap b) {
        // This only logs that the front side was recognised; the personal fields and the cropped
        // image b are not used.
        Log.i(TAG, "ID card front recognised");
    }

    @Override
    public void onIDBackResult(String org, String expDate, Bitmap b) {
        // Logs the issuing authority and the validity period read from the card's back side.
        Log.i(TAG, "issue:" + org + " period:" + expDate);
    }

    @Override
    public void onBankResult(String number, String bankName, String orgCode,
                             String cardName, String cardClass, Bitmap b) {
        // Only the bank and card descriptors are logged; the card number is left out of this line.
        Log.i(TAG, "bankName:" + bankName + " orgCode:" + orgCode + " cardName:" + cardName
                + " cardClass:" + cardClass);
    }
}
