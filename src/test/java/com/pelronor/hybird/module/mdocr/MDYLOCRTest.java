/*
 * Drives the OCR module through a Robolectric activity and webview. Each test calls a module
 * method with a callback name. It then answers the activity the module started, either a scan
 * screen fed a camera frame or a gallery pick of a picture file, by handing that result to
 * onActivityResult. Finally it reads the script the webview evaluated. The helpers share the
 * activity, webview and module that setUp builds anew for each test, and scan and pick need the
 * module call to have started an activity first.
 */
package com.pelronor.hybird.module.mdocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.evrozo.ocr.scanner.Cards;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.ralvovan.ocrmssdk.ZOcrActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MDYLOCRTest {

    private Activity page;
    private MDWebview webview;
    private MDYLOCR module;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the module gets a live
        // activity that can start others and show dialogs.
        page = Robolectric.buildActivity(Activity.class).setup().get();
        webview = new MDWebview(page);
        module = new MDYLOCR(page, webview);
    }

    private void grant() {
        // Both permissions must be granted before a module call. Without them the module shows the
        // permission dialog and answers 404 instead of starting anything, as the permissions test
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** What the page's callback received: {"code", "date", "msg"}. */
    private JSONObject page(String callbackId) throws Exception {
        // The callback may be posted to the main looper, so it is idled first; otherwise the last
        // script could be an older one or missing.
        shadowOf(getMainLooper()).idle();
        String js = shadowOf(webview).getLastEvaluatedJavascript();
        // The script's text is the failure message, so a wrong answer shows what was run; the
        // trailing ", null)" means the call reported no error argument.
        assertTrue(js, js.startsWith(callbackId + "(") && js.endsWith(", null)"));
        // For onID("{\"code\":0,...}", null), skipping "onID(" leaves a quoted string followed by
        // ", null)". nextValue reads only the quoted string, which unquotes to the JSON text
        // parsed here.
        return new JSONObject((String) new JSONTokener(js.substring(callbackId.length() + 1)).nextValue());
    }

    /** The scan screen the module started, fed one camera frame, and its result handed back. */
    private void scan(String card) throws Exception {
        // Takes the scan screen's intent and request code from the activity the module just
        // started, so the result goes back under the same code.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ZOcrActivity screen = Cards.start(ZOcrActivity.class, started.intent);
        Cards.shadowCamera(screen).invokePreviewCallback(Cards.frame(card));
        // The screen finishes on its own once a frame is recognised; waiting for that keeps its
        // result code and intent from being read too early.
        Cards.waitFor(screen::isFinishing);
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The gallery's answer: a picture file. */
    private void pick(byte[] picture) throws Exception {
        File file = File.createTempFile("card", ".png");
        Files.write(file.toPath(), picture);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        module.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void scanningACardAnswersItsFieldsAndImage() throws Exception {
        grant();
        module.scanIDCard("", "onID");
        // Both sides are joined by a newline so one frame carries the fields of both; the test
        // engine reads one field per line.
        scan(Cards.ID_FRONT + "\n" + Cards.ID_BACK);
        JSONObject answer = page("onID");
        assertEquals(0, answer.getInt("code"));
        assertEquals("识别成功！", answer.getString("msg"));
        JSONObject card = new JSONObject(answer.getString("date"));
        assertEquals("张三", card.getString("name"));
        assertEquals("北京市公安局", card.getString("issue"));
        assertTrue(card.has("cardImage"));

        module.scanBankCard("", "onBank");
        scan(Cards.BANK);
        card = new JSONObject(page("onBank").getString("date"));
        assertEquals("6222020200112233445", card.getString("bank_num"));
        assertEquals("借记卡", card.getString("bank_class"));
        assertEquals("牡丹卡", card.getString("card_name"));
        // 识别出的身份证与银行卡号码不写进日志
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("张三") || item.msg.contains("6222020200112233445"));
        }
    }

    @Test
    public void anIDPictureAnswersItsSideOrFails() throws Exception {
        grant();
        module.detectIDCardByImage("", "onID");
        pick(Cards.picture(Cards.ID_BACK, 100, 100));
        JSONObject card = new JSONObject(page("onID").getString("date"));
        assertEquals("2020.01.01-2040.01.01", card.getString("period"));
        // Only the back side was pictured, so the answer holds its validity period but no name.
        assertFalse(card.has("name"));

        module.detectIDCardByImage("", "onID");
        pick("no picture".getBytes());
        JSONObject answer = page("onID");
        assertEquals(-1, answer.getInt("code"));
        assertEquals("识别失败！", answer.getString("msg"));
    }

    @Test
    public void aBankPictureAnswersItsFieldsOrToastsAndFails() throws Exception {
        grant();
        module.detectBankCardByImage("", "onBank");
        pick(Cards.picture(Cards.BANK, 100, 100));
        assertEquals("工商银行", new JSONObject(page("onBank").getString("date")).getString("bank_name"));

        // A new callback name keeps page() from matching the script left by the first, successful
        // call.
        module.detectBankCardByImage("", "onBank2");
        pick("no picture".getBytes());
        // The failure toast is posted to the main looper, so it is idled before the toast text is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals("识别失败", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, page("onBank2").getInt("code"));
    }

    @Test
    public void cancellingOrRefusingThePermissionsAnswersTheCall() throws Exception {
        module.scanIDCard("", "onID");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("相机权限"));
        JSONObject answer = page("onID");
        assertEquals(404, answer.getInt("code"));
        assertEquals("未授权", answer.getString("msg"));
        // When permission is refused, no scan screen may be started.
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        grant();
        module.scanBankCard("", "onBank");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ZOcrActivity screen = Cards.start(ZOcrActivity.class, started.intent);
        // Backing out of the scan screen sets a result without data, which the module answers as a
        // user cancel with an empty "date".
        screen.onBackPressed();
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("{\"code\":-1,\"date\":\"\",\"msg\":\"用户取消\"}", page("onBank").toString());
    }

    @Test
    public void cleanReleasesTheEngine() throws Exception {
        grant();
        // Cleaning before the call leaves the engine cleared, so a front picture that would
        // otherwise be read gives code -1.
        module.clean();
        module.detectIDCardByImage("", "onID");
        pick(Cards.picture(Cards.ID_FRONT, 100, 100));
        assertEquals(-1, page("onID").getInt("code"));
    }
}
