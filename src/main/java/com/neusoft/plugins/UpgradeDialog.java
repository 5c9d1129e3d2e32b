/*
 * Shows a progress dialog that cannot be dismissed by the back key, downloads an APK from a URL
 * passed from JavaScript, and starts the package installer once the download is complete. execute
 * stores the callback and the URL, then updateshow builds the dialog on the UI thread and starts
 * DownloadFileAsync. That task's background step streams the file to external storage and
 * publishes progress in kilobytes. Any failure dismisses the progress dialog and calls
 * errorDialogShow, and closing that error dialog is the only path that sends a result back through
 * the stored callback. The dialog's showing state also acts as the cancel flag read by the
 * download loop.
 */
package com.neusoft.plugins;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class UpgradeDialog extends CordovaPlugin {
	private CallbackContext callbackContext = null;
	private static final String SHOWUPGRADEDIALOG = "showUpgradeDialog";
	private static final String TAG = "UpgradeDialog";
	/**
	 * Set only after a full download, and passed to the installer by onPostExecute.
	 */
	private String upgradeFilePath;
	private String upgradeURL;
	
	/**
	 * Shared with the download task: its max and progress decide whether to install, and isShowing
	 * turning false is read as cancellation.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Only logs; the button's standard dismissal is what stops the download, because the loop then
	 * sees isShowing false.
	 */
	final DialogInterface.OnClickListener closeDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			Log.e("TAG","cancel");

		}

	};

	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// Stays false only if something above throws; any action name, matched or not, returns
		// true.
		boolean result = false;
		try {
			this.callbackContext = callbackContext;

			if (action.equals(SHOWUPGRADEDIALOG)) {
				// A missing first argument leaves null, which the download task reports through
				// the error dialog.
				upgradeURL = args.optString(0, null);
				updateshow();// 显示对话框并下载apk
				
			}

			result = true;

		} catch (Exception ex) {

		}

		return result;
	}

	
	public synchronized void updateshow() {
		// Building the dialog and calling AsyncTask.execute both happen on the UI thread, as both
		// require.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mProgressDialog = new ProgressDialog(cordova.getActivity());
				mProgressDialog.setMessage(cordova.getActivity().getString(com.valnono.pregnant.R.string.updating ));
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				// Formats the progress and max values, which the task sets in kilobytes.
				mProgressDialog.setProgressNumberFormat("%1d KB/%2d KB");
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(
						DialogInterface.BUTTON_POSITIVE,
						cordova.getActivity().getString(com.valnono.pregnant.R.string.dialog_button_cancel),
						closeDialogListener);
				mProgressDialog.show();
				new DownloadFileAsync().execute();// 下载apk

			}
		};
		cordova.getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * 下载异常对话框
	 */
	public synchronized void errorDialogShow(final String msg) {
		// Both the button and a back-key cancel dismiss the dialog and send OK with 0 to the
		// callback stored by the latest execute call.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
				dlg.setMessage(msg);
				dlg.setTitle(null);
				dlg.setCancelable(true);
				dlg.setPositiveButton(
						cordova.getActivity().getString(com.valnono.pregnant.R.string.dialog_button_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								callbackContext.sendPluginResult(new PluginResult(
										PluginResult.Status.OK, 0));
							}
						});
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK, 0));
					}
				});
				dlg.create();
				dlg.show();
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
	}
	/**
	 * 启动apk安装
	 */
	public void startUpdateClient(String updatePath) {
		File file = new File(updatePath);
		// A file URI with the package-archive MIME type lets the system installer open the saved
		// APK; NEW_TASK is added for the launch.
		Uri packageUri = Uri.fromFile(file);
		Intent i = new Intent(Intent.ACTION_VIEW, packageUri);
		i.setDataAndType(packageUri, "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		cordova.getActivity().startActivity(i);
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Progress is compared with max in onPostExecute, so it must start at zero.
			mProgressDialog.setProgress(0);
		}

		@Override
		protected String doInBackground(String... aurl) {
			try {
				
					if (upgradeURL == null) {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						errorDialogShow("升级路径异常，请稍后重试");
						return null;
					}
					URL u = new URL(upgradeURL);
					HttpURLConnection c = ((HttpURLConnection) u.openConnection());
					upgradeURL = c.getURL().toString();
					// The extension is everything from the last dot, compared without regard to
					// case; a URL with no dot makes substring throw, and the catch below shows the
					// connection-error dialog.
					String filetype = upgradeURL.substring(upgradeURL
							.lastIndexOf("."));
					if (filetype.toLowerCase().equals(".apk")) {
						c.setRequestMethod("GET");
						c.connect();
						int lenghtOfFile = c.getContentLength();
						Log.e("TAG","len="+lenghtOfFile);
						// Max is in whole kilobytes: for a 5000-byte file it is 4, which matches
						// the final published progress of 5000/1024 = 4.
						mProgressDialog.setMax(lenghtOfFile / 1024);
						// Saved under the external storage root, with the name taken from after
						// the URL's last slash.
						File savedFile = new File(Environment
								.getExternalStorageDirectory(), upgradeURL
								.substring(upgradeURL.lastIndexOf("/")));
						Log.e("TAG", savedFile.getPath());
						FileOutputStream f = new FileOutputStream(savedFile);
						InputStream in = c.getInputStream();
						byte[] buffer = new byte[1024];
						long total = 0;
						while (true) {
							int len1 = in.read(buffer);
							if (len1 > 0) {
								if (mProgressDialog.isShowing()) {
									// A read shorter than the buffer, arriving before the declared
									// length is reached, is treated as a dropped stream. The chunk
									// is not written; the connection is reopened with a Range
									// starting at the bytes already saved, and any reply other
									// than 206 throws into the catch. For example, with length
									// 5000 and total 3072, a read of 500 bytes requests
									// "bytes=3072-".
									if (len1 < 1024 && total + len1 < lenghtOfFile) {
										Log.e("TAG", "in");
										in.close();
										c.disconnect();
										// 使用原先的URL获取新的连接，从已下载的位置继续
										c = ((HttpURLConnection) u
												.openConnection());
										c
												.setRequestMethod("GET");

										c.setRequestProperty("Range", "bytes="
												+ total + "-");
										c.connect();
										if (c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
											throw new IOException("Range not served");
										}
										in = c.getInputStream();
										continue;
										
									}
									f.write(buffer, 0, len1);
									total += len1;

									// The (int) cast applies to total before the division, so the
									// published value is the number of whole kilobytes saved.
									publishProgress("" + (int) total / 1024);
									Log.e("TAG", "total" + total + "len1" + len1);
								} else {
									// 点击取消
									f.close();
									in.close();
									c.disconnect();
									savedFile.delete();// 删除下载文件
									return null;
								}

							} else {
								// A read of zero or -1 ends the loop.
								break;
							}
						}
						Log.e("TAG", "done");
						in.close();
						c.disconnect();
						f.close();

						upgradeFilePath = savedFile.getAbsolutePath();
					} else {
						if (mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						errorDialogShow("文件件类型异常，请稍后重试");
					}
			} catch (Exception e) {
				Log.e("TAG", "error");
				e.printStackTrace();
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				errorDialogShow("网络连接异常，请稍后重试");
			}
			// 错误已在errorDialogShow中提示
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread with the kilobyte string from publishProgress.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// Progress reaching the max that was set from the content length is taken as a
			// complete download, and only then is the installer started.
			if (mProgressDialog.getProgress() == mProgressDialog.getMax())
				startUpdateClient(upgradeFilePath);
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	}

}
