/*
 * Fetches and decodes an image by URL through Fresco's image pipeline and passes the bitmap to a
 * callback.
 */
package com.melvoto.blacklibraryaudio.download;

import android.graphics.Bitmap;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

public class ImageDownloader {

	public static void getImage(final String imageUrl, final BitmapListener listener) {

		final ImagePipeline imagePipeline = Fresco.getImagePipeline();
		final ImageRequest imageRequest = ImageRequest.fromUri(imageUrl);
		final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, null);

		// With CallerThreadExecutor the listener runs on whichever thread completes the data
		// source, not necessarily the main thread.
		dataSource.subscribe(new BaseBitmapDataSubscriber() {

			@Override
			public void onNewResultImpl(Bitmap bitmap) {

				// Fresco releases the bitmap after this method returns, so a listener that keeps
				// it must copy it.
				listener.onBitmapAvailable(bitmap, imageUrl);
			}

			// Failures never reach the listener.
			@Override
			public void onFailureImpl(DataSource dataSource) {

			}
		}, CallerThreadExecutor.getInstance());
	}

	public interface BitmapListener {

		void onBitmapAvailable(Bitmap bitmap, String url);
	}
}
