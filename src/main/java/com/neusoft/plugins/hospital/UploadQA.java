/*
 * Uploads question and reply posts from a Cordova web page to a server as multipart HTTP POSTs,
 * with optional image and audio files. execute is the entry point: it picks the action and hands
 * the JavaScript arguments to uploadQA or uploadRepliedQA. Each of those parses the JSON payload
 * and queues the work on Cordova's thread pool, so the bridge call returns at once. The queued
 * task turns each image URI into a file path with pathTransform, builds the parts, attaches the
 * WebView's cookies, and sends the response body or an error message back through the
 * CallbackContext.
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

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

/**
 * Keeps no state between uploads apart from the most recent callback; every request builds its own
 * HttpClient and PostMethod.
 */
public class UploadQA extends CordovaPlugin {

	/**
	 * Overwritten on every execute call; each upload method copies it into a local before queuing
	 * its task.
	 */
	private CallbackContext callbackContext = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

		// The return value only says whether the action was recognised and its arguments could be
		// read; network and file failures arrive later through the callback instead.
		boolean result = true;
		try {
			this.callbackContext = callbackContext;
			// For uploadQA, argument 0 is a JSON object string with the form fields and argument 1
			// is a JSON array string of image URIs; uploadRepliedQA takes only the object string.
			if (action.equals("uploadQA")) {
				uploadQA(args.getString(0), args.getString(1));
			} else if (action.equals("uploadRepliedQA")) {
				uploadRepliedQA(args.getString(0));
			} else {
				// Unknown actions return false, which Cordova reports to the page as an invalid
				// action.
				result = false;
			}
		} catch (Exception e) {
			// Catches a missing argument index here; with false returned, Cordova's own error
			// reaches the page and the callback is never used.
			result = false;
		}

