/*
 * Handler that runs recognition work on the looper of the thread it was created on and reports
 * each result to the activity's handler. handleMessage dispatches on ids resolved at runtime
 * through MDResourcesUtil. A decode message carries a preview frame, take_picture carries a
 * captured picture, and quit stops the loop. Each job builds an IEngineDecodeType from the
 * activity's engine id via DecodeFactory, then posts decode_succeeded or decode_failed with the
 * InfoCollection as obj.
 */
package com.evrozo.ocr.scanner.decode;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrozo.ocr.scanner.CaptureActivity;
import com.evrozo.ocr.scanner.DebugLog;
import com.evrozo.ocr.scanner.engine.DecodeFactory;
import com.evrozo.ocr.scanner.engine.IEngineDecodeType;
import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

import java.io.ByteArrayOutputStream;

final class DecodeHandler extends Handler {
	private static final String TAG = DecodeHandler.class.getSimpleName();
	private final CaptureActivity activity;
	/**
	 * Cleared on quit so that messages still queued behind it are dropped instead of decoded.
	 */
	private boolean running = true;

	DecodeHandler(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		// The ids come from resources at runtime rather than compile-time constants, which is why
		// this is an if-chain and not a switch.
		if (message.what == MDResourcesUtil.getResIdID("decode")) {
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == MDResourcesUtil.getResIdID("quit")) {
			running = false;
			// Quits the current thread's looper, which ends the loop this handler runs on.
			Looper.myLooper().quit();
		} else if (message.what == MDResourcesUtil.getResIdID("take_picture")) {
			picDecode((byte[]) message.obj, message.arg1, message.arg2);
		}
	}

	private void decode(byte[] jpeg, int width, int height) {

		// Every frame attempt bumps the scan box's count before decoding, whether or not the
		// decode succeeds.
		long start = System.currentTimeMillis();
		// 添加解码次数
		activity.getScanBoxView().addCurrentPointCount();
		// A fresh decoder is built for each message, so a change to the activity's engine id
		// applies from the next frame on.
		IEngineDecodeType decodeType = new DecodeFactory().create(activity.getTengineID());
		InfoCollection info = decodeType.decodeByBitmap(jpeg,
		width, height, activity, activity.getEngine());

		// When the activity has no handler, the result is dropped without notice.
		Handler handler = activity.getHandler();
		if (info != null) {
			DebugLog.d("Found in " + (System.currentTimeMillis() - start) + " ms");
			if (handler != null) {
				Message message = Message.obtain(handler, MDResourcesUtil.getResIdID("decode_succeeded"), info);
				// Attaches an empty Bundle; the result itself travels in obj.
				message.setData(new Bundle());
				message.sendToTarget();
			}
		} else {
			if (handler != null) {
				Message message = Message.obtain(handler, MDResourcesUtil.getResIdID("decode_failed"));
				message.sendToTarget();
			}
		}
	}

	private static void bundleThumbnail(byte[] data, Bundle bundle, int width, int height) {
		long start = System.currentTimeMillis();

		// Treats data as an NV21 frame of width by height and compresses the whole frame to JPEG
		// at quality 100. It then decodes that JPEG into an RGB_565 bitmap and re-encodes it at
		// quality 100. The bytes are stored under barcode_bitmap with a scale factor of 1.0, since
		// no downscaling happens.
		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
		ByteArrayOutputStream outputstr = new ByteArrayOutputStream();
		yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, outputstr);
		Options option = new Options();
		option.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeByteArray(outputstr.toByteArray(), 0, outputstr.toByteArray().length,
				option);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 100, out);
		bundle.putByteArray("barcode_bitmap", out.toByteArray());
		bundle.putFloat("barcode_scaled_factor", 1.0f);
		DebugLog.i("bundleThumbnail time:" + (System.currentTimeMillis() - start) + "ms");
	}

	private void picDecode(byte[] picToBytes, int width, int height) {
		long start = System.currentTimeMillis();

		IEngineDecodeType decodeType = new DecodeFactory().create(activity.getTengineID()); //引用静态工厂类
		InfoCollection info = decodeType.decodeByPicture(picToBytes, 
				width, height, activity, activity.getEngine());

		Handler handler = activity.getHandler();
		if (info != null) {
			DebugLog.d("Found in " + (System.currentTimeMillis() - start) + " ms");
			if (handler != null) {
				Message message = Message.obtain(handler, MDResourcesUtil.getResIdID("decode_succeeded"), info);
				message.setData(new Bundle());
				message.sendToTarget();
			}
		} else {
			// Failure is still posted as decode_succeeded, with a null obj, so the receiver gets
			// the same message for every picture and must handle a null InfoCollection.
			if (handler != null) {
				DebugLog.d("Found in " + (System.currentTimeMillis() - start) + " ms");
				Message message = Message.obtain(handler, MDResourcesUtil.getResIdID("decode_succeeded"), info);
				message.setData(new Bundle());
				message.sendToTarget();
			}
		}
	}

	private static void bundleThumbnail2(byte[] data, Bundle bundle, int width, int height) {
		Options option = new Options();

		option.inPreferredConfig = Bitmap.Config.RGB_565;
		// Unlike bundleThumbnail, data here must already be an encoded image that BitmapFactory
		// can read; it is only decoded to RGB_565 and re-encoded as JPEG at quality 100.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 100, out);
		bundle.putByteArray("barcode_bitmap", out.toByteArray());
		bundle.putFloat("barcode_scaled_factor", 1.0f);
	}
}
