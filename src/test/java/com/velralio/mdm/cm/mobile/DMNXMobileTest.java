package com.velralio.mdm.cm.mobile;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the real activity under Robolectric and drives it as its pages do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DMNXMobileTest.ScriptRecordingWebView.class)
public class DMNXMobileTest {
	private final DMNXMobile activity = Robolectric.buildActivity(DMNXMobile.class).setup().get();
	private final WebView webView = (WebView) activity.findViewById(100);

	/** Keeps every script that is run in the page, not only the last. */
	@Implements(WebView.class)
	public static class ScriptRecordingWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
		}
	}

	@Test
	public void startLoadsIndexPageWithHelperObject() {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertSame(activity, shadowOf(webView).getJavascriptInterface("injectedCameraHelperObject"));
	}

	@Test
	public void settingsPageIsLoadedAndBothPagesShip() throws Exception {
		activity.redirectToSettings();
		shadowOf(getMainLooper()).idle();
		assertEquals("file:///android_asset/www/settings.html", shadowOf(webView).getLastLoadedUrl());
		activity.getAssets().open("www/index.html").close();
		activity.getAssets().open("www/settings.html").close();
	}

	@Test
	public void fullAppOpensInBrowser() {
		activity.openFullApp("https://example.org/app");
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app"));
		browser.addCategory(Intent.CATEGORY_BROWSABLE);
		assertTrue(browser.filterEquals(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void languageFollowsDefaultLocale() {
		Locale.setDefault(Locale.CHINA);
		assertEquals("zh", activity.getLanguage());
	}

	@Test
	public void photoIsTakenIntoPicturesDmnx() {
		String uri = activity.getPhoto();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(100, started.requestCode);
		assertEquals(uri, started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		assertTrue(uri, uri.matches("file:///.*/Pictures/DMNX/IMG_\\d{8}_\\d{6}\\.jpg"));
	}

	@Test
	public void photoIsSentToPageAsJpeg() throws Exception {
		try (FileOutputStream out = new FileOutputStream(Uri.parse(activity.getPhoto()).getPath())) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), RESULT_OK, null);
		List<String> scripts = ((ScriptRecordingWebView) Shadow.extract(webView)).scripts;
		for (int i = 0; i < 400 && scripts.size() < 2; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals("onCameraSuccess();", scripts.get(1));
		String[] parts = scripts.get(0).split("'");
		assertEquals("copyUriToCanvas(|);", parts[0] + "|" + parts[2]);
		assertTrue(parts[1].startsWith("data:image/jpg;base64,/9j/"));
		byte[] jpeg = Base64.decode(parts[1].substring(22), Base64.DEFAULT);
		assertEquals(8, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void cancelledCameraOrOtherRequestTellsPageItFailed() {
		activity.getPhoto();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), RESULT_CANCELED, null);
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:onCameraFail();", shadowOf(webView).getLastLoadedUrl());
		activity.redirectToSettings();
		activity.onActivityResult(1, RESULT_OK, null);
		shadowOf(getMainLooper()).idle();
		assertEquals("javascript:onCameraFail();", shadowOf(webView).getLastLoadedUrl());
	}
}
