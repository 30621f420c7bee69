/*
 * The camera is opened in onResume, and its preview is shown once the surface exists. Every
 * preview frame is tried for a QR code with ZXing, and the first frame that decodes sets the
 * result and finishes the activity. onPause detaches the callback and releases the camera, so each
 * resume opens it again; surfaceCreated relies on onResume having opened it already.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pritevo.neteye.R;

import java.io.IOException;

// Scans a QR code: result 1 with its text as "UID"; back leaves with the default result 0.
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private Camera.Size size;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// The preview size is read once and used for every frame, as the luminance source needs
		// the frame's width and height.
		size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before release, so no frame is delivered for a released camera.
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CaptureActivity", "preview " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// Frames come as NV21, whose first width*height bytes are the luminance.
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The whole frame is the crop area, and false means the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			// ReaderException also covers codes that are found but unreadable, so such frames are
			// skipped and scanning goes on with the next one.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(1, new Intent().putExtra("UID", text));
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame
		}
	}
}
