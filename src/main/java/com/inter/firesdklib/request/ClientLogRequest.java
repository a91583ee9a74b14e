package com.inter.firesdklib.request;

import android.content.Context;

import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.net.HttpRequest;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Sends one log with its count to the server; the answer text is the result.
 */
public class ClientLogRequest extends Request<String> {

    private ClientLogRequest(String url, ResponseCallbackListener<String> listener) {
        super(HttpRequest.METHOD_POST, url, listener);
    }

    public static ClientLogRequest createRequest(Context context, String content, int count, ResponseCallbackListener<String> listener) {
        ClientLogRequest request = new ClientLogRequest(Constants.getServiceHost() + Constants.URI_LOG_SEND, listener);
        request.mHeaders = new HashMap<String, String>();
        // The body is form-encoded, so content is URL-encoded; count is a number and needs no
        // encoding.
        request.mHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        try {
            request.mBody = ("content=" + URLEncoder.encode(content, HttpRequest.ENC_UTF) + "&count=" + count)
                    .getBytes(HttpRequest.ENC_UTF);
        } catch (java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    protected String parseResponse(String response) throws Exception {
        // Parsing never fails, so every answer reaches onResponseSuccess.
        return response;
    }
}
