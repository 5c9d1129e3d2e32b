/*
 * Uploads one to five local images plus six text fields to a server as a single multipart POST,
 * for a Cordova call with action "uploadReport". execute stores the callback in a field and then
 * calls uploadReport synchronously. uploadReport reports success or error through that field, so
 * the field must be set first. uploadReport turns each image path into a filesystem path with
 * pathTransform, builds the parts, and attaches the WebView's cookie for the target URL. It
 * returns the server's response body as the success value, and any exception thrown on the way
 * reaches execute's catch and becomes an error callback with the exception message.
 */
package com.neusoft.plugins.hospital;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadReport extends CordovaPlugin {
	/**
	 * Assigned only in execute, before uploadReport runs, so it always holds the callback of the
	 * most recent call.
	 */
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		try {

			this.callbackContext = callbackContext;
			// Any other action returns false, the plugin's signal that the action is not handled,
			// and nothing is sent through the callback.
			if (action.equals("uploadReport")) {
				// args[0] is JSON object text holding the target URL and form fields, and args[1]
				// is JSON array text of image paths; a missing index throws JSONException and is
				// handled below.
				uploadReport(args.getString(0), args.getString(1));

			} else {
				return false;
			}

			return true;
		} catch (Exception e) {
			// Catches JSON parsing errors, missing files, network failures and pathTransform's
			// FileNotFoundException; returning true means the call was handled even though it
			// failed.
			callbackContext.error(e.getMessage());
			return true;
		}

	}

	// 开始上传文件的操作
	@SuppressWarnings("deprecation")
	public void uploadReport(String postData, String Urls) throws HttpException,
			IOException, JSONException {
	
		// Both arguments arrive as JSON text and are parsed here; getString throws if any of the
		// seven keys is absent, so all of them must be sent even when their values are empty.
		JSONArray urls=new JSONArray(Urls);
		JSONObject data=new JSONObject(postData);
		String pregnantUrl = data.getString("httpUrl");
		String userId=data.getString("userId");
		String productId=data.getString("productId");
		String trialsId=data.getString("trialsId");
		String reportTitle=data.getString("reportTitle");
		String reportContent=data.getString("reportContent");
		String imgUrl=data.getString("imgUrl" );
		
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setParameter(
				HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");// 设置上传文件的编码
		String retVal = "";

		// The first path is read before the count is checked, so an empty array throws
		// JSONException here, and six or more paths still need a readable first image before the
		// limit error below is reached.
		String photoUrl1 = (String) urls.get(0);// 拿到上传文件的路径
		photoUrl1 = pathTransform(photoUrl1);
		photoUrl1 = photoUrl1.replace("file:", ""); // 截取到了正确的路径
		File photoFile1 = new File(photoUrl1);
		// FilePart checks the file when it is constructed and throws FileNotFoundException if it
		// is not a readable regular file; every image uses the same field name "uploadFile", so
		// the server receives them as repeated values of one field.
		FilePart otherFilePart1 = new FilePart("uploadFile", photoFile1);
		otherFilePart1.setContentType("image/jpeg"); // 设置文件类型
		
		// The branches differ only in how many image parts they build; the part order is always
		// image 1, the six text fields, then images 2 to 5 in array order.
		if (urls.length() == 1) {
			Part[] arrayOfParts = new Part[] {
			// 第一张图片
					otherFilePart1,
					// 其他键值对参数
					new StringPart("userId", userId),
					new StringPart("productId", productId),
					new StringPart("trialsId", trialsId),
					new StringPart("reportTitle", reportTitle),
					new StringPart("reportContent", reportContent),
					new StringPart("imgUrl", imgUrl) };

			PostMethod post = new PostMethod(pregnantUrl);
			post.setRequestEntity(new MultipartRequestEntity(arrayOfParts,
					post.getParams()));
			// 带上WebView中的cookie
	        String cookie = CookieManager.getInstance().getCookie(pregnantUrl);
	        // getCookie gives null when the WebView holds no cookie for this URL, and the request
	        // then goes out without a cookie header; otherwise the WebView's session travels with
	        // the upload.
	        if (cookie != null) {
	            post.setRequestHeader("cookie", cookie);
	        }
			// executeMethod blocks until the response arrives; the body is read for any status
			// code and becomes the success value below.
			httpClient.executeMethod(post); // 让客户端执行请求
			retVal = post.getResponseBodyAsString(); // 获取服务器返回的内容
			Log.i("1--------", retVal);
		} else if (urls.length() == 2) { // 上传两张图片
			// 二号图片的链接
			String photoUrl2 = (String) urls.get(1);// 拿到上传文件的路径
			// The same three steps as for the first image: map the path, strip "file:", then wrap
			// it as a JPEG part.
			photoUrl2 = pathTransform(photoUrl2);
			photoUrl2 = photoUrl2.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile2 = new File(photoUrl2);
			FilePart otherFilePart2 = new FilePart("uploadFile", photoFile2);
			otherFilePart2.setContentType("image/jpeg"); // 设置文件类型
			// Image 2 is placed after the text fields, not next to image 1.
			Part[] arrayOfParts = new Part[] {
					// 第一张图片
					otherFilePart1,
					// 其他键值对参数
					new StringPart("userId", userId),
					new StringPart("productId", productId),
					new StringPart("trialsId", trialsId),
					new StringPart("reportTitle", reportTitle),
					new StringPart("reportContent", reportContent),
					new StringPart("imgUrl", imgUrl),
					// 第二张图片
					otherFilePart2, };
			PostMethod post = new PostMethod(pregnantUrl);

			post.setRequestEntity(new MultipartRequestEntity(arrayOfParts,
					post.getParams()));
			// 带上WebView中的cookie
	        String cookie = CookieManager.getInstance().getCookie(pregnantUrl);
	        if (cookie != null) {
	            post.setRequestHeader("cookie", cookie);
	        }
			httpClient.executeMethod(post); // 让客户端执行请求
			retVal = post.getResponseBodyAsString(); // 获取服务器返回的内容
			Log.i("1--------", retVal);
			System.out.println(retVal);
		}
		else if (urls.length() == 3) { // 上传三张图片
			// 二号图片的链接
			String photoUrl2 = (String) urls.get(1);// 拿到上传文件的路径
			// Images 2 and 3 are each converted the same way, and any conversion failure aborts
			// the whole upload before a request is built.
			photoUrl2 = pathTransform(photoUrl2);
			photoUrl2 = photoUrl2.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile2 = new File(photoUrl2);
			FilePart otherFilePart2 = new FilePart("uploadFile", photoFile2);
			otherFilePart2.setContentType("image/jpeg"); // 设置文件类型
			
			String photoUrl3 = (String) urls.get(2);// 拿到上传文件的路径
			photoUrl3 = pathTransform(photoUrl3);
			photoUrl3 = photoUrl3.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile3 = new File(photoUrl3);
			FilePart otherFilePart3 = new FilePart("uploadFile", photoFile3);
			otherFilePart3.setContentType("image/jpeg"); // 设置文件类型
			Part[] arrayOfParts = new Part[] {
					// 第一张图片
					otherFilePart1,
					// 其他键值对参数
					new StringPart("userId", userId),
					new StringPart("productId", productId),
					new StringPart("trialsId", trialsId),
					new StringPart("reportTitle", reportTitle),
					new StringPart("reportContent", reportContent),
					new StringPart("imgUrl", imgUrl),
					// 第二张图片
					otherFilePart2, 
					//第三张图片
					otherFilePart3,	
			};
			// A new PostMethod is built per call, and the HttpClient is a local created in this
			// call, so nothing is shared between uploads.
			PostMethod post = new PostMethod(pregnantUrl);

			post.setRequestEntity(new MultipartRequestEntity(arrayOfParts,
					post.getParams()));
			// 带上WebView中的cookie
	        String cookie = CookieManager.getInstance().getCookie(pregnantUrl);
	        if (cookie != null) {
	            post.setRequestHeader("cookie", cookie);
	        }
			httpClient.executeMethod(post); // 让客户端执行请求
			retVal = post.getResponseBodyAsString(); // 获取服务器返回的内容
			Log.i("1--------", retVal);
			System.out.println(retVal);
		}
		else if (urls.length() == 4) { // 上传四张图片
			// 二号图片的链接
			String photoUrl2 = (String) urls.get(1);// 拿到上传文件的路径
			// Four-image branch: paths at indexes 1 to 3 follow the same conversion as the first.
			photoUrl2 = pathTransform(photoUrl2);
			photoUrl2 = photoUrl2.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile2 = new File(photoUrl2);
			FilePart otherFilePart2 = new FilePart("uploadFile", photoFile2);
			otherFilePart2.setContentType("image/jpeg"); // 设置文件类型
			
			String photoUrl3 = (String) urls.get(2);// 拿到上传文件的路径
			photoUrl3 = pathTransform(photoUrl3);
			photoUrl3 = photoUrl3.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile3 = new File(photoUrl3);
			FilePart otherFilePart3 = new FilePart("uploadFile", photoFile3);
			otherFilePart3.setContentType("image/jpeg"); // 设置文件类型
			
			String photoUrl4 = (String) urls.get(3);// 拿到上传文件的路径
			photoUrl4 = pathTransform(photoUrl4);
			photoUrl4 = photoUrl4.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile4 = new File(photoUrl4);
			FilePart otherFilePart4 = new FilePart("uploadFile", photoFile4);
			otherFilePart4.setContentType("image/jpeg"); // 设置文件类型
			Part[] arrayOfParts = new Part[] {
					// 第一张图片
					otherFilePart1,
					// 其他键值对参数
					new StringPart("userId", userId),
					new StringPart("productId", productId),
					new StringPart("trialsId", trialsId),
					new StringPart("reportTitle", reportTitle),
					new StringPart("reportContent", reportContent),
					new StringPart("imgUrl", imgUrl),
					// 第二张图片
					otherFilePart2, 
					//第三张图片
					otherFilePart3,	
					//第四张图片
					otherFilePart4,	
			};
			PostMethod post = new PostMethod(pregnantUrl);

			post.setRequestEntity(new MultipartRequestEntity(arrayOfParts,
					post.getParams()));
			// 带上WebView中的cookie
	        String cookie = CookieManager.getInstance().getCookie(pregnantUrl);
	        if (cookie != null) {
	            post.setRequestHeader("cookie", cookie);
	        }
			httpClient.executeMethod(post); // 让客户端执行请求
			retVal = post.getResponseBodyAsString(); // 获取服务器返回的内容
			Log.i("1--------", retVal);
			System.out.println(retVal);
		}
		else if (urls.length() == 5) { // 上传五张图片
			// 二号图片的链接
			String photoUrl2 = (String) urls.get(1);// 拿到上传文件的路径
			// Five images is the largest count handled; each extra path repeats the conversion
			// before any network traffic starts.
			photoUrl2 = pathTransform(photoUrl2);
			photoUrl2 = photoUrl2.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile2 = new File(photoUrl2);
			FilePart otherFilePart2 = new FilePart("uploadFile", photoFile2);
			otherFilePart2.setContentType("image/jpeg"); // 设置文件类型
			
			String photoUrl3 = (String) urls.get(2);// 拿到上传文件的路径
			photoUrl3 = pathTransform(photoUrl3);
			photoUrl3 = photoUrl3.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile3 = new File(photoUrl3);
			FilePart otherFilePart3 = new FilePart("uploadFile", photoFile3);
			otherFilePart3.setContentType("image/jpeg"); // 设置文件类型
			
			String photoUrl4 = (String) urls.get(3);// 拿到上传文件的路径
			photoUrl4 = pathTransform(photoUrl4);
			photoUrl4 = photoUrl4.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile4 = new File(photoUrl4);
			FilePart otherFilePart4 = new FilePart("uploadFile", photoFile4);
			otherFilePart4.setContentType("image/jpeg"); // 设置文件类型
			
			String photoUrl5 = (String) urls.get(4);// 拿到上传文件的路径
			photoUrl5 = pathTransform(photoUrl5);
			photoUrl5 = photoUrl5.replace("file:", ""); // 截取到了正确的路径
			// 用路径得到需要拿到的照片文件
			File photoFile5 = new File(photoUrl5);
			FilePart otherFilePart5 = new FilePart("uploadFile", photoFile5);
			otherFilePart5.setContentType("image/jpeg"); // 设置文件类型
			Part[] arrayOfParts = new Part[] {
					// 第一张图片
					otherFilePart1,
					// 其他键值对参数
					new StringPart("userId", userId),
					new StringPart("productId", productId),
					new StringPart("trialsId", trialsId),
					new StringPart("reportTitle", reportTitle),
					new StringPart("reportContent", reportContent),
					new StringPart("imgUrl", imgUrl),
					// 第二张图片
					otherFilePart2, 
					//第三张图片
					otherFilePart3,	
					//第四张图片
					otherFilePart4,
					//第五张图片
					otherFilePart5,
			};
			PostMethod post = new PostMethod(pregnantUrl);

			// The multipart entity takes its settings from this method's params, so the boundary
			// and encoding are chosen per request.
			post.setRequestEntity(new MultipartRequestEntity(arrayOfParts,
					post.getParams()));
			// 带上WebView中的cookie
	        String cookie = CookieManager.getInstance().getCookie(pregnantUrl);
	        if (cookie != null) {
	            post.setRequestHeader("cookie", cookie);
	        }
			httpClient.executeMethod(post); // 让客户端执行请求
			retVal = post.getResponseBodyAsString(); // 获取服务器返回的内容
			Log.i("1--------", retVal);
			System.out.println(retVal);
		} else {
			// Reached for six or more paths; no request is sent, and the return skips the success
			// call below.
			callbackContext.error("最多上传5张图片");
			return;
		}
		// Reached only after one of the five upload branches, with retVal holding the server's
		// response body.
		callbackContext.success(retVal);
	}
	/**
	 * 路径的转换：把content://地址转换成file://地址
	 */
	public String pathTransform(String imageUrl) throws FileNotFoundException {
		Context context = cordova.getActivity().getApplicationContext();
		Uri uri = Uri.parse(imageUrl);
		if ("content".equals(uri.getScheme())) {
			// Asks the provider only for the DATA column, which holds the image's path on disk.
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, projection,
					null, null, null);
			// A null cursor is reported as a missing file, like the two cases below.
			if (cursor == null) {
				throw new FileNotFoundException(imageUrl);
			}
			try {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				// Only the first row is used; an empty result or an absent column throws, so the
				// caller never builds a part from a bad path.
				if (column_index < 0 || !cursor.moveToFirst()) {
					throw new FileNotFoundException(imageUrl);
				}
				imageUrl = "file://" + cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		} else if ("file".equals(uri.getScheme())) {
			// 页面给的文件地址经过URL编码
			imageUrl = uri.getPath();
		}
		return imageUrl;
	}

}
