package jp.daldabex.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * UI-thread handler that receives the result Bundle of an Http task (see
 * HttpTaskBase.onPostExecute), keeps its values in the fields below and reports success or
 * failure with the response text.
 */
public abstract class HttpPostHandler extends Handler {
    protected int mErrorType;
    protected int mSendID;
    protected int mStatusCoad;
    protected byte[] http_ret_data;
    protected int http_ret_size;

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        mErrorType = bundle.getInt("http_error_type");
        mSendID = bundle.getInt("sendID");
        mStatusCoad = bundle.getInt("status_coad");
        http_ret_data = bundle.getByteArray("http_ret_data");
        http_ret_size = bundle.getInt("http_ret_size");
        String response = bundle.getString("http_response");
        if (bundle.getBoolean("http_post_success")) {
            onPostCompleted(response);
        } else {
            onPostFailed(response);
        }
    }

    public abstract void onPostCompleted(String response);

    public abstract void onPostFailed(String response);
}
