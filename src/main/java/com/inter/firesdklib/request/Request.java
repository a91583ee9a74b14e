package com.inter.firesdklib.request;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.net.HttpRequest;

import java.util.Map;

/**
 * One request to the ad server: HttpRequest runs it, the subclass parses the answer, and the
 * listener hears the result on the main thread.
 */
public abstract class Request<T> {

    public interface ResponseCallbackListener<T> {

        void onResponseSuccess(T response, Object extra);

        void onResponseFailure(Exception ex, Object extra);
    }

    private final String mUrl;
    private final String mMethod;
    private final ResponseCallbackListener<T> mListener;
    protected Map<String, String> mHeaders;
    protected String mParam;
    protected byte[] mBody;

    protected Request(String method, String url, ResponseCallbackListener<T> listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public String getParam() {
        return mParam;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void sendRequest() {
        HttpRequest.request(this);
    }

    /**
     * Runs on the thread that calls onResponse. Throwing turns the call into a failure.
     */
    protected abstract T parseResponse(String response) throws Exception;

    public void onResponse(String response) {
        final T result;
        try {
            // A parse failure goes to onErrorResponse, so each onResponse call ends in exactly one
            // of success or failure.
            result = parseResponse(response);
        } catch (Exception e) {
            onErrorResponse(e);
            return;
        }
        // With no listener the result is parsed and then dropped.
        if (mListener == null) {
            return;
        }
        // result is final so the posted runnable can still read it after this method returns.
        SdkConfig.post(new Runnable() {
            @Override
            public void run() {
                mListener.onResponseSuccess(result, null);
            }
        });
    }

    /**
     * e is final for the same reason: the posted runnable reads it later.
     */
    public void onErrorResponse(final Exception e) {
        if (mListener == null) {
            return;
        }
        SdkConfig.post(new Runnable() {
            @Override
            public void run() {
                mListener.onResponseFailure(e, null);
            }
        });
    }
}
