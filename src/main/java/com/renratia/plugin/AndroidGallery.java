/*
 * Copies a file into a public Pictures album and asks the media scanner to index it.
 */
package com.renratia.plugin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidGallery {

	/**
	 * Copies the photo into the public Pictures/<album> folder and has the media scanner index it.
	 */
	public static void SavePhoto(Context context, String path, String prefix, String album)
	{
		File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
		// Example: prefix "prefix" and path .../camera_1.jpg give the file prefix_camera_1.jpg
		// inside the album.
		File photoFile = new File(albumDir, prefix + "_" + new File(path).getName());
		albumDir.mkdirs();
		try (FileInputStream in = new FileInputStream(path); FileOutputStream out = new FileOutputStream(photoFile)) {
			out.getChannel().transferFrom(in.getChannel(), 0, in.getChannel().size());
		} catch (IOException e) {
			Log.e("AndroidGallery", "Could not save " + path, e);
			// On a failed copy the media scan is skipped.
			return;
		}
		MediaScannerConnection.scanFile(context, new String[] { photoFile.getPath() }, null, null);
	}

}
