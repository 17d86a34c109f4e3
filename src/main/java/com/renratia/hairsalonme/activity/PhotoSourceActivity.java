/*
 * Runs one photo request for the game. start() wraps a gallery or camera intent, and onCreate
 * launches it with caller_code as the request code. onActivityResult turns the answer into a file
 * path and hands it to FaceAdjustLauncher, while results under codes 103 and 104 go straight to
 * FaceAdjustLauncher's handlers.
 */
package com.renratia.hairsalonme.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.renratia.hairsalonme.plugins.FaceAdjustLauncher;

/**
 * The see-through caller of the whole flow: it opens the gallery or the camera, then face adjust
 * and face mark, and hands their results to FaceAdjustLauncher.
 */
public class PhotoSourceActivity extends Activity {

	public static void start(Activity activity, Intent sourceIntent, int caller_code)
	{
		Intent startSourceIntent = new Intent(activity, PhotoSourceActivity.class);
		startSourceIntent.putExtra("source_intent", sourceIntent);
		startSourceIntent.putExtra("caller_code", caller_code);
		activity.startActivity(startSourceIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Skipped on recreation, so a restored activity does not launch the source a second time.
		if (savedInstanceState == null) {
			// Android may swap a camera's file Uri for a media one in the intent that it starts: a copy keeps ours.
			Intent sourceIntent = getIntent().getParcelableExtra("source_intent");
			// The source's result comes back with caller_code as its request code, which photoPath
			// and launchFaceAdjust then receive.
			startActivityForResult(new Intent(sourceIntent), getIntent().getIntExtra("caller_code", 0));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 103) {
			FaceAdjustLauncher.launchFaceAdjustActivityResult(this, resultCode, data);
			if (resultCode != RESULT_OK) {
				finish();
			}
		} else if (requestCode == 104) {
			FaceAdjustLauncher.launchFaceMarkActivityForResult(this, resultCode, data);
		} else {
			// A cancelled source or a failed copy ends the flow with no further screen.
			String picturePath = resultCode == RESULT_OK ? photoPath(requestCode, data) : null;
			if (picturePath == null) {
				finish();
			} else {
				FaceAdjustLauncher.launchFaceAdjust(this, picturePath, requestCode);
			}
		}
	}

	private String photoPath(int caller_code, Intent data)
	{
		if (caller_code == FaceAdjustLauncher.CALLER_CAMERA) {
			Intent sourceIntent = getIntent().getParcelableExtra("source_intent");
			// The camera's file is read from the intent kept in this activity's own extras, so
			// data is not used on this path.
			return ((Uri) sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		}
		File photoFile = new File(getCacheDir(), "picked_" + System.currentTimeMillis());
		// Picked content is copied to a cache file because the later screens open photos by path.
		try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(photoFile)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
		} catch (IOException | RuntimeException e) {
			Log.e("PhotoSourceActivity", "Could not copy the picked photo", e);
			return null;
		}
		return photoFile.getPath();
	}

}
