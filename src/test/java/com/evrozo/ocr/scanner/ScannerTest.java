/*
 * Robolectric tests that drive the scanner screens end to end. Each test starts ZOcrActivity or
 * WOcrActivity through Cards and feeds it a preview frame, a taken picture, a click, a key or a
 * sensor event. It then checks the result code, the InfoCollection in the result intent, or the
 * camera state. PictureCamera is the Camera shadow for the class, and one test also declares
 * BusyCamera. Decoding finishes off the main thread, so tests wait with Cards.waitFor before
 * asserting.
 */
package com.evrozo.ocr.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.idcard.TFieldID;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.ralvovan.ocrmssdk.ZOcrActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.evrozo.ocr.scanner.Cards.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Cards.PictureCamera.class)
public class ScannerTest {

    private static View view(Activity activity, String id) {
        return activity.findViewById(MDResourcesUtil.getResIdID(id));
    }

    private static InfoCollection info(Activity activity) {
        // The screen returns its recognised fields as a Serializable InfoCollection under the
        // "info" extra of its result intent.
        return (InfoCollection) shadowOf(activity).getResultIntent().getSerializableExtra("info");
    }

    @Test
    public void scanModeDecodesFramesUntilACardIsFound() throws Exception {
        // The static takeBitmap is cleared first, so a bitmap left by another test cannot satisfy
        // the width check below.
        CaptureActivity.takeBitmap = null;
        ZOcrActivity activity = start(ZOcrActivity.class, TengineID.TIDCARD2, CaptureActivity.SCAN_MODE);
        assertEquals(View.GONE, view(activity, "capture_takepic").getVisibility());
        assertEquals(View.GONE, view(activity, "capture_flashlight").getVisibility());
        Camera camera = camera(activity);
        ShadowCamera shadowCamera = shadowCamera(activity);
        assertTrue(shadowCamera.isPreviewing());

        // a frame with no card asks for the next one
        shadowCamera.invokePreviewCallback(frame(null));
        // With the one-shot callback cleared, the wait below passes only once the screen registers
        // a new callback, which shows that the blank frame led it to ask for another.
        camera.setOneShotPreviewCallback(null);
        waitFor(() -> ReflectionHelpers.getField(shadowCamera, "previewCallback") != null);
        assertFalse(activity.isFinishing());

        shadowCamera.invokePreviewCallback(frame(ID_FRONT));
        waitFor(activity::isFinishing);
        assertEquals(ZOcrActivity.RESULT_SCAN_IDCAD_OK, shadowOf(activity).getResultCode());
        assertEquals("张三", info(activity).getFieldString(TFieldID.NAME));
        assertEquals("110101199001011234", info(activity).getFieldString(TFieldID.NUM));
        // In scan mode the reported rectangle is the whole 640×480 frame.
        assertArrayEquals(new int[]{0, 0, WIDTH, HEIGHT}, info(activity).getFramingRectIntArr());
        assertEquals(WIDTH, CaptureActivity.takeBitmap.getWidth());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void takeModeDecodesTheBoxOfThePicture() throws Exception {
        // With IS_DECODE_IN_RECT set, the reported rectangle is the framing box mapped into the
        // picture, not the full picture.
        ZOcrActivity activity = start(ZOcrActivity.class, intent(ZOcrActivity.class, new TRECAPIImpl(),
                TengineID.TIDBANK, CaptureActivity.TAKE_MODE).putExtra("IS_DECODE_IN_RECT", true));
        // (640−150)/2 = 245 and (480−150)/2 = 165 centre the 150-pixel code, so it falls inside
        // the framing box.
        PictureCamera.picture = picture(BANK, 245, 165);
        view(activity, "capture_takepic").performClick();
        // The button is disabled as soon as it is clicked, so no second click reaches it while
        // this picture is decoded.
        assertFalse(view(activity, "capture_takepic").isEnabled());

        waitFor(activity::isFinishing);
        assertEquals(ZOcrActivity.RESULT_SCAN_BANK_OK, shadowOf(activity).getResultCode());
        assertEquals("6222020200112233445", info(activity).getFieldString(TFieldID.TBANK_NUM));
        Rect box = activity.getCameraManager().getFramingRectInPicture(WIDTH, HEIGHT);
        assertArrayEquals(new int[]{box.left, box.top, box.right, box.bottom}, info(activity).getFramingRectIntArr());
        // The box is narrower than the picture, yet the kept bitmap is still the full 640-pixel
        // picture.
        assertTrue(box.width() < WIDTH);
        assertEquals(WIDTH, CaptureActivity.takeBitmap.getWidth());
    }

    @Test
    public void aPictureWithNoCardInTheBoxShowsTheTipAndRestartsThePreview() throws Exception {
        WOcrActivity activity = start(WOcrActivity.class, intent(WOcrActivity.class, new TRECAPIImpl(),
                TengineID.TIDCARD2, CaptureActivity.TAKE_MODE).putExtra("IS_DECODE_IN_RECT", true));
        // At (0, 0) the code sits in the top-left corner, outside the framing box, so decoding in
        // the box finds no card.
        PictureCamera.picture = picture(ID_FRONT, 0, 0);
        view(activity, "capture_takepic").performClick();
        // The tip is dismissed right after the click, so the wait below passes only if the failed
        // decode shows it again.
        activity.tip.dismiss();

        waitFor(() -> activity.tip.isShowing());
        // PictureCamera stopped the preview. It is still off here and on again once the main
        // looper has run two seconds ahead, and the screen stays open.
        assertFalse(shadowCamera(activity).isPreviewing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowCamera(activity).isPreviewing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void buttonsAndKeysWorkTheCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ZOcrActivity activity = start(ZOcrActivity.class, TengineID.TIDCARD2, CaptureActivity.SCAN_MODE);
        Camera.Parameters parameters = camera(activity).getParameters();
        // These values are set on the Parameters object the test holds, and the assertions read
        // the same object. The test therefore relies on the screen's changes landing there. Flash
        // modes are off and torch, and zoom runs from 0 up to 5.
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "5");
        parameters.set("zoom", "0");

        ImageView flashlight = (ImageView) view(activity, "capture_flashlight");
        flashlight.performClick();
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(MDResourcesUtil.getResDrawableID("ic_flash_open"),
                shadowOf(flashlight.getDrawable()).getCreatedFromResId());
        flashlight.performClick();
        assertEquals("off", parameters.getFlashMode());
        assertEquals(MDResourcesUtil.getResDrawableID("ic_flash_close"),
                shadowOf(flashlight.getDrawable()).getCreatedFromResId());

        // Volume up and down move zoom by one, 0 to 1 and back. Every key here returns true, so
        // the screen consumes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(1, parameters.getZoom());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(0, parameters.getZoom());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, null));

        // The mode button toggles between take and scan mode, and the take button is visible only
        // in take mode.
        view(activity, "capture_mode_change").performClick();
        assertEquals(CaptureActivity.TAKE_MODE, activity.mode);
        assertEquals(View.VISIBLE, view(activity, "capture_takepic").getVisibility());
        view(activity, "capture_mode_change").performClick();
        assertEquals(CaptureActivity.SCAN_MODE, activity.mode);
        assertEquals(View.GONE, view(activity, "capture_takepic").getVisibility());

        view(activity, "capture_screen_rotation").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        view(activity, "capture_close").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = Cards.BusyCamera.class)
    public void aCameraThatCannotOpenShowsADialogThatEndsTheScreen() {
        // BusyCamera throws on open, and the screen answers with an AlertDialog whose message
        // contains the msg_camera_framework_bug text.
        ZOcrActivity activity = start(ZOcrActivity.class, TengineID.TIDCARD2, CaptureActivity.SCAN_MODE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains(activity.getString(MDResourcesUtil.getResStringID("msg_camera_framework_bug"))));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wOcrSizesTheBoxForItsEngineAndReturns601() throws Exception {
        WOcrActivity activity = start(WOcrActivity.class, TengineID.TIDLPR, CaptureActivity.SCAN_MODE);
        View scanBoxView = view(activity, "scanboxview");
        // The box is 85% by 35% of the scan box view's shorter side. With a side of 480 that gives
        // 408 by 168.
        int side = Math.min(scanBoxView.getWidth(), scanBoxView.getHeight());
        Rect box = activity.getCameraManager().getFramingRect();
        assertEquals(side * 85 / 100, box.width());
        assertEquals(side * 35 / 100, box.height());
        // myTipText is read by reflection, so renaming that field breaks this test at run time.
        assertEquals("将车牌放入框内，并对齐边缘", ReflectionHelpers.getField(scanBoxView, "myTipText"));

        // Even with TIDLPR selected, the frame holds the ID back card, and the test expects its
        // ISSUE field back under result code 601.
        shadowCamera(activity).invokePreviewCallback(frame(ID_BACK));
        waitFor(activity::isFinishing);
        assertEquals(601, shadowOf(activity).getResultCode());
        assertEquals("北京市公安局", info(activity).getFieldString(TFieldID.ISSUE));
    }

    @Test
    public void darknessTurnsTheTorchOnAndInactivityEndsTheScreen() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The light sensor is added before the screen starts, so it exists when the screen
        // registers for light readings.
        shadowOf(sensorManager).addSensor(light);
        ZOcrActivity activity = start(ZOcrActivity.class, TengineID.TIDBANK, CaptureActivity.SCAN_MODE);
        Camera.Parameters parameters = camera(activity).getParameters();
        parameters.set("flash-mode-values", "off,torch");

        // A reading of 10 turns the torch on and one of 1000 turns it off, so the threshold lies
        // between them.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{10f}).build());
        assertEquals("torch", parameters.getFlashMode());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{1000f}).build());
        assertEquals("off", parameters.getFlashMode());

        // Five minutes of looper time with no scan is enough for the screen to close itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(activity.isFinishing());
    }
}
