package com.velralio.mdm.cm.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

/**
 * This is the main Activity class for the DMNX Mobile Application
 * 
 */
@TargetApi(19)
//CordovaActivity：实现了CordovaInterface接口
public class DMNXMobile extends CordovaActivity {
	public static final int MEDIA_TYPE_IMAGE = 1;
	// Store file uri to be able to use later
	private Uri fileUri;

	// Request codes
	private final static int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

	// Directory name to store captured images
	private static final String IMAGE_DIRECTORY_NAME = "DMNX";

	/* ================================================ */
	/**
	 * Generate new file in external storage under Picture/DMNX. 生成新文件
	 * 
	 * @param type
	 *            the type of file
	 * @return {@link File}, or null if the directory could not be created or
	 *         the type is not supported
	 * */
	private File getOutputMediaFile(int type) {
		// 获取SD卡存储空间
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);

		// 创建不存在存储路径
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Method to generate the file URI based on the file type.
	 * 
	 * @param type
	 *            the type of file
	 * @return {@link Uri}, or null if no file could be made
	 */
	public Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/* ====================================================================== */
	// Methods to be called from HTML.....

	/**
	 * This method redirects to the settings.html page. 重定向到settings.html页面
	 */
	@JavascriptInterface
	public void redirectToSettings() {
		super.appView.loadUrl("file:///android_asset/www/settings.html");
	}

	/**
	 * This method opens the given URL in the default system browser.
	 * 此方法在默认系统浏览器中打开给定的URL。
	 * 
	 * @param url
	 *            the URL to be loaded
	 */
	@JavascriptInterface
	public void openFullApp(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.setComponent(null);
		browserIntent.setSelector(null);
		startActivity(browserIntent);
	}

	/**
	 * Method to return current language.
	 * 
	 * @return the current language
	 */
	@JavascriptInterface
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * This method opens the default camera application of the system for user
	 * to capture the image and store it under Pictures/DMNX.
	 * 此方法打开系统的默认相机应用程序，供用户捕获图像并将其存储在Pictures/DMNX下。
	 * 
	 * @return the Uri representing the saved image, or null if it can't be made
	 */
	@JavascriptInterface
	public String getPhoto() {
		// Intent to start device camera
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Generate the file URI and store it for later
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		if (fileUri == null) {
			onCameraFail();
			return null;
		}
		// Pass the file uri in intent
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// start the image capture Intent to get the result in onActivityResult
		startActivityForResult(cameraIntent,
				CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
		return fileUri.toString();
	}

	public static byte[] generateByteArrayProfileImage(Context context, Uri uri)
			throws ExecutionException, InterruptedException {
		return Glide.with(context.getApplicationContext()).load(uri)
				.asBitmap().toBytes(Bitmap.CompressFormat.JPEG, 70)
				.centerCrop()
				.into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
	}

	@SuppressLint("SetJavaScriptEnabled")
	/**
	 * Callback method that will be invoked after the image has been saved in the storage location and return its result to this activity.
	 *
	 * 在将图像保存在存储位置之后调用回调方法，并将其结果返回给此活动。
	 * @param requestCode
	 *            the request code for the activity
	 * @param resultCode
	 *            indicates if result was ok, canceled or error
	 * @param data
	 *            the data sent back by the activity
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// 线程
				AsyncTask.execute(new Runnable() {
					// runnable类
					@SuppressLint("NewApi")
					public void run() {
						try {
							// run on background thread as this takes some time
							// to finish
							String encodedString = Base64.encodeToString(
									generateByteArrayProfileImage(
											getApplicationContext(), fileUri),
									Base64.NO_WRAP);

							// Run on UI thread
							runOnUiThread(new Runnable() {
								@SuppressLint("NewApi")
								public void run() {
									// Add photo to the canvas
									WebView wva = (WebView) appView
											.getEngine().getView();
									wva.evaluateJavascript(
											"copyUriToCanvas('data:image/jpg;base64,"
													+ encodedString
													+ "');", null);
									wva.evaluateJavascript(
											"onCameraSuccess();", null);
								}
							});

						} catch (Exception e) {
							Log.d(IMAGE_DIRECTORY_NAME,
									"Failed to convert image to bytes"
											+ e.toString());
							onCameraFail();
						}
					}
				});
			} else {
				appView.loadUrl("javascript:onCameraFail();");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Tells the page, on the UI thread, that no photo was taken.
	 */
	private void onCameraFail() {
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl("javascript:onCameraFail();");
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Make super call first before device configuration.
		super.onCreate(savedInstanceState);
		super.init();

		// Make sure a clean cache is loaded every loading.

		// appView在init之后才可用
		final WebView wv = (WebView) appView.getEngine().getView();
		wv.clearCache(true);

		// Add JavaScript interface to have injected object made accessible in
		// JavaScript.
		// 将Javascript接口添加到使注入的对象在Javascript中可访问。

		wv.addJavascriptInterface(this, "injectedCameraHelperObject");

		super.loadUrl(Config.getStartUrl());
	}
}
