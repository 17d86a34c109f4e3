/*
 * Chains two screens for a chosen face photo: a face-adjust activity (request code 103), then a
 * face-mark activity (request code 104). The caller activity hands each result Intent back to the
 * matching result method here. Every hop copies the same extras forward: image path, transform
 * matrix, head index, initial size and caller_code. This lets a cancel step back one screen with
 * its state restored. A cancel on the adjust screen reopens the photo picker or camera chosen by
 * caller_code. A success on the mark screen sends the final face path to the Unity object named by
 * TBNativeBinding.
 */
package com.renratia.hairsalonme.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;

import com.renratia.hairsalonme.activity.FaceAdjustActivity;
import com.renratia.hairsalonme.activity.FaceMarkActivity;
import com.renratia.plugin.AndroidGallery;
import com.unity3d.player.UnityPlayer;

public class FaceAdjustLauncher {

	/**
	 * Tags where the photo came from; they travel as the caller_code extra so a cancel or save
	 * step can branch on the source.
	 */
	public static final int CALLER_PHOTOPICKER = 986;
	public static final int CALLER_CAMERA = 987;

	/**
	 * First entry to the adjust screen, with only the image, so no transform, head index or size
	 * extras are set.
	 */
	public static void launchFaceAdjust(Activity caller, String picturePath, int caller_code)
	{
		Intent startFaceAdjustIntent = new Intent(caller, FaceAdjustActivity.class);
		startFaceAdjustIntent.putExtra("face_img_path", picturePath);
		startFaceAdjustIntent.putExtra("caller_code", caller_code);
		caller.startActivityForResult(startFaceAdjustIntent, 103);
	}

	/**
	 * Re-entry used after a cancel on the mark screen; it passes back the transform, head index
	 * and size so the adjust screen can start from them.
	 */
	public static void launchFaceAdjust(Activity caller, String picturePath, float[] transformMat, int headIndex, int caller_code, float initialSize)
	{
		Intent startFaceAdjustIntent = new Intent(caller, FaceAdjustActivity.class);
		startFaceAdjustIntent.putExtra("face_img_path", picturePath);
		startFaceAdjustIntent.putExtra("transform_matrix", transformMat);
		startFaceAdjustIntent.putExtra("head_index", headIndex);
		startFaceAdjustIntent.putExtra("caller_code", caller_code);
		startFaceAdjustIntent.putExtra("initialSize", initialSize);
		caller.startActivityForResult(startFaceAdjustIntent, 103);
	}

	/**
	 * Handles the adjust screen's result; any other result code, or a null Intent, does nothing.
	 */
	public static void launchFaceAdjustActivityResult(Activity caller, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null) {
			String face_mark_path = data.getStringExtra("face_mark_path");
			String picturePath = data.getStringExtra("face_img_path");
			float[] transformMat = data.getFloatArrayExtra("transform_matrix");
			int headIndex = data.getIntExtra("head_index", 0);
			int caller_code = data.getIntExtra("caller_code", 0);
			boolean faceDetected = data.getBooleanExtra("face_detected", false);

			// Landmark coordinates missing from the result default to (0, 0); face_detected
			// defaults to false.
			Point detected_eyeL = new Point();
			detected_eyeL.set(data.getIntExtra("eyeL_x", 0), data.getIntExtra("eyeL_y", 0));

			Point detected_eyeR = new Point();
			detected_eyeR.set(data.getIntExtra("eyeR_x", 0), data.getIntExtra("eyeR_y", 0));

			Point detected_mouth = new Point();
			detected_mouth.set(data.getIntExtra("mouth_x", 0), data.getIntExtra("mouth_y", 0));

			float initialSize = data.getFloatExtra("initialSize", 0.0f);

			// The adjust result's face_mark_path arrives in the picturePath parameter, and its
			// face_img_path in originalPicturePath.
			launchFaceMark(caller, picturePath, face_mark_path, headIndex, transformMat, caller_code, initialSize,
					faceDetected, detected_eyeL, detected_eyeR, detected_mouth);

		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {

			int caller_code = data.getIntExtra("caller_code", 0);

			// Cancelling the adjust screen returns the user to the source of the photo; an unknown
			// or missing code (0) only logs.
			switch (caller_code) {
				case CALLER_PHOTOPICKER: { // PhotoPicker
					PhotoPicker.pickPhoto(caller, TBNativeBinding.getInstance().getGameObjectName());
				}
				break;

				case CALLER_CAMERA: { // CameraLauncher
					CameraLauncher.launchCamera(caller, TBNativeBinding.getInstance().getGameObjectName());
				}
				break;
				default: {
					Log.d("DEBUG", "Unrecognized caller_code: " + caller_code);
				}
				break;
			}

		}
	}

