/*
 * Full-screen capture activity that gives CaptureActivity its layouts, preview surface and scan
 * box, and returns the decoded InfoCollection to its caller. onCreate looks up the views and wires
 * each toolbar button to onClick. onClick toggles the flash, the orientation and scan/take mode,
 * or fires a capture. Before the scan box is handed over, it gets a size and tip text chosen from
 * getTengineID. A capture shows the tip dialog and disables the shutter; resultCallBack later
 * dismisses the dialog, stores the result in the launching intent and finishes.
 */
package com.evrozo.ocr.scanner;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.idcard.TengineID;
import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.evrozo.ocr.scanner.view.ScanBoxView;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

public class WOcrActivity extends CaptureActivity implements View.OnClickListener{
    static {
        // Runs once, when the class loads, and applies process-wide before any instance inflates
        // its layouts.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private ScanBoxView scanBoxView;
    private InfoCollection info;
    /**
     * Local record of the flash state, used to choose the next action and icon in onClick; it is
     * never read back from the camera and starts false.
     */
    private boolean isFlashlightOpen;
    private SurfaceView surfaceView;
    /**
     * Dialog shown while a taken picture is being decoded and dismissed by resultCallBack.
     */
    TipDialog tip;

    @Override
    public void showTip() {
        if (tip != null) {
            tip.show();
        }
    }

    @Override
    protected int getPortraitContentViewIDByCustom() {
        return MDResourcesUtil.getResLayoutID("activity_w_ocr_portrait");
    }

    @Override
    protected int getLandscapeContentViewIDByCustom() {
        return MDResourcesUtil.getResLayoutID("activity_w_ocr_landscape");
    }

    @NonNull
    @Override
    protected ScanBoxView getScanBoxViewByCustom() {
        // Configures the view that onCreate looked up before returning it, so the engine-specific
        // size and tip text are already applied when the caller receives it.
        setWidthHeight(scanBoxView);
        setTipText(scanBoxView);
        return scanBoxView;
    }

    @NonNull
    @Override
    protected SurfaceView getSurfaceViewByCustom() {
        return surfaceView;
    }

    @Override
    protected void resultCallBack(@NonNull InfoCollection data, Bitmap bitmap) {
        this.info = data;
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        // The result goes back under key "info" with result code 601, reusing the launching intent
        // so its original extras travel back too.
        bundle.putSerializable("info", this.info);
        intent.putExtras(bundle);
        setResult(601, intent);
        // Dismisses the dialog shown by the take-picture button so it does not outlive the
        // finishing activity.
        tip.dismiss();
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanBoxView = findViewById(MDResourcesUtil.getResIdID("scanboxview"));
        surfaceView = findViewById(MDResourcesUtil.getResIdID("capture_preview_view"));

        tip = new TipDialog.Builder(this).create();

        findViewById(MDResourcesUtil.getResIdID("capture_close")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_flashlight")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_screen_rotation")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_mode_change")).setOnClickListener(this);
        findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setOnClickListener(this);
        // The MODE extra must be an Integer, because unboxing a missing one throws
        // NullPointerException; in scan mode there is no shutter to press, so the button is
        // removed from the layout.
        if (((Integer) getIntent().getSerializableExtra("MODE")).intValue() == SCAN_MODE) {
            findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the toolbar layout unchanged on devices without a
        // flash.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            findViewById(MDResourcesUtil.getResIdID("capture_flashlight")).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == MDResourcesUtil.getResIdID("capture_flashlight")) {
            if (isFlashlightOpen) {//如果手电筒是开着，就把它关上
                closeFlashLight();
                ((ImageView) findViewById(MDResourcesUtil.getResIdID("capture_flashlight"))).setImageResource(MDResourcesUtil.getResDrawableID("screen_highlight_close"));
                isFlashlightOpen = false;
            } else {//如果手电筒是关着，就打开它
                openFlashLight();
                ((ImageView) findViewById(MDResourcesUtil.getResIdID("capture_flashlight"))).setImageResource(MDResourcesUtil.getResDrawableID("screen_highlight_open"));
                isFlashlightOpen = true;
            }
        } else if (id == MDResourcesUtil.getResIdID("capture_screen_rotation")) {//横竖屏幕改变
            changeScreenOrientation();
        } else if (id == MDResourcesUtil.getResIdID("capture_mode_change")) {//取景方式改变
            if (mode == TAKE_MODE) {
                setScanMode();
                findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setVisibility(View.GONE);
            } else {//扫码模式变成拍照模式
                setTakeMode();
                // Switching back to take mode rereads IS_DECODE_IN_RECT from the intent each time,
                // defaulting to true when it is absent.
                isDecodeInRect =getIntent().getBooleanExtra("IS_DECODE_IN_RECT", true);
                findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setVisibility(View.VISIBLE);
            }
        } else if (id == MDResourcesUtil.getResIdID("capture_close")) {
                this.finish();
        } else if (id == MDResourcesUtil.getResIdID("capture_takepic")) {
            takePicture();
            // Disabled so repeated taps cannot queue more captures; nothing here enables it again,
            // because the activity finishes once resultCallBack runs.
            findViewById(MDResourcesUtil.getResIdID("capture_takepic")).setEnabled(false);

            tip.show();
        }

    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    //设置长宽高
    private ScanBoxView setWidthHeight(ScanBoxView scanBoxView) {
        // Only the plate, driving-licence and vehicle-licence engines get custom sizes, and every
        // other engine keeps the ScanBoxView defaults. Plates use a flatter box (height 35) than
        // the two licence cards (67). The QR-code box is narrower in every case, 65 against 85, at
        // the same height.
        if (getTengineID() == TengineID.TIDLPR) {
            scanBoxView.setBarcodeRectWidth(85);
            scanBoxView.setBarcodeRectHeight(35);

            scanBoxView.setQRCodeRectWidth(65);
            scanBoxView.setQRCodeRectHeight(35);
        } else if (getTengineID() == TengineID.TIDJSZCARD) {
            scanBoxView.setBarcodeRectWidth(85);
            scanBoxView.setBarcodeRectHeight(67);

            scanBoxView.setQRCodeRectWidth(65);
            scanBoxView.setQRCodeRectHeight(67);
        } else if (getTengineID() == TengineID.TIDXSZCARD) {
            scanBoxView.setBarcodeRectWidth(85);
            scanBoxView.setBarcodeRectHeight(67);

            scanBoxView.setQRCodeRectWidth(65);
            scanBoxView.setQRCodeRectHeight(67);
        }
        return scanBoxView;
    }
    //设置提示文本
    private ScanBoxView setTipText(ScanBoxView scanBoxView) {
        // Engines not listed here keep whatever tip text the view already has.
        if (getTengineID() == TengineID.TIDLPR) {//车牌
            scanBoxView.setMyTipText("将车牌放入框内，并对齐边缘");
        } else if (getTengineID() == TengineID.TIDBANK) {     //银行卡
            scanBoxView.setMyTipText("将银行卡放入框内，并对齐边缘");
        } else if (getTengineID() == TengineID.TIDCARD2) {    //身份证
            scanBoxView.setMyTipText("将身份证放入框内，并对齐边缘");
        } else if (getTengineID() == TengineID.TIDXSZCARD) {  //行驶证
            scanBoxView.setMyTipText("将行驶证放入框内，并对齐边缘");
        } else if (getTengineID() == TengineID.TIDJSZCARD) {  //驾驶证
            scanBoxView.setMyTipText("将驾驶证放入框内，并对齐边缘");
        }
        return scanBoxView;
    }
}