		return result;
	}

	/**
	 * Both strings are parsed inside the background task, so malformed JSON becomes a callback
	 * error rather than an exception from this method, even though the signature declares it.
	 */
	public void uploadQA(final String postData, final String Urls)
			throws HttpException, IOException, JSONException {
		// Captured before the task is queued so that a later execute call, which replaces the
		// field, cannot redirect this upload's result to another callback.
		final CallbackContext callbackContext = this.callbackContext;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// All six keys must be present in the object; getString throws JSONException
					// on any missing one, and that is reported through the callback.
					JSONArray urls = new JSONArray(Urls);
					JSONObject data = new JSONObject(postData);
					String pregnantUrl = data.getString("httpUrl");
					String userId = data.getString("userId");
					String goldcoinNum = data.getString("goldcoinNum");
					String content = data.getString("content");
					String imgUrl = data.getString("imgUrl");
					String soundUrl = data.getString("soundUrl");
					// A new client per upload, with its content charset parameter set to UTF-8.
					HttpClient httpClient = new HttpClient();
					httpClient.getParams().setParameter(
							HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
					FilePart otherFilePart = null;
					// The untouched soundUrl string is kept so that it can be sent as a form
					// field, while the local variable is rewritten into a file path.
					String soundUrl1 = soundUrl;
					// An empty soundUrl means no audio, and otherFilePart stays null; every part
					// list below branches on that null.
					if (!soundUrl.equals("")) {
						soundUrl = soundUrl.replace("file:", "");
						soundUrl = URLDecoder.decode(soundUrl, "utf-8");
						File soundFile = new File(soundUrl);
						// FilePart checks the file when it is constructed, so a missing or
						// unreadable audio file throws FileNotFoundException here. That happens
						// before the image count check below.
						otherFilePart = new FilePart("uploadSound", soundFile);
						otherFilePart.setContentType("audio/mpeg");
					}

					Part[] parts;
					// More than five images is refused with an error and nothing is sent. Zero
					// images falls through to the final else branch.
					if (urls.length() > 5) {
						callbackContext.error("最多上传5张图片");
						return;
					}
					// Branches for one to five images differ only in how many image parts they
					// build; every image part uses the same field name "uploadFile".
					if (urls.length() == 1) {
						String photoUrl1 = (String) urls.get(0);
						// 转图片路径
						photoUrl1 = pathTransform(photoUrl1);
						photoUrl1 = photoUrl1.replace("file:", "");

						File photoFile1 = new File(photoUrl1);
						FilePart otherFilePart1 = new FilePart("uploadFile",
								photoFile1);
						otherFilePart1.setContentType("image/jpeg");
						// The part order is: first image, the five text fields, any further
						// images, and the audio part last when it exists.
						if (otherFilePart != null) {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart };
						} else {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1) };
						}
						// The target URL is the httpUrl value from the payload, and the same URL
						// is used to look up cookies.
						PostMethod post = new PostMethod(pregnantUrl);
						post.setRequestEntity(new MultipartRequestEntity(parts,
								post.getParams()));
						// Copies the cookies the WebView holds for this URL into the request, so
						// the upload carries the same cookies as the page's own requests.
						String cookie = CookieManager.getInstance().getCookie(
								pregnantUrl);
						if (cookie != null) {
							post.setRequestHeader("cookie", cookie);
						}
						// The status code returned here is not checked, so any response that
						// completes, including an error status, ends in success with its body.
						httpClient.executeMethod(post);

						// The raw response body is passed to JavaScript unchanged; this code does
						// not parse it.
						String retVal = post.getResponseBodyAsString();
						Log.i("1--------", retVal);
						System.out.println(retVal);

						// Called exactly once per upload on the normal path; every exception path
						// below calls error once instead.
						callbackContext.success(retVal);

					}

					else if (urls.length() == 2) {
						// Images are read in array order, so urls.get(0) always becomes the part
						// placed before the text fields.
						String photoUrl1 = (String) urls.get(0);
						// 转图片路径
						photoUrl1 = pathTransform(photoUrl1);
						photoUrl1 = photoUrl1.replace("file:", "");

						File photoFile1 = new File(photoUrl1);
						FilePart otherFilePart1 = new FilePart("uploadFile",
								photoFile1);
						otherFilePart1.setContentType("image/jpeg");

						String photoUrl2 = (String) urls.get(1);
						// 转图片路径
						photoUrl2 = pathTransform(photoUrl2);
						photoUrl2 = photoUrl2.replace("file:", "");

						File photoFile2 = new File(photoUrl2);
						FilePart otherFilePart2 = new FilePart("uploadFile",
								photoFile2);
						otherFilePart2.setContentType("image/jpeg");
						// With audio present, the order is image 1, the text fields, image 2, then
						// audio.
						if (otherFilePart != null) {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart };
						} else {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2 };
						}
						PostMethod post = new PostMethod(pregnantUrl);
						post.setRequestEntity(new MultipartRequestEntity(parts,
								post.getParams()));
						String cookie = CookieManager.getInstance().getCookie(
								pregnantUrl);
						if (cookie != null) {
							post.setRequestHeader("cookie", cookie);
						}

						httpClient.executeMethod(post);

						String retVal = post.getResponseBodyAsString();
						Log.i("1--------", retVal);
						System.out.println(retVal);

						callbackContext.success(retVal);

					}

					else if (urls.length() == 3) {

						// Same pattern as the two-image branch, with a third image part added
						// before the audio part.
						String photoUrl1 = (String) urls.get(0);
						// 转图片路径
						photoUrl1 = pathTransform(photoUrl1);
						photoUrl1 = photoUrl1.replace("file:", "");

						File photoFile1 = new File(photoUrl1);
						FilePart otherFilePart1 = new FilePart("uploadFile",
								photoFile1);
						otherFilePart1.setContentType("image/jpeg");

						String photoUrl2 = (String) urls.get(1);
						// 转图片路径
						photoUrl2 = pathTransform(photoUrl2);
						photoUrl2 = photoUrl2.replace("file:", "");

						File photoFile2 = new File(photoUrl2);
						FilePart otherFilePart2 = new FilePart("uploadFile",
								photoFile2);
						otherFilePart2.setContentType("image/jpeg");

						String photoUrl3 = (String) urls.get(2);
						// 转图片路径
						photoUrl3 = pathTransform(photoUrl3);
						photoUrl3 = photoUrl3.replace("file:", "");

						File photoFile3 = new File(photoUrl3);
						FilePart otherFilePart3 = new FilePart("uploadFile",
								photoFile3);
						otherFilePart3.setContentType("image/jpeg");
						if (otherFilePart != null) {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart3, otherFilePart };
						} else {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart3 };
						}
						PostMethod post = new PostMethod(pregnantUrl);
						post.setRequestEntity(new MultipartRequestEntity(parts,
								post.getParams()));
						String cookie = CookieManager.getInstance().getCookie(
								pregnantUrl);
						if (cookie != null) {
							post.setRequestHeader("cookie", cookie);
						}
						httpClient.executeMethod(post);

						String retVal = post.getResponseBodyAsString();
						Log.i("1--------", retVal);
						System.out.println(retVal);

						callbackContext.success(retVal);

					}
					// 4
					else if (urls.length() == 4) {
						// Four images, each going through pathTransform, then "file:" removal,
						// then a FilePart that may throw FileNotFoundException.
						String photoUrl1 = (String) urls.get(0);
						// 转图片路径
						photoUrl1 = pathTransform(photoUrl1);
						photoUrl1 = photoUrl1.replace("file:", "");

						File photoFile1 = new File(photoUrl1);
						FilePart otherFilePart1 = new FilePart("uploadFile",
								photoFile1);
						otherFilePart1.setContentType("image/jpeg");

						String photoUrl2 = (String) urls.get(1);
						// 转图片路径
						photoUrl2 = pathTransform(photoUrl2);
						photoUrl2 = photoUrl2.replace("file:", "");

						File photoFile2 = new File(photoUrl2);
						FilePart otherFilePart2 = new FilePart("uploadFile",
								photoFile2);
						otherFilePart2.setContentType("image/jpeg");

						String photoUrl3 = (String) urls.get(2);
						// 转图片路径
						photoUrl3 = pathTransform(photoUrl3);
						photoUrl3 = photoUrl3.replace("file:", "");

						File photoFile3 = new File(photoUrl3);
						FilePart otherFilePart3 = new FilePart("uploadFile",
								photoFile3);
						otherFilePart3.setContentType("image/jpeg");

						String photoUrl4 = (String) urls.get(3);
						// 转图片路径
						photoUrl4 = pathTransform(photoUrl4);
						photoUrl4 = photoUrl4.replace("file:", "");

						File photoFile4 = new File(photoUrl4);
						FilePart otherFilePart4 = new FilePart("uploadFile",
								photoFile4);
						otherFilePart4.setContentType("image/jpeg");

						if (otherFilePart != null) {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart3,
									otherFilePart4, otherFilePart };
						} else {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart3,
									otherFilePart4 };
						}

						PostMethod post = new PostMethod(pregnantUrl);
						post.setRequestEntity(new MultipartRequestEntity(parts,
								post.getParams()));
						String cookie = CookieManager.getInstance().getCookie(
								pregnantUrl);
						if (cookie != null) {
							post.setRequestHeader("cookie", cookie);
						}
						httpClient.executeMethod(post);

						String retVal = post.getResponseBodyAsString();
						Log.i("1--------", retVal);
						System.out.println(retVal);

						callbackContext.success(retVal);

					}
					// 5
					else if (urls.length() == 5) {
						// Five images is the upper limit allowed by the check above, and this
						// branch builds all five parts.
						String photoUrl1 = (String) urls.get(0);
						// 转图片路径
						photoUrl1 = pathTransform(photoUrl1);
						photoUrl1 = photoUrl1.replace("file:", "");
						File photoFile1 = new File(photoUrl1);
						FilePart otherFilePart1 = new FilePart("uploadFile",
								photoFile1);
						otherFilePart1.setContentType("image/jpeg");

						String photoUrl2 = (String) urls.get(1);
						// 转图片路径
						photoUrl2 = pathTransform(photoUrl2);
						photoUrl2 = photoUrl2.replace("file:", "");
						File photoFile2 = new File(photoUrl2);
						FilePart otherFilePart2 = new FilePart("uploadFile",
								photoFile2);
						otherFilePart2.setContentType("image/jpeg");

						String photoUrl3 = (String) urls.get(2);
						// 转图片路径
						photoUrl3 = pathTransform(photoUrl3);
						photoUrl3 = photoUrl3.replace("file:", "");
						File photoFile3 = new File(photoUrl3);
						FilePart otherFilePart3 = new FilePart("uploadFile",
								photoFile3);
						otherFilePart3.setContentType("image/jpeg");

						String photoUrl4 = (String) urls.get(3);
						// 转图片路径
						photoUrl4 = pathTransform(photoUrl4);
						photoUrl4 = photoUrl4.replace("file:", "");
						File photoFile4 = new File(photoUrl4);
						FilePart otherFilePart4 = new FilePart("uploadFile",
								photoFile4);
						otherFilePart4.setContentType("image/jpeg");

						String photoUrl5 = (String) urls.get(4);
						// 转图片路径
						photoUrl5 = pathTransform(photoUrl5);
						photoUrl5 = photoUrl5.replace("file:", "");
						File photoFile5 = new File(photoUrl5);
						FilePart otherFilePart5 = new FilePart("uploadFile",
								photoFile5);
						otherFilePart5.setContentType("image/jpeg");

						// With audio present, the request has eleven parts: five images, five text
						// fields and the audio part.
						if (otherFilePart != null) {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart3,
									otherFilePart4, otherFilePart5,
									otherFilePart };
						} else {
							parts = new Part[] {
									otherFilePart1,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1),
									otherFilePart2, otherFilePart3,
									otherFilePart4, otherFilePart5 };
						}

						PostMethod post = new PostMethod(pregnantUrl);
						post.setRequestEntity(new MultipartRequestEntity(parts,
								post.getParams()));
						String cookie = CookieManager.getInstance().getCookie(
								pregnantUrl);
						if (cookie != null) {
							post.setRequestHeader("cookie", cookie);
						}
						httpClient.executeMethod(post);

						String retVal = post.getResponseBodyAsString();
						Log.i("1--------", retVal);
						System.out.println(retVal);

						callbackContext.success(retVal);

					} else {
						// Zero-image case. Without images the audio part, when present, goes
						// first, ahead of the text fields.
						if (otherFilePart != null) {
							parts = new Part[] { otherFilePart,
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1) };
						} else {
							// With no images and no audio, only the five text fields are sent.
							parts = new Part[] {
									new StringPart("data.userId", userId),
									new StringPart("goldcoinNum", goldcoinNum),
									new StringPart("content", content),
									new StringPart("imgUrl", imgUrl),
									new StringPart("soundUrl", soundUrl1) };
						}

						PostMethod post = new PostMethod(pregnantUrl);
						post.setRequestEntity(new MultipartRequestEntity(parts,
								post.getParams()));
						String cookie = CookieManager.getInstance().getCookie(
								pregnantUrl);
						if (cookie != null) {
							post.setRequestHeader("cookie", cookie);
						}
						httpClient.executeMethod(post);

						String retVal = post.getResponseBodyAsString();
						Log.i("1--------", retVal);
						System.out.println(retVal);

						callbackContext.success(retVal);

					}

				} catch (UnsupportedEncodingException e) {
					// Every checked failure is logged and its message sent to the page's error
					// callback. Each catch ends the task, so success and error are never both
					// called.
					e.printStackTrace();
					callbackContext.error(e.getMessage());

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} catch (HttpException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
			}
		});
	}

	/**
	 * Sends a reply: the same flow as uploadQA without images, using an answerId field in place of
	 * goldcoinNum and imgUrl.
	 */
	public void uploadRepliedQA(final String postData) throws HttpException,
			IOException, JSONException {
		// Captured before queuing for the same reason as in uploadQA, so a later execute call
		// cannot take over this reply's callback.
		final CallbackContext callbackContext = this.callbackContext;

		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {

				try {
					JSONObject data = new JSONObject(postData);
					String pregnantUrl = data.getString("httpUrl"); // http请求路径
					String userId = data.getString("userId");
					String answerId = data.getString("answerId");
					String content = data.getString("content");
					String soundUrl = data.getString("soundUrl");
					HttpClient httpClient = new HttpClient();
					httpClient.getParams().setParameter(
							HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
					FilePart otherFilePart = null;
					String soundUrl1 = soundUrl;
					// The audio handling matches uploadQA: the empty string skips the file part,
					// and otherwise the path has "file:" removed and is URL-decoded before
					// FilePart checks it.
					if (!soundUrl.equals("")) {
						soundUrl = soundUrl.replace("file:", "");
						soundUrl = URLDecoder.decode(soundUrl, "utf-8");
						File soundFile = new File(soundUrl);
						otherFilePart = new FilePart("uploadSound", soundFile);
						otherFilePart.setContentType("audio/mpeg");
					}

					Part[] parts;
					// With audio present, the audio part comes first, followed by the four text
					// fields.
					if (otherFilePart != null) {
						parts = new Part[] {
								otherFilePart,
								new StringPart("data.userId", userId),
								new StringPart("answerId", answerId),
								new StringPart("content", content),
								new StringPart("soundUrl", soundUrl1) };
					} else {
						parts = new Part[] {
								new StringPart("data.userId", userId),
								new StringPart("answerId", answerId),
								new StringPart("content", content),
								new StringPart("soundUrl", soundUrl1) };
					}

					// Posts to httpUrl with the WebView's cookies for that URL, as in uploadQA.
					PostMethod post = new PostMethod(pregnantUrl);
					post.setRequestEntity(new MultipartRequestEntity(parts,
							post.getParams()));
					String cookie = CookieManager.getInstance().getCookie(
							pregnantUrl);
					if (cookie != null) {
						post.setRequestHeader("cookie", cookie);
					}
					// The HTTP status is ignored here as well, and the body goes to success
					// whatever it is.
					httpClient.executeMethod(post);

					String retVal = post.getResponseBodyAsString();
					Log.i("1--------", retVal);
					System.out.println(retVal);

					callbackContext.success(retVal);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} catch (HttpException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					callbackContext.error(e.getMessage());
				}
			}
		});
	}

	/**
	 * 路径转换
	 * 
	 */
	public String pathTransform(String imageUrl) throws FileNotFoundException {

		// 转图片路径
		Context context = this.cordova.getActivity().getApplicationContext();
		// Turns an image URI into a path usable by File. Content URIs are resolved through
		// MediaStore's DATA column, file URIs are reduced to their decoded path, and any other
		// string comes back unchanged.
		Uri uri = Uri.parse(imageUrl);
		if ("content".equals(uri.getScheme())) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri,
					filePathColumn, null, null, null);
			// A null cursor means the provider could not answer, so it is reported as
			// FileNotFoundException, the same failure the callers already send to the page.
			if (cursor == null) {
				throw new FileNotFoundException(imageUrl);
			}
			try {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				// Fails when the provider does not expose the DATA column (index -1) or when the
				// query returned no rows.
				if (column_index < 0 || !cursor.moveToFirst()) {
					throw new FileNotFoundException(imageUrl);
				}
				imageUrl = "file://" + cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		} else if ("file".equals(uri.getScheme())) {
			// 文件地址与语音地址一样经过URL编码
			imageUrl = uri.getPath();
		}

		return imageUrl;
	}

}
