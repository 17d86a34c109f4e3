package com.renratia.hairsalonme.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import com.renratia.hairsalonme.activity.PhotoSourceActivity;

public class CameraLauncher {

	public static void launchCamera(Activity activity, String gameObjectName)
	{
		TBNativeBinding.getInstance().setGameObjectName(gameObjectName);
		// The camera app writes the photo to this file, so it lies in storage that other apps can write.
		File photoFile = new File(activity.getExternalCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		PhotoSourceActivity.start(activity, cameraIntent, FaceAdjustLauncher.CALLER_CAMERA);
	}

}
