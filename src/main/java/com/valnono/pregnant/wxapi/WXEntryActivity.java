/*
 * Sends a share request that the plugin prepared through static fields to the Weixin client.
 * onCreate registers the app ID, checks that the client is installed, and for timeline shares also
 * checks API support. It then builds a text or image message and sends it to a single chat or to
 * the timeline. Any failure is reported to the stored callback before finishing. When the client
 * answers, onResp returns the result code and message through the same static callback.
 */
package com.valnono.pregnant.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.valnono.pregnant.R;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	public static String action;
	public static CallbackContext callbackContext;
	public static JSONArray args;
	IWXAPI api;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.WXAppId));
	    api.registerApp(getResources().getString(R.string.WXAppId));
	    // Lets the SDK pass an intent coming back from the client to onReq or onResp; the plugin's
	    // own launch carries the isSendToWX flag instead.
	    api.handleIntent(getIntent(), this);
	    // Launches without the flag, such as a response from the client, skip the send path and
	    // only finish after handleIntent.
	    if(getIntent().getExtras().getBoolean("isSendToWX")){
	    	if(api.isWXAppInstalled()){
	    	    if("WeixinShare".equals(action)){
	    	    	SendMessageToWX.Req req = new SendMessageToWX.Req();
	    	    	try {
						// If argument 0 is "0", argument 1 is shared as text; any other value
						// treats argument 1 as an image file path.
						if(args.getString(0).equals("0")){
							//分享文字
							//初始化 WXTextObject 对象  
							WXTextObject textObj = new WXTextObject();  
							textObj.text = args.getString(1);  
							  
							//用 WXTextObject 对象初始化一个 WXMediaMessage 对象  
							WXMediaMessage msg = new WXMediaMessage();  
							msg.mediaObject = textObj;  
							msg.description = args.getString(1);  
							  
							req.message = msg; 
						}else{
							//分享图片
							WXImageObject imgObj = new WXImageObject();  
							imgObj.imagePath = args.getString(1);  
							  
							WXMediaMessage msg = new WXMediaMessage();  
							msg.mediaObject = imgObj;  
							  
							// The image is decoded only to build the thumbnail; the full image
							// travels by path in imgObj.
							Bitmap bmp = BitmapFactory.decodeFile(args.getString(1));  
							if (bmp == null) {
								callbackContext.error("图片读取失败，不支持此分享！");
								finish();
								return;
							}
							// Scales to 150x150 regardless of aspect ratio, then frees the full
							// bitmap; bmpToByteArray recycles the thumbnail after encoding it.
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);  
							bmp.recycle();  
							msg.thumbData = bmpToByteArray(thumbBmp, true);  							  
							req.message = msg;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callbackContext.error(e.getMessage());
						finish();
						return;
					}  
	    	    	
	    	    	// Gives both text and image shares a transaction id of "text" plus the current
	    	    	// millis, e.g. 12345 gives "text12345".
	    	    	req.transaction = buildTransaction("text");
	    	    	req.scene=SendMessageToWX.Req.WXSceneSession;//微信好友
	    	    	api.sendReq(req);
	    	    	// Finishing right after sending is possible because callbackContext is static,
	    	    	// so a later instance reached through onResp still answers it.
	    	    	finish();
	    	    }else if("FriendCircleShare".equals(action)){
	    	    	// Timeline sharing needs a client that supports the API; older clients get an
	    	    	// error on the callback instead.
	    	    	if (api.isWXAppSupportAPI()) {// 判断微信版本
	    	    		SendMessageToWX.Req req = new SendMessageToWX.Req();
		    	    	try {
							// Builds the message the same way as the chat branch; only the scene
							// set below differs.
							if(args.getString(0).equals("0")){
								//分享文字
								//初始化 WXTextObject 对象  
								WXTextObject textObj = new WXTextObject();  
								textObj.text = args.getString(1);  
								  
								//用 WXTextObject 对象初始化一个 WXMediaMessage 对象  
								WXMediaMessage msg = new WXMediaMessage();  
								msg.mediaObject = textObj;  
								msg.description = args.getString(1);  
								  
								req.message = msg; 
							}else{
								//分享图片
								WXImageObject imgObj = new WXImageObject();  
								imgObj.imagePath = args.getString(1);  
								  
								WXMediaMessage msg = new WXMediaMessage();  
								msg.mediaObject = imgObj;  
								  
								Bitmap bmp = BitmapFactory.decodeFile(args.getString(1));  
								if (bmp == null) {
									callbackContext.error("图片读取失败，不支持此分享！");
									finish();
									return;
								}
								Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);  
								bmp.recycle();  
								msg.thumbData = bmpToByteArray(thumbBmp, true);  							  
								req.message = msg;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
							finish();
							return;
						}   
		    	    	req.transaction = buildTransaction("text");
		    	    	req.scene=SendMessageToWX.Req.WXSceneTimeline;//朋友圈
		    	    	api.sendReq(req);
		    	    	finish();
					} else {
						callbackContext.error("微信版本过低，不支持分享到朋友圈！");
						finish();
					}
	    	    }
	    	}else{
	    		callbackContext.error("本机没有安装微信客户端，不支持此分享！");
	    		finish();
	    	}
		}else{
			finish();
		}
	}
	
	/**
	 * Appends System.currentTimeMillis() to the type, or uses the time alone when type is null.
	 */
	private String buildTransaction(final String type) {  
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
	}

	/**
	 * Encodes as PNG, which ignores the quality value of 100. With needRecycle true, the bitmap
	 * cannot be used after this call.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {  
	    ByteArrayOutputStream output = new ByteArrayOutputStream();  
	    bmp.compress(Bitmap.CompressFormat.PNG, 100, output);  
	    if (needRecycle) {  
	        bmp.recycle();  
	    }  
	      
	    byte[] result = output.toByteArray();  
	    try {  
	        output.close();  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	      
	    return result;  
	}
	

	/**
	 * Requests started by the client are ignored; only responses are handled.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every response, including a cancel or failure, goes through success with the SDK's
		// errCode and errStr, so the JavaScript side must inspect "code".
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", resp.errCode);
			jsonObject.put("msg", resp.errStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackContext.success(jsonObject);
		finish();
	}
}
