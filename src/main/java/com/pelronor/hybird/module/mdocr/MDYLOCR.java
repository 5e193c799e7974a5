/*
 * Bridges a web view's JavaScript calls to an on-device card recognition engine for ID cards and
 * bank cards, either by live camera scan or from a gallery picture. Each public entry point stores
 * the JS callback id in allCallback, asks for camera and storage permission, then launches
 * ZOcrActivity or the system image picker with a request code. onActivityResult sorts the returned
 * result by result code and request code. It reads the recognized fields from an InfoCollection or
 * from OcrForPath callbacks and wraps them in the JSON envelope built by getJsonObj. The shared
 * TRECAPI engine is started in the constructor and released in clean(), so recognition calls must
 * fall between the two.
 */
package com.pelronor.hybird.module.mdocr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.ralvovan.ocrmssdk.AppUtil;
import com.ralvovan.ocrmssdk.OcrForPath;
import com.ralvovan.ocrmssdk.ZOcrActivity;
import com.evrozo.ocr.scanner.CaptureActivity;
import com.evrozo.ocr.scanner.callback.BankCardCallback;
import com.evrozo.ocr.scanner.callback.IDCardCallback;
import com.evrozo.ocr.scanner.engine.InfoCollection;
import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MDYLOCR extends MDModule {

    /**
     * Request codes passed to startActivityForResult. Only the two gallery codes are checked again
     * in onActivityResult; the camera results are told apart by ZOcrActivity's own result codes.
     */
    private static final int REQUEST_ID_SCAN = 11;
    private static final int REQUEST_BANK_SCAN = 12;
    private static final int SELECET_A_PICTURE_ID = 13;
    private static final int SELECET_A_PICTURE_BANK = 14;
    /**
     * Key argument handed to TR_StartUP when the engine starts.
     */
    private static final String TimeKey = "";
    /**
     * Last envelope built by getJsonObj. Each call replaces it, so it only holds the most recent
     * response.
     */
    private JSONObject resultObj = null;
    /**
     * Single recognition engine shared by the camera and gallery flows. Each scan call switches
     * its supported engine type before launching, so ID and bank settings are reapplied on every
     * call.
     */
    private TRECAPI engine = new TRECAPIImpl();
    /**
     * Callback id of the pending request. Every entry point overwrites it, so only one request can
     * be outstanding: a second call made before the first result arrives sends both results to the
     * second callback.
     */
    private String allCallback = null;
    /**
     * Created lazily by the image-based entry points and reused afterwards. The gallery branches
     * of onActivityResult rely on it already existing.
     */
    private OcrForPath mOcrForPath;
    /**
     * Text shown in the permission dialog when camera or storage permission is refused (camera
     * permission, read storage permission).
     */
    private String permissionMsg = "相机权限、读取存储权限";


    /**
     * Starts the engine at once through init(), so it is ready before any JS call. A failed start
     * is only logged, not thrown.
     */
    public MDYLOCR(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
        init();
    }

    /**
     * Requests CAMERA and READ_EXTERNAL_STORAGE together and runs the given action only when both
     * are granted. On refusal it shows the explanation dialog and reports code 404 with message
     * 未授权 (unauthorized) to the current allCallback, so callers must set allCallback before
     * calling this.
     */
    public void initPermison(final IPermission iPermission) {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        setPermiss(permissions, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                iPermission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] str) {
                showPermissionDialog(permissionMsg, "");
                handleCallbackOnUi(getJsonObj(404, "未授权", ""), allCallback);
            }
        });
    }

    public void init() {

        initEngine();
    }

    /**
     * Live ID card scan: after permission, switches the engine to TIDCARD2 and passes the engine
     * and engine id to ZOcrActivity in scan mode, expecting RESULT_SCAN_IDCAD_OK back. The
     * parameters argument is not read.
     */
    public void scanIDCard(String parameters, final String callback) {
        allCallback = callback;
        initPermison(new IPermission() {
            public void onPermissionGranted() {
                engine.TR_SetSupportEngine(TengineID.TIDCARD2);
                Intent cameraIntent = new Intent(mContext, ZOcrActivity.class);
                cameraIntent.putExtra(TRECAPI.class.getSimpleName(), engine);
                cameraIntent.putExtra(TengineID.class.getSimpleName(), TengineID.TIDCARD2);
                cameraIntent.putExtra("MODE", CaptureActivity.SCAN_MODE);
                // Recognition mode is 1 here versus 0 for bank cards. It is set before the
                // activity starts so that the scan runs in this mode.
                engine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                startActivityForResult(cameraIntent, REQUEST_ID_SCAN);
            }
        });
    }

    /**
     * Same flow as scanIDCard, but for bank cards: engine TIDBANK, recognition mode 0, and a
     * RESULT_SCAN_BANK_OK result.
     */
    public void scanBankCard(String parameters, final String callback) {
        allCallback = callback;
        initPermison(new IPermission() {
            public void onPermissionGranted() {
                engine.TR_SetSupportEngine(TengineID.TIDBANK);
                Intent cameraIntent = new Intent(mContext, ZOcrActivity.class);
                cameraIntent.putExtra(TRECAPI.class.getSimpleName(), engine);
                cameraIntent.putExtra(TengineID.class.getSimpleName(), TengineID.TIDBANK);
                cameraIntent.putExtra("MODE", CaptureActivity.SCAN_MODE);
                engine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                startActivityForResult(cameraIntent, REQUEST_BANK_SCAN);
            }
        });
    }

    /**
     * Picks an ID card image from the gallery. The result comes back with request code
     * SELECET_A_PICTURE_ID and is decoded by OcrForPath.
     */
    public void detectIDCardByImage(String parameters, final String callback) {
        allCallback = callback;
        initPermison(new IPermission() {
            public void onPermissionGranted() {
                if (mOcrForPath == null) {
                    mOcrForPath = new OcrForPath(mContext);
                }
                selectImageForAll(SELECET_A_PICTURE_ID);
            }
        });
    }

    /**
     * Bank card counterpart of detectIDCardByImage, using request code SELECET_A_PICTURE_BANK.
     */
    public void detectBankCardByImage(String parameters, final String callback) {
        allCallback = callback;
        initPermison(new IPermission() {
            public void onPermissionGranted() {
                if (mOcrForPath == null) {
                    mOcrForPath = new OcrForPath(mContext);
                }
                selectImageForAll(SELECET_A_PICTURE_BANK);
            }
        });
    }

    /**
     * Opens the system picker limited to images on external media. The chosen content Uri comes
     * back in onActivityResult as data.getData().
     */
    private void selectImageForAll(int requestCode) {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intentFromGallery, requestCode);
    }

    /**
     * Starts the engine with the module's context. TR_TIME_OUT (engine expired) and TR_FAIL are
     * each logged, and any other status is taken as success. Nothing is reported to JavaScript in
     * any of these cases.
     */
    private void initEngine() {
        // 初始化识别引擎
        engine.TR_GetEngineTimeKey();
        TStatus res = engine.TR_StartUP(mContext, TimeKey);
        if (res == TStatus.TR_TIME_OUT) {
            MDModlueUtil.log("mdOCR<-----引擎过期");
        } else if (res == TStatus.TR_FAIL) {
            MDModlueUtil.log("mdOCR<-----引擎初始化失败");
        }
    }

    /**
     * Handles results for all four request codes, and branch order matters. A cancel from any
     * screen is handled first and sent through handleCallback. The two scan results are matched
     * next, by result code alone, and only then the gallery picks, by request code plus RESULT_OK.
     * A result that matches no branch produces no callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            handleCallback(getJsonObj(-1, "用户取消", ""), allCallback);
        } else if (resultCode == ZOcrActivity.RESULT_SCAN_IDCAD_OK) {
            Bundle bundle = data.getExtras();
            InfoCollection info = (InfoCollection) bundle.getSerializable("info");
            // The ID scan image comes from CaptureActivity's static takeBitmap, not from the
            // intent. Type 0 selects the ID card layout in sendScanResult.
            sendScanResult(info, 0, CaptureActivity.takeBitmap);
        } else if (resultCode == ZOcrActivity.RESULT_SCAN_BANK_OK) {
            Bundle bundle = data.getExtras();
            InfoCollection info = (InfoCollection) bundle.getSerializable("info");
            // Type 1 selects the bank card layout.
            sendScanResult(info, 1, CaptureActivity.takeBitmap);
        } else if (requestCode == SELECET_A_PICTURE_ID && resultCode == Activity.RESULT_OK) {
            Uri picUri = data.getData();
            // The content Uri is resolved to a file path because OcrForPath decodes by path.
            String picPath = AppUtil.getPath(mContext, picUri);
            MDModlueUtil.log("身份证图片路径：" + picPath);
            // One callback object serves both card sides: the front reports personal fields, and
            // the back reports the issuing authority and validity period. A null name or issue is
            // the failure signal and yields code -1.
            mOcrForPath.decodeTIDCARD2ByPath(picPath, engine, new IDCardCallback() {
                @Override
                public void onIDFrontResult(String name, String sex, String nation, String birthday, String address, String id, Bitmap idphoto) {
                    if (name != null) {
                        String cardImage = null;
                        if (idphoto != null) {
                            // The photo is optional. When it is missing, cardImage stays null, and
                            // JSONObject.put with a null value removes the key, so the JS side
                            // sees no cardImage field.
                            cardImage = bitmapToBase64(idphoto);
                        }
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("faceImage", "");
                            obj.put("cardImage", cardImage);
                            obj.put("name", name);
                            obj.put("sex", sex);
                            obj.put("folk", nation);
                            obj.put("birthday", birthday);
                            obj.put("address", address);
                            obj.put("num", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handleCallbackOnUi(getJsonObj(0, "识别成功！", obj.toString()), allCallback);
                    } else {
                        handleCallbackOnUi(getJsonObj(-1, "识别失败！", ""), allCallback);
                    }
                }

                @Override
                public void onIDBackResult(String issue, String period, Bitmap idphoto) {
                    if (issue != null) {
                        String cardImage = null;
                        if (idphoto != null) {
                            cardImage = bitmapToBase64(idphoto);
                        }
                        JSONObject obj = new JSONObject();
                        try {
                            // The back-side payload has at most three keys: cardImage, issue and
                            // period.
                            obj.put("cardImage", cardImage);
                            obj.put("issue", issue);
                            obj.put("period", period);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handleCallbackOnUi(getJsonObj(0, "识别成功！", obj.toString()), allCallback);
                    } else {
                        handleCallbackOnUi(getJsonObj(-1, "识别失败！", ""), allCallback);
                    }
                }
            });
        } else if (requestCode == SELECET_A_PICTURE_BANK && resultCode == Activity.RESULT_OK) {
            Uri picUri = data.getData();
            String picPath = AppUtil.getPath(mContext, picUri);
            MDModlueUtil.log("银行卡图片路径：" + picPath);
            // Bank picture decoding. The card number is the success signal; other fields that come
            // back null are dropped from the JSON by put.
            mOcrForPath.decodeTIDBANKByPath(picPath, engine, new BankCardCallback() {
                @Override
                public void onBankResult(String number, String bankName, String orgCode, String cardName, String cardClass, Bitmap bitmap) {
                    // On failure a toast is shown and the JS callback gets -1.
                    if (number != null) {
                        String image = null;
                        if (bitmap != null) {
                            image = bitmapToBase64(bitmap);
                        }
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("bankCardImage", image);
                            obj.put("bank_num", number);
                            obj.put("bank_name", bankName);
                            obj.put("bank_orgcode", orgCode);
                            obj.put("bank_class", cardClass);
                            obj.put("card_name", cardName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handleCallbackOnUi(getJsonObj(0, "识别成功！", obj.toString()), allCallback);
                    } else {
                        Toast.makeText(mContext, "识别失败", Toast.LENGTH_SHORT).show();
                        handleCallbackOnUi(getJsonObj(-1, "识别失败！", ""), allCallback);
                    }
                }
            });
        }
    }

    /**
     * Encodes a bitmap as JPEG at quality 100 and returns it as Base64 text. Base64.DEFAULT
     * inserts line breaks into long output, so the JS side must tolerate newlines. Returns null
     * for a null bitmap or on an IOException.
     */
    private static String bitmapToBase64(Bitmap bitmap) {

        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // toByteArray still works after close, because closing a ByteArrayOutputStream has
                // no effect on its buffer.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds the result JSON and sends the success callback on the main thread. A type of 0 means
     * ID card; any other value is treated as a bank card.
     */
    private void sendScanResult(InfoCollection infos, int type, Bitmap bitmap) {
        // For an ID card, front and back fields are read alike. The camera response can therefore
        // hold ten keys (faceImage through period), where the gallery front response holds eight.
        // Keys whose value is null are left out by JSONObject.put.
        resultObj = new JSONObject();
        if (type == 0) {
            // 身份证识别结果
            String name = infos.getFieldString(TFieldID.NAME);
            String sex = infos.getFieldString(TFieldID.SEX);
            String nation = infos.getFieldString(TFieldID.FOLK);
            String birthday = infos.getFieldString(TFieldID.BIRTHDAY);
            String address = infos.getFieldString(TFieldID.ADDRESS);
            String id = infos.getFieldString(TFieldID.NUM);
            String issue = infos.getFieldString(TFieldID.ISSUE);
            String period = infos.getFieldString(TFieldID.PERIOD);

            String cardImage = null;
            if (bitmap != null) {
                cardImage = bitmapToBase64(bitmap);
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("faceImage", "");
                obj.put("cardImage", cardImage);
                obj.put("name", name);
                obj.put("sex", sex);
                obj.put("folk", nation);
                obj.put("birthday", birthday);
                obj.put("address", address);
                obj.put("num", id);
                obj.put("issue", issue);
                obj.put("period", period);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // As on the gallery path, the payload is turned into a string and nested under date,
            // so JS parses it twice.
            handleCallbackOnUi(getJsonObj(0, "识别成功！", obj.toString()), allCallback);
        } else {
            // 银行卡识别结果
            String bankNumber = infos.getFieldString(TFieldID.TBANK_NUM);
            String bankName = infos.getFieldString(TFieldID.TBANK_NAME);
            String orgCode = infos.getFieldString(TFieldID.TBANK_ORGCODE);
            String cardName = infos.getFieldString(TFieldID.TBANK_CARD_NAME);
            String cardClass = infos.getFieldString(TFieldID.TBANK_CLASS);

            String image = null;
            if (bitmap != null) {
                image = bitmapToBase64(bitmap);
            }
            JSONObject obj = new JSONObject();
            try {
                // Key names match the gallery bank branch, so JS can treat camera and gallery bank
                // results alike.
                obj.put("bankCardImage", image);
                obj.put("bank_num", bankNumber);
                obj.put("bank_name", bankName);
                obj.put("bank_orgcode", orgCode);
                obj.put("bank_class", cardClass);
                obj.put("card_name", cardName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handleCallbackOnUi(getJsonObj(0, "识别成功！", obj.toString()), allCallback);
        }
    }

    private Bitmap getCropBitmap(InfoCollection infocollection) {
        int[] ints = infocollection.getFramingRectIntArr();
        Rect r = new Rect(ints[0], ints[1], ints[2], ints[3]);
        Bitmap cropBp = null;
        if (CaptureActivity.takeBitmap != null) {
            int x = r.left;
            int y = r.top;
            int cWidth = r.right - r.left;
            int cHeight = r.bottom - r.top;
            cropBp = Bitmap.createBitmap(CaptureActivity.takeBitmap, x, y, cWidth, cHeight);
        }
        return cropBp;
    }

    /**
     * Releases the engine before the base cleanup. The engine is not started again afterwards, so
     * no new recognition should begin after this call.
     */
    @Override
    public void clean() {
        if (engine != null) {
            engine.TR_ClearUP();
        }
        super.clean();
    }

    private void isNull(String str){
        if (MDTextUtil.isEmpty(str)){
            MDModlueUtil.log("参数不能为空！");
        }
    }

    /**
     * Builds the envelope every callback uses: code, msg, and the payload under the key date.
     * Codes used here are 0 for success, -1 for cancel or failure, and 404 for refused permission.
     * Example: getJsonObj(-1, "用户取消", "") gives code -1, date "" and msg 用户取消 (user cancelled).
     * When MDTextUtil.isEmpty reports msg as empty, msg is omitted.
     */
    private String getJsonObj(int code, String msg, String date) {
        resultObj = new JSONObject();
        try {
            resultObj.put("code", code);
            resultObj.put("date", date);
            if (!MDTextUtil.isEmpty(msg)) {
                resultObj.put("msg", msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();
    }

    /**
     * Delivers the result through excuteCallback without switching threads. error is always null,
     * so success and failure differ only by the code inside the data string.
     */
    public void handleCallback(String result, String callbackId) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = result;
        callbackInfo.error = null;
        excuteCallback(callbackInfo);
    }

    /**
     * Same as handleCallback, but posts through excuteCallbackOnMainThread. The permission and OCR
     * result callbacks use this form.
     */
    public void handleCallbackOnUi(String result, String callbackId) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = result;
        callbackInfo.error = null;
        excuteCallbackOnMainThread(callbackInfo);
    }
}
