/*
 * Lets the user place a photo under a chosen head outline and passes that placement on. onCreate
 * decodes the photo named by face_img_path, then either restores a transform_matrix handed back by
 * an earlier run or fits the photo once the view is laid out. onTouch edits the one shared Matrix,
 * and the head buttons set headIndex. next() renders the view area through that matrix to a cached
 * PNG, runs FaceDetector on it, and returns every incoming extra plus the matrix, head index, fit
 * scale and estimated eye and mouth points.
 */
package com.renratia.hairsalonme.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.renratia.hairsalonme.R;

/**
 * The player drags and pinches the photo into a head shape; Next hands the face area on to face mark.
 */
public class FaceAdjustActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Entry i of HEAD_BUTTONS selects entry i of HEAD_SHAPES, so both arrays must keep the same
	 * length and order.
	 */
	private static final int[] HEAD_BUTTONS = { R.id.btSelectHead0, R.id.btSelectHead1, R.id.btSelectHead2, R.id.btSelectHead3 };
	private static final int[] HEAD_SHAPES = { R.drawable.head_shape0, R.drawable.head_shape1, R.drawable.head_shape2, R.drawable.head_shape3 };

	private ImageView faceView;
	private Bitmap photo;
	private final Matrix transform = new Matrix();
	private int headIndex;
	private float initialSize;
	private float lastX, lastY, lastSpan;
	private int lastPointerCount;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_adjust_activity);
		faceView = findViewById(R.id.faceView);
		photo = BitmapFactory.decodeFile(getIntent().getStringExtra("face_img_path"));
		faceView.setImageBitmap(photo);
		faceView.setOnTouchListener(this);
		for (int id : HEAD_BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.btBack).setOnClickListener(this);
		findViewById(R.id.btNext).setOnClickListener(this);
		// The head_index extra indexes HEAD_SHAPES directly, so a value outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		selectHead(getIntent().getIntExtra("head_index", 0));

		// A matrix extra means the screen is reopened with an earlier placement, which is restored
		// as it was instead of being refitted.
		float[] transformMat = getIntent().getFloatArrayExtra("transform_matrix");
		if (transformMat != null) {
			transform.setValues(transformMat);
			initialSize = getIntent().getFloatExtra("initialSize", 0.0f);
			faceView.setImageMatrix(transform);
		} else {
			// Posted because the view has no width or height before its first layout, and fitPhoto
			// would otherwise compute a scale of 0.
			faceView.post(this::fitPhoto);
		}
	}

	/** Fits the photo into the face area, centred, and records that scale as the initial size. */
	private void fitPhoto()
	{
		// Example: a 1080x1400 view and a 100x100 photo give min(10.8, 14) = 10.8, and the
		// translation then centres the photo at (0, 160).
		initialSize = Math.min((float) faceView.getWidth() / photo.getWidth(), (float) faceView.getHeight() / photo.getHeight());
		transform.setScale(initialSize, initialSize);
		transform.postTranslate((faceView.getWidth() - photo.getWidth() * initialSize) / 2, (faceView.getHeight() - photo.getHeight() * initialSize) / 2);
		faceView.setImageMatrix(transform);
	}

	private void selectHead(int index)
	{
		headIndex = index;
		((ImageView) findViewById(R.id.headShapeView)).setImageResource(HEAD_SHAPES[index]);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.btBack:
				onBackPressed();
				break;
			case R.id.btNext:
				next();
				break;
			default:
				for (int i = 0; i < HEAD_BUTTONS.length; i++) {
					if (HEAD_BUTTONS[i] == v.getId()) {
						selectHead(i);
					}
				}
		}
	}

	/** One finger drags the photo, two fingers also pinch it around their middle. */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// With two or more fingers only the first two count: x and y become their midpoint, and
		// span becomes their distance.
		float x = event.getX(0), y = event.getY(0), span = 0;
		if (event.getPointerCount() > 1) {
			span = (float) Math.hypot(event.getX(1) - x, event.getY(1) - y);
			x = (x + event.getX(1)) / 2;
			y = (y + event.getY(1)) / 2;
		}
		// A finger that went down or up since the last event starts a new step.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == lastPointerCount) {
			transform.postTranslate(x - lastX, y - lastY);
			if (span > 0 && lastSpan > 0) {
				// Example: fingers moving from (100,100),(200,100) to (90,100),(210,100) keep the
				// midpoint (150,100), so the shift is 0 and the scale is 120/100 = 1.2 about that
				// midpoint.
				transform.postScale(span / lastSpan, span / lastSpan, x, y);
			}
			faceView.setImageMatrix(transform);
		}
		lastX = x;
		lastY = y;
		lastSpan = span;
		lastPointerCount = event.getPointerCount();
		return true;
	}

	/**
	 * The width is rounded down to even by & ~1, for example 1081 to 1080. Without a detected face
	 * the midpoint and eye distance stay 0, so all six point extras are 0, and face_detected false
	 * makes FaceMarkActivity use its default spots.
	 */
	private void next()
	{
		// FaceDetector wants an RGB_565 bitmap of even width.
		Bitmap face = Bitmap.createBitmap(faceView.getWidth() & ~1, faceView.getHeight(), Bitmap.Config.RGB_565);
		// Drawing through the same matrix reproduces what the view shows, and the bitmap's bounds
		// crop the photo to the view area.
		new Canvas(face).drawBitmap(photo, transform, new Paint(Paint.FILTER_BITMAP_FLAG));
		File faceMarkFile = new File(getCacheDir(), "face_mark.png");
		if (!savePng(face, faceMarkFile)) {
			return;
		}

		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		boolean faceDetected = new FaceDetector(face.getWidth(), face.getHeight(), 1).findFaces(face, faces) > 0;
		PointF mid = new PointF();
		float eyesDistance = 0;
		if (faceDetected) {
			faces[0].getMidPoint(mid);
			eyesDistance = faces[0].eyesDistance();
		}
		float[] transformMat = new float[9];
		transform.getValues(transformMat);

		// Copying the incoming extras keeps face_img_path and caller_code for the screens that
		// follow.
		Intent result = new Intent().putExtras(getIntent());
		result.putExtra("face_mark_path", faceMarkFile.getPath());
		result.putExtra("transform_matrix", transformMat);
		result.putExtra("head_index", headIndex);
		result.putExtra("initialSize", initialSize);
		result.putExtra("face_detected", faceDetected);
		// The points are estimated from FaceDetector's eye midpoint: each eye lies half the eye
		// distance to one side, and the mouth lies one eye distance below.
		result.putExtra("eyeL_x", (int) (mid.x - eyesDistance / 2));
		result.putExtra("eyeL_y", (int) mid.y);
		result.putExtra("eyeR_x", (int) (mid.x + eyesDistance / 2));
		result.putExtra("eyeR_y", (int) mid.y);
		result.putExtra("mouth_x", (int) mid.x);
		result.putExtra("mouth_y", (int) (mid.y + eyesDistance));
		setResult(RESULT_OK, result);
		finish();
	}

	static boolean savePng(Bitmap bitmap, File file)
	{
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e("FaceAdjustActivity", "Could not save " + file, e);
			return false;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Only caller_code goes back on cancel, whereas FaceMarkActivity's back returns all
		// extras.
		setResult(RESULT_CANCELED, new Intent().putExtra("caller_code", getIntent().getIntExtra("caller_code", 0)));
		finish();
	}

}
