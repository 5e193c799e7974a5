/*
 * Test fixtures for the card scanner. Card texts are encoded as QR codes and drawn into NV21
 * preview frames or PNG pictures. The start method builds a scan screen and opens its camera, and
 * afterwards camera and shadowCamera reach that camera through the screen's camera manager. The
 * waitFor method alternates real sleeps with main-looper runs, so results posted back from the
 * decode thread get handled. The two shadow cameras replace picture taking and camera opening in
 * the tests that declare them.
 */
package com.evrozo.ocr.scanner;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TengineID;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cards made as QR images, camera frames and pictures of them, and the scan screens started as
 * MDYLOCR starts them.
 */
public class Cards {

    /**
     * Each card is key=value lines named after TFieldID constants, and the tests expect the engine
     * to return exactly these as recognised fields.
     */
    public static final String ID_FRONT = "NAME=张三\nSEX=男\nFOLK=汉\nBIRTHDAY=19900101\nADDRESS=北京市东城区\nNUM=110101199001011234";
    public static final String ID_BACK = "ISSUE=北京市公安局\nPERIOD=2020.01.01-2040.01.01";
    public static final String BANK = "TBANK_NUM=6222020200112233445\nTBANK_NAME=工商银行\nTBANK_ORGCODE=01020000\n"
            + "TBANK_CARD_NAME=牡丹卡\nTBANK_CLASS=借记卡";
    /**
     * Frames and pictures are both 640×480, and the tests compare framing rectangles and bitmap
     * widths against these sizes.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /**
     * The UTF-8 hint lets the Chinese values be encoded. The returned matrix is size by size
     * pixels.
     */
    private static BitMatrix qr(String text, int size) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** An NV21 preview frame, white, with the card in its middle, or blank for a null text. */
    public static byte[] frame(String text) throws Exception {
        // NV21 holds a full-size luma plane followed by a half-size chroma plane: 640×480 = 307200
        // luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(data, (byte) 255);
        // Chroma 128 is neutral, so together with luma 255 the frame is plain white.
        Arrays.fill(data, WIDTH * HEIGHT, data.length, (byte) 128);
        if (text != null) {
            BitMatrix matrix = qr(text, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (matrix.get(x, y)) {
                        // Only dark modules are written, as luma 0. The 240-pixel code is offset
                        // by (640−240)/2 = 200 and (480−240)/2 = 120, which centres it.
                        data[(y + 120) * WIDTH + x + 200] = 0;
                    }
                }
            }
        }
        return data;
    }

    /** A PNG picture, white, with the card at (left, top). */
    public static byte[] picture(String text, int left, int top) throws Exception {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        BitMatrix matrix = qr(text, 150);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // A pixel is black only inside the 150×150 square at (left, top) where the code
                // has a dark module. The bounds checks keep matrix.get within the code.
                boolean black = x >= left && y >= top && x < left + 150 && y < top + 150 && matrix.get(x - left, y - top);
                image.setRGB(x, y, black ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static Intent intent(Class<?> screen, TRECAPI engine, TengineID tengineID, int mode) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.pelronor.hybird.module.mdocr", screen.getName());
        intent.putExtra(TRECAPI.class.getSimpleName(), engine);
        intent.putExtra(TengineID.class.getSimpleName(), tengineID);
        intent.putExtra("MODE", mode);
        return intent;
    }

    /** Starts the screen from the intent and creates its surface, which opens the camera. */
    public static <T extends CaptureActivity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        SurfaceView surfaceView = activity.findViewById(MDResourcesUtil.getResIdID("capture_preview_view"));
        // Tests that read the camera or its shadow depend on this call having run.
        activity.surfaceCreated(surfaceView.getHolder());
        return activity;
    }

    public static <T extends CaptureActivity> T start(Class<T> screen, TengineID tengineID, int mode) {
        return start(screen, intent(screen, new TRECAPIImpl(), tengineID, mode));
    }

    public static Camera camera(CaptureActivity activity) {
        // Reads the manager's private camera field by reflection, so renaming that field breaks
        // this at run time, not at compile time.
        return ReflectionHelpers.getField(activity.getCameraManager(), "camera");
    }

    public static ShadowCamera shadowCamera(CaptureActivity activity) {
        return Shadow.extract(camera(activity));
    }

    /** Runs the main looper until the condition holds; the decode thread runs meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds, before the final assertion
        // fails. Sleeping lets the decode thread progress, and idle runs what it posted to the
        // main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A camera that takes the given picture and stops its preview, as a device does. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The field is static, so it stays set across tests, and each test must assign it before
         * clicking the take-picture button.
         */
        public static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // The preview stops before the callback, so the screen must restart it itself. The
            // shutter and raw callbacks are never called, and the jpeg callback receives the PNG
            // bytes from picture.
            stopPreview();
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Failing here sends the screen down its camera-error path, which the dialog test
            // checks.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }
}
