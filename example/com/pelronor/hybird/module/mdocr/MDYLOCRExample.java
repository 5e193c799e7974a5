package com.pelronor.hybird.module.mdocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evrozo.ocr.scanner.Cards;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.ralvovan.ocrmssdk.ZOcrActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, under Robolectric: a page with its web view runs the module's bridge calls
 * with cards made as QR images, and prints what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MDYLOCRExample {

    /** The page's Activity: it hands the module's activity results back to the module. */
    public static class PageActivity extends Activity {
        MDWebview webview;
        MDYLOCR module;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webview = new MDWebview(this);
            setContentView(webview);
            module = new MDYLOCR(this, webview);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Prints the page's last callback, with its images cut short. */
    private static void print(PageActivity page) {
        shadowOf(getMainLooper()).idle();
        String js = shadowOf(page.webview).getLastEvaluatedJavascript();
        System.out.println("page <- " + js.replaceAll("[\\w+/=\\\\]{100,}", "(image)"));
    }

    @Test
    public void run() throws Exception {
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // scanBankCard: the scan screen, fed one camera frame of a bank card
        page.module.scanBankCard("", "onBankCard");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ZOcrActivity screen = Cards.start(ZOcrActivity.class, started.intent);
        Cards.shadowCamera(screen).invokePreviewCallback(Cards.frame(Cards.BANK));
        Cards.waitFor(screen::isFinishing);
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        print(page);

        // detectIDCardByImage: the gallery answers with a picture of an ID card's front
        page.module.detectIDCardByImage("", "onIDCard");
        File picture = File.createTempFile("idcard", ".png");
        Files.write(picture.toPath(), Cards.picture(Cards.ID_FRONT, 100, 100));
        started = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        print(page);
    }
}
