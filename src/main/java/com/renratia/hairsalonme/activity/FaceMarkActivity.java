/*
 * Lets the user drag three markers onto the eyes and mouth of the image from face_mark_path, then
 * warps that image so the markers land on fixed spots of a 256-pixel square. onCreate seeds the
 * markers from the detected points, or from SPOTS scaled to the image when face_detected is false.
 * onTouch moves the markers. ok() maps the marker centres onto SPOTS times 256, saves the result,
 * and returns all extras plus final_face_path.
 */
package com.renratia.hairsalonme.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import com.renratia.hairsalonme.R;

/**
 * The player drags markers onto the eyes and the mouth; OK maps them onto fixed spots of a square face.
 */
public class FaceMarkActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/** Left eye, right eye and mouth (x, y) as parts of the face: the default marker spots and the final face's fixed spots. */
	private static final float[] SPOTS = { 0.35f, 0.4f, 0.65f, 0.4f, 0.5f, 0.7f };
	/**
	 * Side of the output square; SPOTS times 256 gives the targets (89.6, 102.4), (166.4, 102.4)
	 * and (128, 179.2).
	 */
	private static final int FINAL_FACE_SIZE = 256;

	private Bitmap face;
	/**
	 * Index 0 is the left eye, 1 the right eye and 2 the mouth, matching pairs 2i and 2i+1 of
	 * SPOTS.
	 */
	private final ImageView[] markers = new ImageView[3];
	private float downX, downY;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.face_mark_activity);
		face = BitmapFactory.decodeFile(getIntent().getStringExtra("face_mark_path"));
		((ImageView) findViewById(R.id.faceMarkView)).setImageBitmap(face);
		findViewById(R.id.btOK).setOnClickListener(this);
		findViewById(R.id.btBack).setOnClickListener(this);

		Intent intent = getIntent();
		float[] spots = { intent.getIntExtra("eyeL_x", 0), intent.getIntExtra("eyeL_y", 0), intent.getIntExtra("eyeR_x", 0),
				intent.getIntExtra("eyeR_y", 0), intent.getIntExtra("mouth_x", 0), intent.getIntExtra("mouth_y", 0) };
		if (!intent.getBooleanExtra("face_detected", false)) {
			for (int i = 0; i < spots.length; i++) {
				// Even indices are x and scale by the width, odd indices are y and scale by the
				// height: a 100x200 face gives (35, 80), (65, 80) and (50, 140).
				spots[i] = SPOTS[i] * (i % 2 == 0 ? face.getWidth() : face.getHeight());
			}
		}
		int[] drawables = { R.drawable.eye_marker, R.drawable.eye_marker, R.drawable.mouth0_marker };
		FrameLayout root = findViewById(R.id.faceMarkRootView);
		for (int i = 0; i < markers.length; i++) {
			markers[i] = new ImageView(this);
			markers[i].setImageResource(drawables[i]);
			// A view's X and Y place its top-left corner, so half the drawable width is taken off
			// to centre the marker on its spot.
			markers[i].setX(spots[2 * i] - half(markers[i]));
			markers[i].setY(spots[2 * i + 1] - half(markers[i]));
			markers[i].setOnTouchListener(this);
			root.addView(markers[i], new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private static float half(ImageView marker)
	{
		return marker.getDrawable().getIntrinsicWidth() / 2f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else {
			// Event coordinates are relative to the view, which itself moves, so each event adds
			// the offset from the touch-down point and the finger keeps hold of the same spot on
			// the marker.
			v.setX(v.getX() + event.getX() - downX);
			v.setY(v.getY() + event.getY() - downY);
		}
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btOK) {
			ok();
		} else {
			onBackPressed();
		}
	}

	private void ok()
	{
		float[] marked = new float[6];
		float[] fixed = new float[6];
		for (int i = 0; i < marked.length; i++) {
			ImageView marker = markers[i / 2];
			marked[i] = (i % 2 == 0 ? marker.getX() : marker.getY()) + half(marker);
			fixed[i] = SPOTS[i] * FINAL_FACE_SIZE;
		}
		Matrix map = new Matrix();
		// Three point pairs fix an affine map, made of translation, rotation, scale and shear,
		// that sends each marker centre onto its fixed spot.
		map.setPolyToPoly(marked, 0, fixed, 0, 3);
		Bitmap finalFace = Bitmap.createBitmap(FINAL_FACE_SIZE, FINAL_FACE_SIZE, Bitmap.Config.ARGB_8888);
		new Canvas(finalFace).drawBitmap(face, map, new Paint(Paint.FILTER_BITMAP_FLAG));
		File finalFaceFile = new File(getFilesDir(), "final_face.png");
		if (!FaceAdjustActivity.savePng(finalFace, finalFaceFile)) {
			return;
		}
		setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("final_face_path", finalFaceFile.getPath()));
		finish();
	}

	/** Hands every extra back, so face adjust reopens as it was. */
	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED, new Intent().putExtras(getIntent()));
		finish();
	}

}
