package com.renratia.hairsalonme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import com.renratia.hairsalonme.activity.FaceAdjustActivity;
import com.renratia.hairsalonme.activity.FaceMarkActivity;
import com.renratia.hairsalonme.activity.PhotoSourceActivity;
import com.renratia.hairsalonme.plugins.CameraLauncher;
import com.renratia.hairsalonme.plugins.PhotoPicker;

/**
 * Does the game's part, which no one serves: an activity stands for the game's, asks for a photo, answers
 * the gallery or the camera with the given one, taps Next and OK, and prints what the game received.
 * mvn -q test -Dtest=UnityHostExample -Dphoto=face.jpg [-Dsource=camera]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

	@Test
	public void run() throws Exception
	{
		PhotoSourceActivity source = startFlow("camera".equals(System.getProperty("source")), new File(System.getProperty("photo")));
		FaceAdjustActivity adjust = next(source, FaceAdjustActivity.class);
		adjust.findViewById(R.id.btNext).performClick();
		handBack(source, adjust);
		FaceMarkActivity mark = next(source, FaceMarkActivity.class);
		mark.findViewById(R.id.btOK).performClick();
		handBack(source, mark);
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("The game received: " + item.msg);
		}
		File finalFace = new File(shadowOf(mark).getResultIntent().getStringExtra("final_face_path"));
		System.out.println("The final face file holds " + finalFace.length() + " bytes.");
	}

	/** The game asks for a photo, and the gallery or the camera answers with this one. */
	public static PhotoSourceActivity startFlow(boolean camera, File photo) throws Exception
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		if (camera) {
			Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
			CameraLauncher.launchCamera(game, "PhotoReceiver");
		} else {
			PhotoPicker.pickPhoto(game, "PhotoReceiver");
		}
		PhotoSourceActivity source = next(game, PhotoSourceActivity.class);
		Intent sourceIntent = shadowOf(source).getNextStartedActivity();
		Uri output = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (camera) {
			Files.copy(photo.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			shadowOf(source).receiveResult(sourceIntent, Activity.RESULT_OK, null);
		} else {
			Uri picked = Uri.parse("content://media/external/images/media/1");
			shadowOf(source.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
			shadowOf(source).receiveResult(sourceIntent, Activity.RESULT_OK, new Intent().setData(picked));
		}
		return source;
	}

	/** Starts the activity that the caller started last. */
	public static <T extends Activity> T next(Activity caller, Class<T> type)
	{
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished activity's result back to its caller. */
	public static void handBack(Activity caller, Activity finished)
	{
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Stands for Android's media provider, which is asked to scan a camera's file output and answers with a Uri for it. */
	public static class MediaProvider extends ContentProvider {

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

}
