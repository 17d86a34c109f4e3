/*
 * Robolectric tests walk the photo flow end to end. UnityHostExample's startFlow feeds a photo
 * through the gallery or camera path, next() starts whatever a caller started last, and handBack
 * returns a finished activity's result to its caller. Small helpers build test photos with
 * coloured squares at known spots, make drags, and read marker centres, so the assertions can
 * compare pixels and coordinates with numbers worked out by hand.
 */
package com.renratia.hairsalonme;

import static com.renratia.hairsalonme.UnityHostExample.handBack;
import static com.renratia.hairsalonme.UnityHostExample.next;
import static com.renratia.hairsalonme.UnityHostExample.startFlow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import com.renratia.hairsalonme.activity.FaceAdjustActivity;
import com.renratia.hairsalonme.activity.FaceMarkActivity;
import com.renratia.hairsalonme.activity.PhotoSourceActivity;
import com.renratia.hairsalonme.plugins.FaceAdjustLauncher;
import com.renratia.hairsalonme.plugins.PhotoPicker;

/**
 * Native graphics mode makes Canvas and Bitmap draw real pixels, which the pixel assertions rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceFlowTest {

	/** A grey photo with coloured squares: x, y, side and colour of each. */
	private static File photo(int width, int height, int... squares) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		// Arguments are read in groups of four, so their count must be a multiple of four.
		for (int i = 0; i < squares.length; i += 4) {
			Paint paint = new Paint();
			paint.setColor(squares[i + 3]);
			new Canvas(bitmap).drawRect(squares[i], squares[i + 1], squares[i] + squares[i + 2], squares[i + 1] + squares[i + 2], paint);
		}
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void drag(View view, float dx, float dy)
	{
		// A DOWN at (0, 0) followed by a MOVE to (dx, dy) is read by both screens as a drag by
		// (dx, dy).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
	}

	/** The face mark markers: left eye, right eye, mouth. */
	private static View marker(FaceMarkActivity mark, int i)
	{
		ViewGroup root = mark.findViewById(R.id.faceMarkRootView);
		// The markers are the last three children because FaceMarkActivity adds them after
		// inflating its layout.
		return root.getChildAt(root.getChildCount() - 3 + i);
	}

	private static float[] markerCentres(FaceMarkActivity mark)
	{
		float[] centres = new float[6];
		for (int i = 0; i < 6; i++) {
			View marker = marker(mark, i / 2);
			// Centres here use the laid-out view size, while FaceMarkActivity offsets by half the
			// drawable's width.
			centres[i] = i % 2 == 0 ? marker.getX() + marker.getWidth() / 2f : marker.getY() + marker.getHeight() / 2f;
		}
		return centres;
	}

	// The caller activity and the launcher

	private static File savedCameraPhoto(String path)
	{
		// Expected location of a saved camera photo: the album Hair Salon Me, with the file name
		// prefix_ followed by the original name.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hair Salon Me/prefix_" + new File(path).getName());
	}

	private static void assertOpensFaceAdjust(boolean camera, int caller_code) throws Exception
	{
		File photo = photo(8, 8);
		Intent adjust = shadowOf(startFlow(camera, photo)).getNextStartedActivity();
		assertEquals(FaceAdjustActivity.class.getName(), adjust.getComponent().getClassName());
		// Byte equality holds both for the gallery copy made by PhotoSourceActivity and for the
		// camera file, which is used where it lies.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(adjust.getStringExtra("face_img_path")).toPath()));
		// The caller code must survive from the launcher into face adjust's extras.
		assertEquals(caller_code, adjust.getIntExtra("caller_code", 0));
	}

	@Test
	public void galleryPhotoOpensFaceAdjust() throws Exception
	{
		assertOpensFaceAdjust(false, FaceAdjustLauncher.CALLER_PHOTOPICKER);
	}

	@Test
	public void cameraPhotoOpensFaceAdjust() throws Exception
	{
		assertOpensFaceAdjust(true, FaceAdjustLauncher.CALLER_CAMERA);
	}

	@Test
	public void cancelledFaceAdjustReopensItsSource() throws Exception
	{
		// The same steps run once for the gallery and once for the camera.
		for (boolean camera : new boolean[] { false, true }) {
			PhotoSourceActivity source = startFlow(camera, photo(8, 8));
			FaceAdjustActivity adjust = next(source, FaceAdjustActivity.class);
			adjust.findViewById(R.id.btBack).performClick();
			handBack(source, adjust);
			// After a cancel, a fresh PhotoSourceActivity carrying the same kind of source intent
			// is expected, while the old one finishes.
			Intent reopened = shadowOf(source).getNextStartedActivity().getParcelableExtra("source_intent");
			assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, reopened.getAction());
			assertTrue(source.isFinishing());
		}
	}

	@Test
	public void cancelledSourceOrUnknownCallerEndsTheFlow() throws Exception
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		PhotoPicker.pickPhoto(game, "PhotoReceiver");
		PhotoSourceActivity source = next(game, PhotoSourceActivity.class);
		// Cancelling the gallery itself finishes the source.
		shadowOf(source).receiveResult(shadowOf(source).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(source.isFinishing());

		source = startFlow(false, photo(8, 8));
		// A cancelled result, even one carrying a caller_code extra, starts nothing.
		shadowOf(source).receiveResult(shadowOf(source).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent().putExtra("caller_code", 1));
		assertNull(shadowOf(source).getNextStartedActivity());
		assertTrue(source.isFinishing());
	}

	@Test
	public void onlyCameraPhotosAreSavedUnlessTurnedOff() throws Exception
	{
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		File photo = photo(8, 8);
		Intent ok = new Intent().putExtra("final_face_path", "final.png").putExtra("face_img_path", photo.getPath());
		FaceAdjustLauncher.launchFaceMarkActivityForResult(caller, Activity.RESULT_OK, ok.putExtra("caller_code", FaceAdjustLauncher.CALLER_PHOTOPICKER));
		// The first call uses the gallery code, and the preference then set to 0 applies to the
		// camera call; both calls name the same photo, so one missing file covers both.
		caller.getSharedPreferences("com.renratia.hairsalonme.mg", 0).edit().putInt("Photos from camera", 0).commit();
		FaceAdjustLauncher.launchFaceMarkActivityForResult(caller, Activity.RESULT_OK, ok.putExtra("caller_code", FaceAdjustLauncher.CALLER_CAMERA));
		assertFalse(savedCameraPhoto(photo.getPath()).exists());
	}

	// Face adjust

	@Test
	public void nextSavesThePlacedPhotoAndOpensFaceMark() throws Exception
	{
		// A 100x100 photo with a red top-left quarter and a blue bottom-right quarter.
		PhotoSourceActivity source = startFlow(false, photo(100, 100, 0, 0, 50, Color.RED, 50, 50, 50, Color.BLUE));
		FaceAdjustActivity adjust = next(source, FaceAdjustActivity.class);
		View faceView = adjust.findViewById(R.id.faceView);
		drag(faceView, 30, 20);
		adjust.findViewById(R.id.btSelectHead2).performClick();
		adjust.findViewById(R.id.btNext).performClick();
		handBack(source, adjust);

		Intent mark = shadowOf(source).getNextStartedActivity();
		assertEquals(FaceMarkActivity.class.getName(), mark.getComponent().getClassName());
		assertEquals(adjust.getIntent().getStringExtra("face_img_path"), mark.getStringExtra("face_img_path"));
		assertEquals(2, mark.getIntExtra("head_index", 0));
		assertEquals(FaceAdjustLauncher.CALLER_PHOTOPICKER, mark.getIntExtra("caller_code", 0));
		float[] transform = mark.getFloatArrayExtra("transform_matrix");
		float size = mark.getFloatExtra("initialSize", 0);
		// For a square photo the fit scale is the smaller view side over 100.
		assertEquals(Math.min(faceView.getWidth(), faceView.getHeight()) / 100f, size, 1e-4);
		float left = transform[Matrix.MTRANS_X], top = transform[Matrix.MTRANS_Y];
		// The expected offset is the centring margin plus the 30 by 20 drag.
		assertEquals((faceView.getWidth() - 100 * size) / 2 + 30, left, 1e-3);
		assertEquals((faceView.getHeight() - 100 * size) / 2 + 20, top, 1e-3);
		Bitmap face = BitmapFactory.decodeFile(mark.getStringExtra("face_mark_path"));
		// Photo point (25, 25), the middle of the red square, lands at left + 25 * size in the
		// saved face image, and (75, 75) lands in blue.
		assertEquals(Color.RED, face.getPixel((int) (left + 25 * size), (int) (top + 25 * size)));
		assertEquals(Color.BLUE, face.getPixel((int) (left + 75 * size), (int) (top + 75 * size)));
	}

	// Face mark

	@Test
	public void okMapsTheMarkedFaceAndHandsItToTheGame() throws Exception
	{
		// The square centres are (50, 70) red, (150, 70) green and (100, 150) blue, the points
		// listed below.
		PhotoSourceActivity source = startFlow(true, photo(200, 200, 40, 60, 20, Color.RED, 140, 60, 20, Color.GREEN, 90, 140, 20, Color.BLUE));
		FaceAdjustActivity adjust = next(source, FaceAdjustActivity.class);
		adjust.findViewById(R.id.btNext).performClick();
		handBack(source, adjust);
		FaceMarkActivity mark = next(source, FaceMarkActivity.class);
		Matrix transform = new Matrix();
		transform.setValues(mark.getIntent().getFloatArrayExtra("transform_matrix"));
		float[] squares = { 50, 70, 150, 70, 100, 150 };
		// Mapping through the placement matrix turns photo points into face image points, where
		// the markers live.
		transform.mapPoints(squares);
		float[] centres = markerCentres(mark);
		for (int i = 0; i < 3; i++) {
			// Each marker is dragged by the gap between its centre and its square.
			drag(marker(mark, i), squares[2 * i] - centres[2 * i], squares[2 * i + 1] - centres[2 * i + 1]);
		}
		mark.findViewById(R.id.btOK).performClick();
		handBack(source, mark);

		String finalFacePath = shadowOf(mark).getResultIntent().getStringExtra("final_face_path");
		Bitmap finalFace = BitmapFactory.decodeFile(finalFacePath);
		// The fixed spots are (89.6, 102.4), (166.4, 102.4) and (128, 179.2), sampled at whole
		// pixels next to each.
		assertEquals(Color.RED, finalFace.getPixel(90, 102));
		assertEquals(Color.GREEN, finalFace.getPixel(166, 102));
		assertEquals(Color.BLUE, finalFace.getPixel(128, 179));
		// The first Unity log line names the game object passed in by startFlow, then
		// DidSelectPhoto, then the final face path.
		assertEquals("PhotoReceiver DidSelectPhoto " + finalFacePath, ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertTrue(source.isFinishing());
		// A camera photo ends up copied into the public album.
		assertTrue(savedCameraPhoto(mark.getIntent().getStringExtra("face_img_path")).exists());
	}

	@Test
	public void markersStartAtTheDetectedPointsOrTheDefaultSpots() throws Exception
	{
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		String face = photo(100, 200).getPath();
		// With face_detected true, the given points become the marker centres unchanged.
		FaceAdjustLauncher.launchFaceMark(caller, "photo.jpg", face, 0, new float[9], 987, 1, true, new Point(30, 40), new Point(70, 40), new Point(50, 80));
		assertArrayEquals(new float[] { 30, 40, 70, 40, 50, 80 }, markerCentres(next(caller, FaceMarkActivity.class)), 0);
		FaceAdjustLauncher.launchFaceMark(caller, "photo.jpg", face, 0, new float[9], 987, 1, false, new Point(), new Point(), new Point());
		// With face_detected false, the spots come from SPOTS on the 100x200 image: 0.35 * 100 =
		// 35, 0.4 * 200 = 80, and so on.
		assertArrayEquals(new float[] { 35, 80, 65, 80, 50, 140 }, markerCentres(next(caller, FaceMarkActivity.class)), 1e-3f);
	}

	@Test
	public void backReopensFaceAdjustAsItWas() throws Exception
	{
		PhotoSourceActivity source = startFlow(false, photo(100, 100));
		FaceAdjustActivity adjust = next(source, FaceAdjustActivity.class);
		// A placement and head choice made before Next must come back after face mark's Back.
		drag(adjust.findViewById(R.id.faceView), 10, 15);
		adjust.findViewById(R.id.btSelectHead1).performClick();
		adjust.findViewById(R.id.btNext).performClick();
		handBack(source, adjust);
		FaceMarkActivity mark = next(source, FaceMarkActivity.class);
		mark.findViewById(R.id.btBack).performClick();
		handBack(source, mark);

		FaceAdjustActivity again = next(source, FaceAdjustActivity.class);
		// Next on the reopened screen exposes its state as result extras, to compare with the
		// first run.
		again.findViewById(R.id.btNext).performClick();
		Intent adjusted = shadowOf(adjust).getResultIntent();
		Intent readjusted = shadowOf(again).getResultIntent();
		assertArrayEquals(adjusted.getFloatArrayExtra("transform_matrix"), readjusted.getFloatArrayExtra("transform_matrix"), 0);
		// The expected 1 differs from the default 0, so a missing head_index fails.
		assertEquals(1, readjusted.getIntExtra("head_index", 0));
		// The defaults 0 and 1 differ, so a missing extra fails the comparison.
		assertEquals(adjusted.getFloatExtra("initialSize", 0), readjusted.getFloatExtra("initialSize", 1), 0);
		assertEquals(adjusted.getStringExtra("face_img_path"), readjusted.getStringExtra("face_img_path"));
	}

}
