/*
 * Starts a gallery pick on behalf of the game object whose name it records.
 */
package com.renratia.hairsalonme.plugins;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.renratia.hairsalonme.activity.PhotoSourceActivity;

public class PhotoPicker {

	/**
	 * The name is stored before starting, and CALLER_PHOTOPICKER becomes the request code for the
	 * pick.
	 */
	public static void pickPhoto(Activity activity, String gameObjectName)
	{
		TBNativeBinding.getInstance().setGameObjectName(gameObjectName);
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		PhotoSourceActivity.start(activity, pickIntent, FaceAdjustLauncher.CALLER_PHOTOPICKER);
	}

}
