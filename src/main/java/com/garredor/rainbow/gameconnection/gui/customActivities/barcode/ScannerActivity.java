package com.garredor.rainbow.gameconnection.gui.customActivities.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garredor.rainbow.gameconnection.Tools;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Full-screen QR code scanner: the camera runs while the screen is in front, and the first code
 * read is opened the way the app opens its own links (Tools.getIntentForUrl), then the screen
 * closes.
 */
public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler
{
	private ZBarScannerView _scannerView;

	/**
	 * The scanner needs the back camera.
	 */
	public static boolean canBeRunOnThisDevice(Context context)
	{
		// FEATURE_CAMERA means a back-facing camera, so a device with only a front camera reports
		// false.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_scannerView = new ZBarScannerView(this);
		setContentView(_scannerView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set before startCamera so a code read right after starting has a handler.
		_scannerView.setResultHandler(this);
		_scannerView.startCamera();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stopped on every pause so the camera is released for other apps while this screen is
		// hidden.
		_scannerView.stopCamera();
	}

	@Override
	public void handleResult(Result result)
	{
		startActivity(Tools.getIntentForUrl(this, result.getContents()));
		// Finishing after the first code gives one scan per launch; the opened screen takes the
		// scanner's place.
		finish();
	}
}
