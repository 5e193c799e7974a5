/*
 * Base camera screen for card recognition. Subclasses supply the layouts, the preview SurfaceView
 * and the ScanBoxView, and receive each result through resultCallBack. onCreate reads the engine,
 * the engine type and the MODE settings from the launching Intent. onResume builds a new
 * CameraManager and either opens the camera at once or waits for surfaceCreated; initCamera
 * creates the CaptureActivityHandler only after the driver opens. Results arrive through
 * handleDecode. Switching between scan and take mode reconfigures the shared TRECAPI engine and
 * messages the handler, whose message codes are id resources looked up by name.
 */
package com.evrozo.ocr.scanner;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TengineID;
import com.evrozo.ocr.scanner.camera.CameraManager;
import com.evrozo.ocr.scanner.common.WztUtils;
import com.evrozo.ocr.scanner.decode.CaptureActivityHandler;
import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.evrozo.ocr.scanner.view.ScanBoxView;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.io.IOException;

public abstract class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private final static String TAG = CaptureActivity.class.getSimpleName();

    private CameraManager cameraManager;
    private CaptureActivityHandler handler;
    private InfoCollection lastResult;
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;
    /**
     * Static, so every instance and subclass shares these bitmaps; ZOcrActivity crops takeBitmap
     * when it builds its result.
     */
    public static Bitmap smallBitmap;
    public static Bitmap takeBitmap;

    private IntentSource source;
    private String characterSet;

    private ScanBoxView scanBoxView;

    /**
     * 引擎
     */
    private TRECAPI engine = null;

    /**
     * 引擎类型
     */
    private TengineID tengineID = TengineID.TIDBANK;

    /**
     * The "MODE" Intent extra is compared against these values and held in mode; setScanMode and
     * setTakeMode switch between the first two at run time.
     */
    public static final int SCAN_MODE = 1;
    public static final int TAKE_MODE = 2;
    public static final int SCAN_AND_TAKE_MODE = 3;


    public int mode = SCAN_MODE;
    public boolean isDecodeInRect = false;
    public boolean isSaveToData = false;

    private static final int REQUEST_CODE = 100;
    private static final int PARSE_BARCODE_SUC = 200;
    private static final int PARSE_BARCODE_FAIL = 300;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout follows the orientation reported when the activity is created, so each
        // orientation gets its own layout resource.
        if (WztUtils.getScreenOrientation(CaptureActivity.this) ==
                Configuration.ORIENTATION_PORTRAIT) {
            setContentView(getPortraitContentViewIDByCustom());
        } else {
            setContentView(getLandscapeContentViewIDByCustom());
        }

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);

        // The engine and its type arrive as Serializable extras, each keyed by its class's simple
        // name.
        engine = (TRECAPI) getIntent().getSerializableExtra(TRECAPI.class.getSimpleName());
        tengineID = (TengineID) getIntent().getSerializableExtra(TengineID.class.getSimpleName());

        mode = (Integer) (getIntent().getSerializableExtra("MODE"));
        // isDecodeInRect is read only in take mode and otherwise stays false. isSaveToData
        // defaults to true in take mode and to false otherwise: MODE 2 with no extra gives true,
        // and MODE 1 with no extra gives false.
        if (mode == TAKE_MODE) {
            isDecodeInRect = getIntent().getBooleanExtra("IS_DECODE_IN_RECT", false);
        }
        if (mode == TAKE_MODE) {
            isSaveToData = getIntent().getBooleanExtra("IS_SAVE_TO_DATA", true);
        } else {
            isSaveToData = getIntent().getBooleanExtra("IS_SAVE_TO_DATA", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause closes the driver, so a new CameraManager is built on every resume; the scan box
        // is given the same instance.
        cameraManager = new CameraManager(this);
        scanBoxView = getScanBoxViewByCustom();
        scanBoxView.setCameraManager(cameraManager);
        // Cleared so that initCamera creates a fresh handler for this resume.
        handler = null;
        lastResult = null;
        SurfaceHolder surfaceHolder = getSurfaceViewByCustom().getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
        }

        beepManager.updatePrefs();
        ambientLightManager.start(cameraManager);

        inactivityTimer.onResume();

        // Reset on every resume; onKeyDown needs source to be NONE before Back can restart the
        // preview.
        source = IntentSource.NONE;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        // The handler is stopped and nulled before the camera driver closes, so the next
        // initCamera builds a new one for the new CameraManager.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        ambientLightManager.stop();
        beepManager.close();
        cameraManager.closeDriver();
        // onResume adds the callback only when there is no surface, and this removes it only in
        // that case. While a surface exists the callback stays registered, so surfaceDestroyed can
        // still clear hasSurface.
        if (!hasSurface) {
            SurfaceView surfaceView = getSurfaceViewByCustom();
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back restarts the preview instead of leaving only when no intent source is set
                // and lastResult is held; otherwise it falls through to the default handling.
                if (source == IntentSource.NONE && lastResult != null) {
                    restartPreviewAfterDelay(0L);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
            // Use volume up/down to zoom
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.zoomOut();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.zoomIn();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            DebugLog.e("*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // The first surfaceCreated opens the camera. Further calls are ignored until
        // surfaceDestroyed clears the flag.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
        // surface that is gone.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Marks user activity on the inactivity timer, plays the beep and vibration, then passes the
     * result and bitmap to the subclass.
     */
    public void handleDecode(InfoCollection rawResult, Bitmap barcode,
                             float scaleFactor) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        resultCallBack(rawResult, barcode);
    }

    /**
     * 延时恢复回到取景状态
     *
     * @param delayMS
     */
    public void restartPreviewAfterDelay(long delayMS) {
        // The message code is the id resource named "restart_preview". With no handler nothing is
        // sent, but the scan box is still shown and lastResult is still cleared.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(MDResourcesUtil.getResIdID("restart_preview"), delayMS);
        }
        resetStatusView();
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    public TRECAPI getEngine() {
        return engine;
    }

    public TengineID getTengineID() {
        return tengineID;
    }

    public Handler getHandler() {
        return handler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    private void resetStatusView() {
        scanBoxView.setVisibility(View.VISIBLE);
        lastResult = null;
    }

    public void drawViewfinder() {
        scanBoxView.drawViewfinder();
    }


    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // If the camera is already open, this returns early and keeps the existing driver and
        // handler.
        if (cameraManager.isOpen()) {
            DebugLog.w("initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is created only after openDriver succeeds. onPause nulls it, so there is
            // at most one per resume.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, characterSet, cameraManager);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            DebugLog.w("Unexpected error initializing camera", e);
            displayFrameworkBugMessageAndExit();
        } catch (Exception e) {
            displayFrameworkBugMessageAndExit();
        }
    }

    private void decodeOrStoreSavedBitmap(Bitmap bitmap) {
        // Bitmap isn't used
        Message message = Message.obtain(handler, MDResourcesUtil.getResIdID("decode_succeeded"),
                null);
        handler.sendMessage(message);
    }

    public void displayFrameworkBugMessageAndExit() {
        // camera error
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(MDResourcesUtil.getResStringID("msg_title")));
        builder.setMessage("        "
                + getString(MDResourcesUtil.getResStringID("msg_camera_framework_bug")));
        // The OK button and cancelling both go to a FinishListener for this activity, so either
        // way of dismissing takes the same path.
        builder.setPositiveButton(MDResourcesUtil.getResStringID("button_ok"), new FinishListener(this));
        builder.setOnCancelListener(new FinishListener(this));
        builder.show();
    }

    /**
     * 打开闪光灯
     */
    protected void openFlashLight() {
        // The null check lets this be called before onResume has created the camera manager;
        // closeFlashLight and takePicture check the same way.
        if (cameraManager != null) {
            cameraManager.setTorch(true);
        }
    }

    /**
     * 关闭闪光灯
     */
    protected void closeFlashLight() {
        if (cameraManager != null) {
            cameraManager.setTorch(false);
        }
    }

    /**
     * 设置屏幕是竖屏还是横屏
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE - 横屏
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT - 竖屏
     */
    protected void setScreenOrientation(int screenOrientaion) {
        this.setRequestedOrientation(screenOrientaion);
    }

    /**
     * 转变屏幕
     */
    protected void changeScreenOrientation() {
        // Requests the opposite of the orientation currently reported, e.g. portrait becomes
        // landscape.
        if (WztUtils.getScreenOrientation(CaptureActivity.this) == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 拍照
     */
    protected void takePicture() {
        if (cameraManager != null) {
            cameraManager.startTakePicture();
        }
    }

    /**
     * 设置为扫描模式
     */
    protected void setScanMode() {
        // Checked once without the lock and again inside it, so concurrent callers reconfigure the
        // engine only once per switch.
        if (mode != SCAN_MODE) {
            synchronized (this) {
                if (mode != SCAN_MODE) {
                    mode = SCAN_MODE;
                    // Scan mode sets the recognition mode to 0 for TIDBANK and to 1 for any other
                    // engine type; setTakeMode uses the reverse pair.
                    engine.TR_SetSupportEngine(tengineID);
                    if (tengineID == TengineID.TIDBANK) {
                        engine.TR_SetParam(TParam.T_SET_RECMODE, 0); // 0-Scan
                    } else {
                        engine.TR_SetParam(TParam.T_SET_RECMODE, 1); // 1-Snap
                    }

                    // The camera manager's preview framing rectangle is set to null on every mode
                    // change.
                    getCameraManager().setFramingRectInPreviewNull();

                    Handler handler = getHandler();
                    // If a decode handler exists, it gets a decode_failed message, the same one
                    // restartPictureAfterDelay sends after restarting the preview.
                    if (handler != null) {
                        Message message = Message.obtain(handler, MDResourcesUtil.getResIdID("decode_failed"));
                        message.sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * 设置为拍照模式
     */
    protected void setTakeMode() {
        if (mode != TAKE_MODE) {
            synchronized (this) {
                if (mode != TAKE_MODE) {
                    mode = TAKE_MODE;
                    engine.TR_SetSupportEngine(tengineID);
                    if (tengineID == TengineID.TIDBANK) {
                        engine.TR_SetParam(TParam.T_SET_RECMODE, 1); // 1-Snap
                    } else {
                        engine.TR_SetParam(TParam.T_SET_RECMODE, 0); // 0-Scan
                    }
                    getCameraManager().setFramingRectInPreviewNull();

                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one, such as the UI thread from a click. After 300 ms the
                    // scan box's alignment line and point progress are cleared.
                    final Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            scanBoxView.setAlignmentLine(0);
                            scanBoxView.clearPointProgress();
                        }
                    };
                    handler.postDelayed(r, 300);
                }
            }
        }
    }


    /**
     * 显示提示框
     */
    public void showTip() {

    }

    /**
     * 延时恢复预览并重新解码
     *
     * @param delayMS
     */
    public void restartPictureAfterDelay(long delayMS) {
        // The same Looper rule applies. The activity's handler field is read when the runnable
        // runs, not when it is posted, so if onPause clears the handler during the delay, no
        // message is sent.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getCameraManager().startPreview();
                if (CaptureActivity.this.handler != null) {
                    Message message = Message.obtain(CaptureActivity.this.handler,
                            MDResourcesUtil.getResIdID("decode_failed"));
                    message.sendToTarget();
                }
                scanBoxView.setVisibility(View.VISIBLE);
            }
        };
        handler.postDelayed(runnable, delayMS);
    }


    /**
     * 返回结果提示
     */
    protected abstract void resultCallBack(@NonNull final InfoCollection result, Bitmap bitmap);

    /**
     * 获取自定义的竖屏显示布局资源
     */
    protected abstract int getPortraitContentViewIDByCustom();

    /**
     * 获取自定义的横屏显示布局资源
     */
    protected abstract int getLandscapeContentViewIDByCustom();

    /**
     * onResume calls this on every resume and uses the result at once, so it must return the scan
     * box from the current layout.
     */
    @NonNull
    protected abstract ScanBoxView getScanBoxViewByCustom();

    /**
     * onResume and onPause both use this view's holder, so it must be available from onResume
     * onward.
     */
    @NonNull
    protected abstract SurfaceView getSurfaceViewByCustom();
}
