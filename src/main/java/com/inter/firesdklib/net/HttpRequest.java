/*
 * Sends HTTP GET or POST requests built from a Request and returns the response body as text.
 * request runs the call on a shared thread pool and reports through the Request callbacks, while
 * execute makes the same call synchronously. Both go through openUrl, which checks connectivity,
 * picks a direct or proxied connection, sets headers and timeouts, writes any POST body and reads
 * the reply with read. getFileSizeAtURL only reads the Content-Length of a URL.
 */
package com.inter.firesdklib.net;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.NetworkUtils;
import com.inter.firesdklib.utils.ThreadPoolUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Get,Post执行
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 20 s for a blocking read.
     */
    public static final int CONNECT_TIMEOUT = 15000;
    public static final int READ_TIMEOUT = 20000;
    public static final String ENC_UTF = "UTF-8";

    /**
     * Only this encoding makes read keep line breaks.
     */
    public static final String ENC_GBK = "GBK";

    /**
     * get请求方式
     */
    public static final String METHOD_GET = "GET";

    /**
     * post请求方式
     */
    public static final String METHOD_POST = "POST";

    public static void request(final Request request) {
        // The Runnable runs on a pool thread, so onResponse and onErrorResponse are called off the
        // caller's thread. An exception thrown inside onResponse is also caught and passed to
        // onErrorResponse.
        ThreadPoolUtil.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.onResponse(execute(request));
                } catch (Exception e) {
                    request.onErrorResponse(e);
                }
            }
        });
    }

    /**
     * Sends the request on the calling thread and returns the answer text.
     */
    public static String execute(Request request) throws IOException, NetworkErrorException {
        // Always decodes the reply as UTF-8, so read drops the body's line breaks.
        return openUrl(request.getUrl(), request.getMethod(), request.getHeaders(), request.getParam(), request.getBody(), ENC_UTF);
    }

    /**
     * @param url          请求地址
     * @param method       请求方式 （GET,POST）
     * @param headers      请求头
     * @param param        请求参数
     * @param body         请求数据 （POST体）
     * @param encode       编码格式 （UTF-8）
     * @throws IOException
     * @throws NetworkErrorException
     */
    public static String openUrl(String url, String method, Map<String, String> headers,
                                 String param, byte[] body, String encode) throws IOException, NetworkErrorException {
        // Fails before opening any socket when the network type is unknown. SdkConfig.mAppCtx must
        // already be set for this lookup.
        String strNT = NetworkUtils.getNetworkType(SdkConfig.mAppCtx);
        if (NetworkUtils.NETWORK_TYPE_UNKNOWN.equalsIgnoreCase(strNT)) {
            throw new NetworkErrorException("network is disabled");
        }

        HttpURLConnection conn;

        if (!TextUtils.isEmpty(param)) {
            url += ("?" + param);
        }
        LogUtils.i(TAG, "请求地址：" + url);

        if (url.startsWith("https")) {
            conn = (HttpsURLConnection) new URL(url).openConnection();
        } else if (NetworkUtils.NETWORK_TYPE_2G.equals(strNT) || NetworkUtils.NETWORK_TYPE_3G.equals(strNT)) {
            try {
                Proxy proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(android.net.Proxy.getDefaultHost(),
                                android.net.Proxy.getDefaultPort())); // 设置代理IP及端口
                conn = (HttpURLConnection) new URL(url).openConnection(proxy); // 使用设置了代理的代理IP去访问目标地址
            } catch (Exception e) {
                conn = (HttpURLConnection) new URL(url).openConnection();
            }
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        // Appends a fixed SDK tag to the platform's default agent string.
        String ua = System.getProperties().getProperty("http.agent") + " AdSDKAndroid_v_1.3.0";
        conn.setRequestProperty("User-Agent", ua);
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Caller headers are applied after the two defaults, so a caller entry for User-Agent or
        // Connection replaces them.
        addHeader(conn, headers);
        // Every request setting must come before getOutputStream or getInputStream, because
        // HttpURLConnection rejects settings once connected.
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoInput(true);

        if (METHOD_POST.equalsIgnoreCase(method)) {
            // A POST without a body still sends one zero byte, with Content-Length 1.
            if (null == body) {
                body = new byte[1];
            }
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            try {
                os.write(body);
                os.flush();
            } finally {
                os.close();
            }
        }

        String result ;
        try {
            // For error statuses such as 404, getInputStream throws FileNotFoundException, so the
            // error body is read and returned like a normal result. The caller cannot tell the two
            // apart from the string.
            result = read(conn.getInputStream(), encode);
        } catch (FileNotFoundException e) {
            result = read(conn.getErrorStream(), encode);
        }
        return result;
    }


    /**
     * 读取网络数据
     *
     * @param in
     * @return 读取的字符串数据
     * @throws java.io.IOException
     */
    private static String read(InputStream in, String encode) throws IOException {
        StringBuilder sb = new StringBuilder();
        // readLine strips line terminators. For a body "a\nb", GBK gives "a\nb\n" and any other
        // encoding gives "ab".
        BufferedReader br = new BufferedReader(new InputStreamReader(in, encode),
                1000);
        String strLine = null;
        try {
            if (ENC_GBK.equals(encode)) {
                while ((strLine = br.readLine()) != null) {
                    sb.append(strLine);
                    sb.append("\n");
                }
            } else {
                while ((strLine = br.readLine()) != null) {
                    sb.append(strLine);
                }
            }
        } finally {
            in.close();
        }

        String ret = sb.toString();
        LogUtils.e(TAG, "网络返回数据：" + ret);
        return ret;
    }


    /**
     * 增加自定义 http Header 键值对
     *
     * @param conn
     * @param headers
     */
    private static void addHeader(HttpURLConnection conn,
                                  Map<String, String> headers) {
        if (null == headers || headers.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }


    /**
     * 取得远程文件大小
     *
     * @param url
     */
    public static long getFileSizeAtURL(URL url) {
        HttpURLConnection conn;
        // Stays -1 when the server sends no Content-Length or any step throws, so -1 means the
        // size is unknown.
        int length = -1;
        try {
            conn = (HttpURLConnection) url.openConnection();
            length = conn.getContentLength();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return length;
    }
}
