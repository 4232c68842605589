/*
 * Wraps Universal Image Loader so callers can show a URL in an ImageView with a placeholder
 * resource, optionally blurred or drawn as a circle, and prepares local JPEG files for camera
 * capture and upload. initImageLoader sets the shared loader's configuration and has to run before
 * any display method, since every one of them goes through ImageLoader.getInstance(). Each display
 * method builds its own DisplayImageOptions, caching in memory and on disk as RGB_565. The blur
 * variants post-process the decoded bitmap in a listener and set the result on the view
 * themselves. createImageUri supplies timestamped file names in the photos directory, and
 * compressImage reuses it for its output.
 */
package com.cydero.seeklove2.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.cydero.seeklove2.StoragePaths;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.widget.CircleBitmapDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {

	/**
	 * Sets the process-wide loader configuration, and display calls made before it throw. The
	 * default options here only apply to calls that pass none, and every method below passes its
	 * own. Memory-cached bitmaps are capped at 480x800, and only one size per URI is kept in
	 * memory. Three loader threads serve requests in arrival order.
	 */
	public static void initImageLoader(Context context) {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// The application context is used so the global loader holds no reference to an Activity.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3)
				.threadPriority(5)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * One placeholder covers loading, an empty URL and failure. resetViewBeforeLoading clears the
	 * old image first, so a reused view never shows a previous picture while the new one loads.
	 */
	public static void displayImage(String url, ImageView imageView, int defaultResId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * Unlike displayImage, this sets no loading placeholder and does not reset the view, so
	 * whatever the view showed stays until the load finishes or fails. The caller's listener
	 * receives the loader's callbacks.
	 */
	public static void displayImageWithListener(String url, ImageView imageView,
												int defaultResId, ImageLoadingListener listener) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * NONE_SAFE decodes without downscaling to the view and reduces only when the image exceeds
	 * what the device can draw. Large sources therefore use more memory here than in the
	 * EXACTLY_STRETCHED variants.
	 */
	public static void displayBlurredImage(String url, ImageView imageView, int defaultResId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.NONE_SAFE)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * Same options as displayImageWithListener, without a listener: no loading placeholder and no
	 * reset before loading.
	 */
	public static void displaySimpleImage(String url, ImageView imageView, int defaultResId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * Shows the image shrunk to a tenth per side and then blurred, which makes the blur far
	 * cheaper. For example, an 800x600 load becomes 80x60 before StackBlur runs.
	 */
	public static void displayScaledBlurredImage(String url, final ImageView imageView,
												 final int blurRadius, int defaultResId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
		SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

			@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					int imageWidth = loadedImage.getWidth();
					int imageHeight = loadedImage.getHeight();
					// Integer division turns a side under 10 px into 0, and createScaledBitmap
					// rejects a zero size. The loaded image therefore needs at least 10 px in each
					// dimension.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedImage, imageWidth / 10, imageHeight / 10, true);
					// The blurred bitmap replaces the one the loader has already put on the view.
					imageView.setImageBitmap(blurBitmap(scaledBitmap, blurRadius));
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}
		};
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * The blur input is a one-eighth-size snapshot sized and offset by the view's own measured
	 * bounds rather than by the image's size.
	 */
	public static void displayBlurredWithView(String url, final ImageView imageView,
											  final int blurRadius, int defaultResId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
		SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

			@Override public void onLoadingComplete(final String imageUri, final View view,
									Bitmap loadedImage) {
				if (loadedImage != null) {
					// view is the ImageView passed to displayImage, so it must already be measured
					// by the time loading completes.
					Bitmap scaledBitmap = scaleBitmapForView(view, loadedImage);
					imageView.setImageBitmap(blurBitmap(scaledBitmap, blurRadius));
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}
		};
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * Same options as displaySimpleImage, plus the library's CircleBitmapDisplayer for the loaded
	 * image. Placeholders are set directly and do not pass through that displayer.
	 */
	public static void displayImageWithProcessor(String url, ImageView imageView, int defaultResId,
												 ImageLoadingListener listener) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer())
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * Passes StackBlur a mutable copy with the source's config. The bitmap from the loader, which
	 * may also sit in its memory cache, is never handed over.
	 */
	private static Bitmap blurBitmap(Bitmap srcBitmap, int blurRadius) {
		Bitmap tempBitmap = srcBitmap.copy(srcBitmap.getConfig(), true);
		return StackBlur.blur(tempBitmap, blurRadius, true);
	}

	/**
	 * Makes an RGB_565 bitmap one eighth of the view's measured size, shifts the canvas by the
	 * view's left and top, and scales drawing by 1/8. Source pixel (x, y) then lands at ((x -
	 * left) / 8, (y - top) / 8). For a 720x1280 view at left 0 and top 80, the target is 90x160,
	 * and source row 80 maps to row 0. A measured side under 8 px gives a zero size, which
	 * createBitmap rejects.
	 */
	private static Bitmap scaleBitmapForView(View view, Bitmap srcBitmap) {
		final int SCALE_RATIO = 8;
		Bitmap targetBitmap = Bitmap.createBitmap(
				(int) (view.getMeasuredWidth() / (float) SCALE_RATIO),
				(int) (view.getMeasuredHeight() / (float) SCALE_RATIO),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(targetBitmap);
		canvas.translate(-view.getLeft() / (float) SCALE_RATIO,
				-view.getTop() / (float) SCALE_RATIO);
		canvas.scale(1f / SCALE_RATIO, 1f / SCALE_RATIO);
		Paint paint = new Paint();
		// Bitmap filtering smooths the 8:1 reduction, which without it would just sample the
		// nearest pixels.
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(srcBitmap, 0, 0, paint);
		return targetBitmap;
	}

	/**
	 * The placeholder is decoded from resources on every call and wrapped in a
	 * CircleBitmapDrawable. That one drawable serves the loading, empty and failure states.
	 */
	public static void displayImageWithDisplayer(String url, ImageView imageView, int defaultResId) {
		Resources res = LokApp.getInstance().getApplicationContext().getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, defaultResId);
		CircleBitmapDrawable drawable = new CircleBitmapDrawable(bitmap);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(drawable)
				.showImageForEmptyUri(drawable)
				.showImageOnFail(drawable)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer())
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * The name is the current time formatted as yyyyMMddHHmmss plus .jpg, so two calls within the
	 * same second return the same path. Only the directories are created here, not the file
	 * itself.
	 */
	public static Uri createImageUri() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timeStamp = sdf.format(new Date(System.currentTimeMillis()));
		File rootDir = new File(StoragePaths.appRootDir);
		// mkdir creates a single level, so appRootDir is made before photosDir in case the latter
		// lies inside it.
		if (!rootDir.exists()) {
			rootDir.mkdir();
		}
		File storageDir = new File(StoragePaths.photosDir);
		if (!storageDir.exists()) {
			storageDir.mkdir();
		}
		File image = new File(storageDir, timeStamp + ".jpg");
		return Uri.fromFile(image);
	}

	public static void deleteImage(Uri uri) {
		// Works only for file URIs, whose path is a filesystem path. The result of delete is
		// ignored, so a missing file passes silently.
		File file = new File(uri.getPath());
		file.delete();
	}

	/**
	 * Decodes in two passes: bounds only, then a sampled decode. The result is written as a new
	 * JPEG at quality 100, and the source file is left as is. For example, 4000x3000 gives ratio =
	 * 3.90625 and a final size of 1024x768. Square images keep ratio = 1 at any size. Returns null
	 * when the source gives no image or the copy cannot be written.
	 */
	public static Uri compressImage(Uri uri) {
		String srcPath = uri.getPath();
		// The output path comes from createImageUri, so the compressed copy gets a fresh
		// timestamped name in the photos directory.
		Uri desUri = createImageUri();
		String desPath = desUri.getPath();
		BitmapFactory.Options newOptions = new BitmapFactory.Options();
		//开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOptions.inJustDecodeBounds = true;
		//此时返回bm为空
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOptions);
		// Must be reset here; otherwise the second decode would again return bounds only.
		newOptions.inJustDecodeBounds = false;
		// A failed bounds decode sets outWidth and outHeight to -1. In that case ratio stays 1 and
		// the sampled decode below returns null.
		float w = newOptions.outWidth;
		float h = newOptions.outHeight;
		float ratio = 1F;
		if (w > h && w > 1024){
			ratio = w / 1024f;
		} else if (w < h && h > 1024){
			ratio = h / 1024f;
		}
		if (ratio <= 0){
			ratio = 1F;
		}
		// The cast truncates, and the decoder rounds inSampleSize down to a power of two. So
		// 3.90625 becomes 3, which decodes at half size (2000x1500) before the exact rescale. A
		// ratio under 2, such as 1500 px wide, decodes at full size.
		newOptions.inSampleSize = (int) ratio;
		//重新读入图片，读取缩放后的bitmap，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOptions);
		// A missing or undecodable source gives no image.
		if (bitmap == null) {
			return null;
		}
		// inSampleSize is an integer, so the sampled decode only approximates the target. This
		// step scales to the exact w/ratio by h/ratio.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(w / ratio), (int)(h / ratio), true);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(desPath);
			if (bitmap != null) {
				// At quality 100, the file shrinks only through the smaller dimensions, not
				// through stronger JPEG compression.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// When the write fails the caller gets null, although the destination file may already
			// exist, partly written.
			return null;
		}
		return desUri;
	}

	/**
	 * The listener sets the loaded bitmap on the captured view again, after the loader's own
	 * display of it.
	 */
	public static void displayImageDirect(String url, final ImageView imageView, int defaultResId) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.build();
		SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {

			@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					imageView.setImageBitmap(loadedImage);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}
		};
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}
}
