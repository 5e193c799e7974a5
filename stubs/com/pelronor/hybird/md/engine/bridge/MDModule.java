/*
 * Stand-in for the hybrid app engine's module base class (the engine is not served): the members
 * the project calls, no more.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MDModule {

    protected Context mContext;
    private MDWebview mdWebview;

    public MDModule(Context context, MDWebview mdWebview) {
        this.mContext = context;
        this.mdWebview = mdWebview;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) mContext).startActivityForResult(intent, requestCode);
    }

    /**
     * The host hands the results of the module's activities back here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied.toArray(new String[0]));
        }
    }

    public void showPermissionDialog(String msg, String title) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage("请在设置中打开" + msg)
                .setPositiveButton("去设置", (dialog, which) -> mContext.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mContext.getPackageName(), null))))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Runs the page's callback with the result.
     */
    public void excuteCallback(CallbackInfo callbackInfo) {
        mdWebview.evaluateJavascript(callbackInfo.callbackId + "(" + JSONObject.quote(callbackInfo.data) + ", "
                + (callbackInfo.error == null ? "null" : JSONObject.quote(callbackInfo.error)) + ")", null);
    }

    public void excuteCallbackOnMainThread(final CallbackInfo callbackInfo) {
        new Handler(Looper.getMainLooper()).post(() -> excuteCallback(callbackInfo));
    }

    public void clean() {
    }
}
