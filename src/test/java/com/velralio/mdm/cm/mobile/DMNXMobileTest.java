package com.velralio.mdm.cm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the real activity under Robolectric and drives it as its pages do.
 */
@RunWith(RobolectricTestRunner.class)
public class DMNXMobileTest {
	private final DMNXMobile activity = Robolectric.buildActivity(DMNXMobile.class).setup().get();
	private final WebView webView = (WebView) activity.findViewById(100);

	@Test
	public void startLoadsIndexPageWithHelperObject() {
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertSame(activity, shadowOf(webView).getJavascriptInterface("injectedCameraHelperObject"));
	}

	@Test
	public void settingsPageIsLoadedAndBothPagesShip() throws Exception {
		activity.redirectToSettings();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/www/settings.html", shadowOf(webView).getLastLoadedUrl());
		activity.getAssets().open("www/index.html").close();
		activity.getAssets().open("www/settings.html").close();
	}
}
