/*
 * Robolectric tests for the DMNXMobile activity, checking how it drives its WebView. Each test
 * builds the activity, then checks which page or URL the WebView last loaded, which scripts it
 * evaluated, and which activities were started. A custom WebView shadow records evaluated scripts
 * so the photo tests can read them back. The photo tests cover both successful capture, where the
 * JPEG reaches the page as a data URI, and each failure path, where the page is sent the failure
 * URL.
 */
package com.velralio.mdm.cm.mobile;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DMNXMobileTest.ScriptRecordingWebView.class)
public class DMNXMobileTest {
	/**
	 * JUnit makes a new test-class instance per test, so each test gets a freshly created and
	 * set-up activity.
	 */
	private final DMNXMobile activity = Robolectric.buildActivity(DMNXMobile.class).setup().get();
	private final WebView webView = (WebView) activity.findViewById(100);
	/**
	 * URL the activity loads to report a camera failure to the page; several tests compare the
	 * last loaded URL against it.
	 */
	private static final String FAIL = "javascript:onCameraFail();";

	/**
	 * Replaces evaluateJavascript so scripts are recorded in order instead of run, letting tests
	 * inspect what the page was sent.
	 */
	@Implements(WebView.class)
	public static class ScriptRecordingWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<>();

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
		}
	}

	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void startLoadsIndexPageWithHelperObject() {
		assertEquals("file:///android_asset/www/index.html", lastUrl());
		// The activity object itself must be the JavaScript interface registered under this name.
		assertSame(activity, shadowOf(webView).getJavascriptInterface("injectedCameraHelperObject"));
	}

	@Test
	public void settingsPageIsLoadedAndBothPagesShip() throws Exception {
		activity.redirectToSettings();
		shadowOf(getMainLooper()).idle();
		assertEquals("file:///android_asset/www/settings.html", lastUrl());
		// Opening a missing asset throws, so these two calls fail the test unless both pages are
		// packaged.
		activity.getAssets().open("www/index.html").close();
		activity.getAssets().open("www/settings.html").close();
	}

	@Test
	public void fullAppOpensInBrowser() {
		activity.openFullApp("https://example.org/app");
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app"));
		browser.addCategory(Intent.CATEGORY_BROWSABLE);
		// filterEquals compares action, data and categories but ignores extras.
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
		// The file name must be IMG_ followed by eight digits, an underscore and six digits.
		assertTrue(uri, uri.matches("file:///.*/Pictures/DMNX/IMG_\\d{8}_\\d{6}\\.jpg"));
	}

	@Test
	public void photoIsSentToPageAsJpeg() throws Exception {
		// Plays the camera app's role by writing a real 8×6 JPEG to the path getPhoto returned.
		try (FileOutputStream out = new FileOutputStream(Uri.parse(activity.getPhoto()).getPath())) {
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), RESULT_OK, null);
		List<String> scripts = ((ScriptRecordingWebView) Shadow.extract(webView)).scripts;
		// Waits up to about 10 seconds (400 × 25 ms) for both scripts, idling the main looper each
		// round so posted work can run.
		for (int i = 0; i < 400 && scripts.size() < 2; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals("onCameraSuccess();", scripts.get(1));
		String[] parts = scripts.get(0).split("'");
		// Splitting on apostrophes yields the call text, the data URI and the closing text; only
		// the first 26 URI characters (the 22-character header plus four payload characters) are
		// compared.
		assertEquals("copyUriToCanvas(|data:image/jpg;base64,/9j/|);", parts[0] + "|" + parts[1].substring(0, 26) + "|" + parts[2]);
		// Skips the 22-character "data:image/jpg;base64," header before decoding.
		byte[] jpeg = Base64.decode(parts[1].substring(22), Base64.DEFAULT);
		// A decoded width of 8 shows the written image survived the round trip.
		assertEquals(8, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void photoNotSavedCancelledOrUnreadableTellsPageItFailed() throws Exception {
		// A symlink to a nonexistent target blocks the DMNX folder, so getPhoto cannot prepare a
		// file.
		Files.createSymbolicLink(Paths.get(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/DMNX"), Paths.get("gone"));
		assertNull(activity.getPhoto());
		assertEquals(FAIL, lastUrl());
		// Loads a different page so the next FAIL check proves a fresh load rather than a leftover
		// URL.
		activity.redirectToSettings();
		activity.onActivityResult(100, RESULT_CANCELED, null);
		assertEquals(FAIL, lastUrl());
		activity.redirectToSettings();
		activity.onActivityResult(100, RESULT_OK, null); // fileUri is null
		for (int i = 0; i < 400 && !FAIL.equals(lastUrl()); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(FAIL, lastUrl());
	}

	@Test
	public void otherRequestResultGoesToItsCallerNotThePage() {
		List<Object> results = new ArrayList<>();
		// A result for a separately registered launcher must reach its own callback while the page
		// stays on index.html.
		activity.getActivityResultRegistry().register("other", new StartActivityForResult(), results::add).launch(new Intent());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), RESULT_OK, null);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, results.size());
		assertEquals("file:///android_asset/www/index.html", lastUrl());
	}
}
