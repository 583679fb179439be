/*
 * Wraps Facebook SDK features for the game: link sharing, app invites, game-request invites,
 * listing invitable friends, and reporting who invited the current player to the backend. A single
 * shared instance keeps the most recent context, a lazily created CallbackManager that every
 * dialog callback registers with, and a request id taken from an inbound app link.
 * getTargetUrlFromInboundIntent stores that id, and getInviterUid then looks it up; without a
 * stored id, getInviterUid uses the first pending app request instead. The friend-related calls
 * first go through verifyUser, and outcomes reach the caller through ApiCallBack status codes,
 * mostly from asynchronous Graph or dialog callbacks.
 */
package com.velvonex.sdk.framework.business.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.velvonex.sdk.common.ErrorInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.http.VelvonexHttpHelper;
import com.velvonex.sdk.framework.business.login.AccountManager;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.TimeUtil;
import com.velvonex.sdk.utils.UrlParmasUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSocialAction {

    /**
     * Held statically and replaced on each newInstance call, so it is the latest game activity.
     */
    private static Context mContext;
    /**
     * Created on the first newInstance call and reused from then on.
     */
    private static FacebookSocialAction mInstance;

    /**
     * Created once by initFacebook and shared by the share and game-request dialogs. Until share,
     * inviteFriend or getTargetUrlFromInboundIntent has run, getCallbackManager returns null.
     */
    private CallbackManager mCallbackManager;

    /**
     * The first id from an inbound app link's request_ids parameter; getInviterUid reads it and,
     * after a successful lookup, clears it.
     */
    private String requestId;

    private FacebookSocialAction() {
    }

    public CallbackManager getCallbackManager() {
        return this.mCallbackManager;
    }

    /**
     * Each call stores its context, so a recreated game activity replaces the old one; every
     * (Activity) cast below depends on that context being an Activity.
     */
    public static FacebookSocialAction newInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FacebookSocialAction();
        }
        mContext = context;
        return mInstance;
    }

    /**
     * Facebook SDK 初始化和 CallbackManager 的获取
     */
    private void initFacebook() {
        // Initializes with whichever context was stored last, and only once per process.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(mContext);
        }
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
        }
    }

    //通过 AppInviteDialog 邀请
    public void invite(String appLinkUrl, String previewImageUrl) {
        // invite does not call initFacebook and registers no callback, so its outcome is only
        // logged and never reported to a caller.
        if (AppInviteDialog.canShow()) {
            Log.d("FacebookSocialAction invite");
            AppInviteContent.Builder builder = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl);
            // A null or empty preview URL leaves the invite without a preview image.
            if (previewImageUrl != null && !previewImageUrl.equals("")) {
                builder.setPreviewImageUrl(previewImageUrl);
            }
            AppInviteDialog.show((Activity) mContext, builder.build());
        } else {
            Log.d("FacebookSocialAction AppInviteDialog can not show");
        }
    }

    //分享 内容
    public void share(String contentTitle, String contentUrl, String contentDesc, String imageUrl, final ApiCallBack<FacebookResult> apiCallBack) {
        // An empty URL fails at once, before any SDK call; apiCallBack is invoked on every path,
        // so it must not be null.
        if (contentUrl == null || contentUrl.equals("")) {
            apiCallBack.onFinished(Constants.StatusCode.FACEBOOK_SHARE_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo("contentUrl 不能为空"))));
            return;
        }
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            initFacebook();
            ShareDialog shareDialog = new ShareDialog((Activity) mContext);
            // These callbacks fire only once the host activity's result has been passed to the
            // shared CallbackManager; FACEBOOK_SOCIAL_REQUEST_CODE is the request code the dialog
            // registers under.
            shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d("FacebookSocialAction share onSuccess");
                    apiCallBack.onFinished(Constants.StatusCode.FACEBOOK_SHARE_SUCCESS, null);
                }

                @Override
                public void onCancel() {
                    Log.d("FacebookSocialAction share onCancel");
                    apiCallBack.onFinished(Constants.StatusCode.FACEBOOK_SHARE_CANCEL, null);
                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                    Log.d("FacebookSocialAction share onError");
                    apiCallBack.onFinished(Constants.StatusCode.FACEBOOK_SHARE_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo("contentUrl 不能为空"))));
                }
            }, FACEBOOK_SOCIAL_REQUEST_CODE);

            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(contentUrl));
            // Title, description and image are optional; null or empty values are left off the
            // content.
            if (contentTitle != null && !contentTitle.equals("")) {
                builder.setContentTitle(contentTitle);
            }
            if (contentDesc != null && !contentDesc.equals("")) {
                builder.setContentDescription(contentDesc);
            }
            if (imageUrl != null && !imageUrl.equals("")) {
                builder.setImageUrl(Uri.parse(imageUrl));
            }
            ShareLinkContent content = builder.build();
            shareDialog.show(content);
        } else {
            Log.d("FacebookSocialAction ShareDialog can not show");
            // This failure carries a null result, unlike the empty-URL failure, which carries an
            // ErrorInfo.
            apiCallBack.onFinished(Constants.StatusCode.FACEBOOK_SHARE_FAIL, null);
        }
    }

    //获取可邀请的 Facebook 好友列表
    public void getInvitableFriends(final ApiCallBack<FacebookResult> apiCallBack) {
        // verifyUser always puts a boolean under "pass", so the unboxing cast has a value to work
        // with.
        HashMap<String, Object> result = verifyUser();
        boolean pass = (boolean) result.get("pass");
        if (pass) {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/invitable_friends",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Log.d("FacebookSocialAction getInvitableFriends onCompleted");
                            // Any response without a JSON body is reported as a failure; otherwise
                            // the whole body is handed to the caller.
                            if (response.getJSONObject() != null) {
                                Log.d("response.getJSONObject() = " + response.getJSONObject().toString());
                                apiCallBack.onFinished(Constants.StatusCode.GET_INVITABLE_FRIENDS_SUCCESS, new FacebookResult(response.getJSONObject()));
                            } else {
                                Log.d("FacebookSocialAction getInvitableFriends response data is null");
                                apiCallBack.onFinished(Constants.StatusCode.GET_INVITABLE_FRIENDS_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo("response data is null"))));
                            }
                        }
                    }
            );
            // Returns immediately; the callback above runs when the Graph call completes.
            request.executeAsync();
        } else {
            Log.d("FacebookSocialAction getInvitableFriends fail, msg = " + result.get("msg"));
            apiCallBack.onFinished(Constants.StatusCode.GET_INVITABLE_FRIENDS_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo((String) result.get("msg")))));
        }
    }

    //邀请 Facebook 好友
    public void inviteFriend(String title, String message, ArrayList<String> inviteTokens, final ApiCallBack<FacebookResult> apiCallBack) {
        HashMap<String, Object> result = verifyUser();
        boolean pass = (boolean) result.get("pass");
        if (pass) {
            initFacebook();
            GameRequestDialog requestDialog = new GameRequestDialog((Activity) mContext);
            requestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                public void onSuccess(GameRequestDialog.Result result) {
                    Log.d("facebookSocialAction gameRequest onSuccess, requestId = " + result.getRequestId());
                    try {
                        // put returns the same JSONObject, so the success payload is {"requestId":
                        // <id>}.
                        apiCallBack.onFinished(Constants.StatusCode.INVITE_FRIEND_SUCCESS, new FacebookResult(new JSONObject().put("requestId", result.getRequestId())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        apiCallBack.onFinished(Constants.StatusCode.INVITE_FRIEND_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo("parse data fail"))));
                    }
                }

                public void onCancel() {
                    Log.d("facebookSocialAction gameRequest onCancel");
                    // A cancel is reported as INVITE_FRIEND_FAIL with a message, since this path
                    // has no separate cancel code.
                    apiCallBack.onFinished(Constants.StatusCode.INVITE_FRIEND_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo("invite friend onCancel"))));
                }

                public void onError(FacebookException error) {
                    Log.d("facebookSocialAction gameRequest onError : " + error.toString());
                    apiCallBack.onFinished(Constants.StatusCode.INVITE_FRIEND_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo("invite friend error: " + error.toString()))));
                }
            }, FACEBOOK_SOCIAL_REQUEST_CODE);
            // The recipient tokens are passed through as given, with no check for null or empty.
            GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle(title)
                    .setMessage(message)
                    .setRecipients(inviteTokens).build();
            requestDialog.show(content);
        } else {
            Log.d("FacebookSocialAction inviteFriend fail, msg = " + result.get("msg"));
            apiCallBack.onFinished(Constants.StatusCode.INVITE_FRIEND_FAIL, new FacebookResult(ErrorInfo.errorInfoToJsonObject(new ErrorInfo((String) result.get("msg")))));
        }
    }



    //通过 appLink 的方式获取邀请的 request id
    public void getTargetUrlFromInboundIntent() {
        initFacebook();
        // The stored context must be the Activity whose launch intent carries the app link.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mContext, ((Activity) mContext).getIntent());
        if (targetUrl != null) {
            Log.d("FacebookSocialAction getTargetUrlFromInboundIntent targetUrl = " + targetUrl.toString());
            // request_ids can hold several comma-separated ids; only the first is kept, so
            // "111,222" gives requestId "111".
            String requestIdParam = targetUrl.getQueryParameter("request_ids");
            Log.d("requestIdParam = " + requestIdParam);
            // Without the parameter, requestId keeps whatever value it had before.
            if (requestIdParam != null) {
                String array[] = requestIdParam.split(",");
                requestId = array[0];
                Log.i("Request id: " + requestId);
            }
        } else {
            Log.d("FacebookSocialAction getTargetUrlFromInboundIntent uri is null");
        }
    }

    //获取通过 appLink 或者 Notifications 邀请信息，并上传到聚合
    public void getInviterUid() {
        HashMap<String, Object> result = verifyUser();
        boolean pass = (boolean) result.get("pass");
        if (pass) {
            if (requestId != null) {
                // Looks up the stored request by id to learn its sender and recipient.
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        requestId,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                Log.d("FacebookSocialAction getInviterUid onCompleted");
                                if (response.getJSONObject() != null) {
                                    JSONObject jsonObject = response.getJSONObject();
                                    Log.d("response.getJSONObject() = " + response.getJSONObject());
                                    try {
                                        // If "from" or "to" is missing, the JSONException is
                                        // caught and nothing is deleted, uploaded or cleared.
                                        String from_id = jsonObject.getJSONObject("from").getString("id");
                                        String to_id = jsonObject.getJSONObject("to").getString("id");
                                        // The callback reads the field at completion time;
                                        // clearing it afterwards makes the next call fall back to
                                        // listing pending requests.
                                        deleteRequestId(requestId, to_id);
                                        requestId = null;
                                        // 上传到聚合
                                        Bundle params = new Bundle();
                                        params.putString("from_open_id", from_id);
                                        params.putString("to_open_id", to_id);
                                        // The signature is computed over from_open_id, to_open_id
                                        // and time before "sign" itself is added.
                                        String time = "" + TimeUtil.unixTime();
                                        params.putString("time", time);
                                        String sign = UrlParmasUtil.getFacebookInviteSign(mContext, params);
                                        params.putString("sign", sign);
                                        VelvonexHttpHelper.sendFacebookInviteInfo(mContext, params);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.d("FacebookSocialAction getInviterUid response data is null");
                                }
                            }
                        }
                );
                request.executeAsync();
            } else {
                Log.d("FacebookSocialAction getInviterUid requestId is null");
                // Without a stored id, this lists the user's pending app requests and uses only
                // the first entry.
                GraphRequest request = GraphRequest.newGraphPathRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me/apprequests",
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                Log.d("FacebookSocialAction getInviterUid getAllRequests onCompleted");
                                if (response.getJSONObject() != null) {
                                    JSONObject jsonObject = response.getJSONObject();
                                    Log.d("response.getJSONObject() = " + jsonObject);
                                    try {
                                        JSONArray data = jsonObject.getJSONArray("data");
                                        // An empty list uploads nothing and reports nothing.
                                        if (data.length() > 0) {
                                            JSONObject object = data.getJSONObject(0);
                                            String from_id = object.getJSONObject("from").getString("id");
                                            String to_id = object.getJSONObject("to").getString("id");
                                            // The id is split on "_" into a request id and a user
                                            // id; for example, "111_999" deletes the request
                                            // through deleteRequestId("111", "999").
                                            String id = object.getString("id"); // request_id_to_uid
                                            deleteRequestId(id.split("_")[0], id.split("_")[1]);
                                            // 上传到聚合
                                            Bundle params = new Bundle();
                                            params.putString("from_open_id", from_id);
                                            params.putString("to_open_id", to_id);

                                            String time = "" + TimeUtil.unixTime();
                                            params.putString("time", time);
                                            String sign = UrlParmasUtil.getFacebookInviteSign(mContext, params);
                                            params.putString("sign", sign);
                                            VelvonexHttpHelper.sendFacebookInviteInfo(mContext, params);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.d("FacebookSocialAction getInviterUid getAllRequests response data is null");
                                }
                            }
                        }
                );
                request.executeAsync();
            }
        } else {
            // Unlike the other gated calls, a failed check here is only logged, because this
            // method takes no callback.
            Log.d("FacebookSocialAction getInviterUid fail, msg = " + result.get("msg"));
        }
    }

    //通过request_id 删除邀请
    public void deleteRequestId(String requestId, String facebookUid) {
        Bundle parameters = new Bundle();
        // Joins both parts into the Graph path, so ("111", "999") targets "/111_999"; the DELETE
        // has no parameters and its result is only logged.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + requestId + "_" + facebookUid, parameters, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d("FacebookSocialAction deleteRequestId onCompleted, response = " + response);
            }
        });
        request.executeAsync();
    }

    /**
     * Returns a map with a boolean "pass" and a String "msg". The checks run in order: someone
     * must be logged in through AccountManager, the account type must be FACEBOOK, and a current
     * Facebook access token must exist. The first check that fails sets its message, and a full
     * pass sets msg to "".
     */
    private HashMap<String, Object> verifyUser() {
        HashMap<String, Object> result = new HashMap<>();
        UserInfo userInfo = AccountManager.newInstance(mContext).getUserInfo();
        if (userInfo == null) {
            result.put("pass", false);
            result.put("msg", "user no login");
        } else {
            if (userInfo.getUserType() == Constants.UserType.FACEBOOK) {
                if (AccessToken.getCurrentAccessToken() == null) {
                    result.put("pass", false);
                    result.put("msg", "facebook account no login");
                } else {
                    result.put("pass", true);
                    result.put("msg", "");
                }
            } else {
                result.put("pass", false);
                result.put("msg", "current account is no facebook");
            }
        }
        Log.d("FacebookSocialAction verifyUser result = " + result.toString());
        return result;
    }

    /**
     * The request code used by both the share dialog and the game-request dialog when they
     * register with the CallbackManager.
     */
    public static final int FACEBOOK_SOCIAL_REQUEST_CODE = 1;

}
