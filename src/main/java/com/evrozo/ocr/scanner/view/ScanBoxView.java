/*
 * Draws the green scan box that CameraManager reports, with an alignment line inside it, a tip
 * text under it and a row of progress dots. The box comes from getBoxRect: a rectangle centred in
 * the view and sized as percentages of the shorter side, with one pair of sizes for take mode and
 * one for scan mode. addCurrentPointCount redraws with postInvalidate. The tip and alignment
 * setters redraw with invalidate and belong on the UI thread.
 */
package com.evrozo.ocr.scanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evrozo.ocr.scanner.camera.CameraManager;

/**
 * Draws the box that the camera decodes, its tip text, the progress points and the alignment line.
 * The box sizes are percentages of the view's shorter side: the barcode box in scan mode, the QR
 * code box in take mode.
 */
public class ScanBoxView extends View {

    private static final int MAX_POINT_COUNT = 6;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private CameraManager cameraManager;

    private int mBarcodeRectWidth = 85;
    private int mBarcodeRectHeight = 54;
    private int mQRCodeRectWidth = 65;
    private int mQRCodeRectHeight = 41;
    private String myTipText = "将证件放入框内，并对齐边缘";
    /**
     * 对齐线到框顶的距离
     */
    private int alignmentLine;
    /**
     * 解码次数，决定进度点的个数
     */
    private volatile int currentPointCount;

    public ScanBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void setBarcodeRectWidth(int mBarcodeRectWidth) {
        this.mBarcodeRectWidth = mBarcodeRectWidth;
    }

    public void setBarcodeRectHeight(int mBarcodeRectHeight) {
        this.mBarcodeRectHeight = mBarcodeRectHeight;
    }

    public void setQRCodeRectWidth(int mQRCodeRectWidth) {
        this.mQRCodeRectWidth = mQRCodeRectWidth;
    }

    public void setQRCodeRectHeight(int mQRCodeRectHeight) {
        this.mQRCodeRectHeight = mQRCodeRectHeight;
    }

    public void setMyTipText(String myTipText) {
        this.myTipText = myTipText;
        invalidate();
    }

    public void setAlignmentLine(int alignmentLine) {
        this.alignmentLine = alignmentLine;
        invalidate();
    }

    /**
     * 解码线程每解一帧调用一次
     */
    public void addCurrentPointCount() {
        // postInvalidate lets this method be called from the decode thread; the main thread
        // redraws later.
        currentPointCount++;
        postInvalidate();
    }

    public void clearPointProgress() {
        currentPointCount = 0;
        invalidate();
    }

    public void drawViewfinder() {
        invalidate();
    }

    /**
     * 框在本视图中的位置，居中
     */
    public Rect getBoxRect(boolean takeMode) {
        int side = Math.min(getWidth(), getHeight());
        // E.g. a 1080x1920 view has side 1080. Scan mode gives 1080*85/100=918 by 1080*54/100=583,
        // and take mode gives 702 by 442. The scan box is then centred at left (1080-918)/2=81,
        // top (1920-583)/2=668.
        int width = side * (takeMode ? mQRCodeRectWidth : mBarcodeRectWidth) / 100;
        int height = side * (takeMode ? mQRCodeRectHeight : mBarcodeRectHeight) / 100;
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setCameraManager is called, because the box comes from the camera
        // manager.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        // Sizes are in dp times density; e.g. at density 3 the stroke is 6 px and the tip text
        // sits 72 px below the box.
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(frame, paint);
        // alignmentLine is a pixel offset from the box top; 0 draws the line on the top edge.
        canvas.drawLine(frame.left, frame.top + alignmentLine, frame.right, frame.top + alignmentLine, paint);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(myTipText, frame.centerX(), frame.bottom + 24 * density, paint);
        // The dot count cycles through 0..6; e.g. after 9 frames 9 % 7 = 2 dots show. The dots are
        // 12 dp apart and centred on the box: for i in 0..5 the offset is (2i-5)*6 dp, from -30 to
        // +30 dp.
        for (int i = 0; i < currentPointCount % (MAX_POINT_COUNT + 1); i++) {
            canvas.drawCircle(frame.centerX() + (2 * i - MAX_POINT_COUNT + 1) * 6 * density,
                    frame.bottom + 40 * density, 3 * density, paint);
        }
    }
}