	/**
	 * Forwards the adjust result unchanged; the three Points are flattened to six int extras
	 * because the Intent stores plain coordinates.
	 */
	public static void launchFaceMark(Activity caller, String originalPicturePath, String picturePath, int headIndex, float[] transformMat,
			int caller_code, float initialSize, boolean faceDetected, Point detected_eyeL, Point detected_eyeR, Point detected_mouth)
	{
		Intent startFaceMarkIntent = new Intent(caller, FaceMarkActivity.class);
		startFaceMarkIntent.putExtra("face_mark_path", picturePath);
		startFaceMarkIntent.putExtra("face_img_path", originalPicturePath);
		startFaceMarkIntent.putExtra("transform_matrix", transformMat);
		startFaceMarkIntent.putExtra("head_index", headIndex);
		startFaceMarkIntent.putExtra("caller_code", caller_code);
		startFaceMarkIntent.putExtra("initialSize", initialSize);
		startFaceMarkIntent.putExtra("face_detected", faceDetected);
		startFaceMarkIntent.putExtra("eyeL_x", detected_eyeL.x);
		startFaceMarkIntent.putExtra("eyeL_y", detected_eyeL.y);
		startFaceMarkIntent.putExtra("eyeR_x", detected_eyeR.x);
		startFaceMarkIntent.putExtra("eyeR_y", detected_eyeR.y);
		startFaceMarkIntent.putExtra("mouth_x", detected_mouth.x);
		startFaceMarkIntent.putExtra("mouth_y", detected_mouth.y);
		caller.startActivityForResult(startFaceMarkIntent, 104);
	}

	/**
	 * Handles the mark screen's result, with the same null and result-code guards as the adjust
	 * handler.
	 */
	public static void launchFaceMarkActivityForResult(Activity caller, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null) {
			String final_face_path = data.getStringExtra("final_face_path");
			String face_img_path = data.getStringExtra("face_img_path");
			int caller_code = data.getIntExtra("caller_code", 0);
			// The caller activity is finished here, ahead of the optional save and the message to
			// Unity.
			caller.finish();
			
			SharedPreferences settings = caller.getSharedPreferences("com.renratia.hairsalonme.mg", Context.MODE_PRIVATE);
			// A missing preference counts as 1, so camera photos are saved unless the setting was
			// stored as something else.
			int camera_roll_pref = settings.getInt("Photos from camera", 1);

			if (camera_roll_pref == 1 && caller_code == CALLER_CAMERA) {
				// Saves the original image, face_img_path, not the final face image.
				AndroidGallery.SavePhoto(caller, face_img_path, "prefix", "Hair Salon Me");
			}

			UnityPlayer.UnitySendMessage(TBNativeBinding.getInstance().getGameObjectName(), "DidSelectPhoto", final_face_path);

		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			String picturePath = data.getStringExtra("face_img_path");
			float[] transformMat = data.getFloatArrayExtra("transform_matrix");
			int headIndex = data.getIntExtra("head_index", 0);
			int caller_code = data.getIntExtra("caller_code", 0);
			float initialSize = data.getFloatExtra("initialSize", 0.0f);

			// A cancel reopens the adjust screen with the carried state, so the user can go back
			// and forth between the two screens.
			launchFaceAdjust(caller, picturePath, transformMat, headIndex, caller_code, initialSize);
		}
	}

}
