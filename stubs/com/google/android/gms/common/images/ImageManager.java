// Stand-in for Play services' ImageManager (not the real library): loads the image behind a
// content URI through the content resolver.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageManager {
	public interface OnImageLoadedListener {
		/** drawable is null when no image could be loaded. */
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context context;

	private ImageManager(Context context) {
		this.context = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(OnImageLoadedListener listener, Uri uri) {
		// Reads and decodes on the calling thread before returning; the real loadImage loads in
		// the background and answers later on the main thread.
		Drawable drawable = null;
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			in.close();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
			if (bitmap != null)
				drawable = new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			// no image: the listener gets null
		}
		listener.onImageLoaded(uri, drawable, true);
	}
}
