package com.neusoft.plugins;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class ImageEdit extends CordovaPlugin {
	protected static final String LOG_TAG = "Rotate";
	private CallbackContext callbackContext = null;
	String PictureUrl;
	int imgWidth;
	int imgHeight;
	int count = 0;

	/**
	 * Returns false only when args has no string at index 0; other actions do nothing and return
	 * true.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean retValue = true;
		try {
			this.callbackContext = callbackContext;
			Log.d(LOG_TAG, "action: " + action);
			if (action.equals("editImage")) {
				this.editImage(args.getString(0));
			}
		} catch (Exception e) {
			retValue = false;
		}
		return retValue;
	}

	public void editImage(final String imageUrl) {
		final CallbackContext callbackContext = this.callbackContext;

		Thread newThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String srcPath = pathTransform(imageUrl);
				// This removes the scheme added by pathTransform or sent by the caller, leaving a
				// path that decodeFile can read.
				srcPath = srcPath.replaceAll("file://", "");

				File newFile = new File(srcPath);
				long imagelength = newFile.length();
				Log.e("nan", "before size =" + imagelength);

				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				newOpts.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
				newOpts.inJustDecodeBounds = false;
				int w = newOpts.outWidth;
				int h = newOpts.outHeight;
				Log.e("nan", "w=" + w + " h =" + h);
				float hh = 800f;
				float ww = 480f;
				int be = 1;
				// Landscape images wider than 480 use width/480 and portrait images taller than
				// 800 use height/800, both truncated. Square images always keep 1. For example,
				// 3000x4000 gives 4000/800 = 5; the decoder rounds this down to the power of two
				// 4, so the result is 750x1000.
				if (w > h && w > ww) {
					be = (int) (newOpts.outWidth / ww);
				} else if (w < h && h > hh) {
					be = (int) (newOpts.outHeight / hh);
				}
				if (be <= 0)
					be = 1;
				newOpts.inSampleSize = be;
				Log.e("nan", "be=" + be);

				Bitmap bitmap0 = BitmapFactory.decodeFile(srcPath, newOpts);
				// A missing file or non-image data makes decodeFile return null.
				if (bitmap0 == null) {
					callbackContext.error(0);
					return;
				}
				// RGB_565 uses two bytes per pixel instead of four and drops alpha.
				bitmap0 = bitmap0.copy(Bitmap.Config.RGB_565, true);
				Log.e("nan", "b=" + bitmap0.getByteCount() + "w="
						+ bitmap0.getWidth() + "h=" + bitmap0.getHeight());

				Bitmap bitmap = Bitmap.createBitmap(compressImage(bitmap0));

				File file = new File("/sdcard/pregnantFile/editImage/");
				if (!file.exists()) {
					file.mkdirs();
				}

				try {

					// count starts at 0 for each plugin instance, so names repeat in a new
					// instance and overwrite earlier files.
					FileOutputStream fileOutputStream = new FileOutputStream(
							file.getPath() + "/img_" + count + ".jpg");

					PictureUrl = "file://" + file.getPath() + "/img_" + count
							+ ".jpg";
					count += 1;

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					fileOutputStream.close();
					System.out.println("saveJpeg is here");
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
					return;
				}
				onDestroy();

				String path1 = PictureUrl.replaceAll("file://", "");
				File newFile1 = new File(path1);
				long imagelength1 = newFile1.length();
				Log.e("nan", "after size =" + imagelength1);

				callbackContext.success(PictureUrl);
			}
		});
		newThread.start();
	}

	// 将content类型的uri转换为文件路径
	public String pathTransform(String imageUrl) {
		Context context = cordova.getActivity().getApplicationContext();

		Uri uri = Uri.parse(imageUrl);
		String path = "";
		if ("content".equals(uri.getScheme())) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
			imageUrl = "file://" + path;
		}

		return imageUrl;
	}

	// 压缩图片
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// The qualities tried are 100, then 100 again, 90, 80 and so on, stopping once the
		// encoding is 100 KB or less.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		// The size limit applies to this in-memory JPEG. The file saved later is a fresh JPEG
		// encoding at quality 100.
		return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}

}
