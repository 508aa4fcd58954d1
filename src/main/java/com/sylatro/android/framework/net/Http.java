/*
 * Wraps one shared Apache HttpClient that the static initializer builds once, to send GET, POST,
 * PUT, DELETE, HEAD and TRACE requests. Each public verb method builds its request object and
 * passes it to execute. execute attaches a multipart or URL-encoded body, copies headers and runs
 * the request synchronously on the calling thread. It then reads the response as UTF-8 lines and
 * reports through an HttpListener. setProxy changes the shared client's parameters, so it affects
 * later requests from every caller, and headers builds the identifying header map callers can pass
 * in.
 */
package com.sylatro.android.framework.net;

import android.content.Context;
import android.util.Log;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.libs.bases.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.videolan.vlc.R;

/**
 * HTTP 请求封装
 */
public class Http {

    /**
     * Within this class, execute reports PARAMS_INVALIDATE when building the form body throws, and
     * REQUEST_FAILED for other exceptions during the exchange.
     */
    public enum ErrorCode {
        NONE, // 无错误
        URL_INVALIDATE, // URL非法
        PARAMS_INVALIDATE, // 参数非法
        REQUEST_FAILED, // 请求失败
    }

    /**
     * All callbacks run on the thread that called the verb method. onProgress may fire once per
     * body line before onComplete, onTimeout or onError.
     */
    public interface HttpListener {

        // 传回返回进度(总时间)
        void onProgress(long time, HttpRequestBase request, HttpResponse response);

        // 传回response内容
        void onComplete(int code, byte[] content, HttpResponse response);

        // 超时
        void onTimeout(int time, HttpRequestBase request);

        // 错误
        void onError(ErrorCode code, Exception ex);
    }

    /**
     * Milliseconds. Used as both the connect and socket read timeout, as the overall elapsed limit
     * checked while the body is read, and as the value handed to onTimeout.
     */
    public static final int REQUEST_TIMEOUT = 30000;

    /**
     * Shared by every call; the ThreadSafeClientConnManager set up below lets requests from
     * different threads run at once.
     */
    private static HttpClient client = null;

    static {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, org.apache.http.HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Sends Expect: 100-continue so the server can refuse a request before its body is
        // transmitted.
        HttpProtocolParams.setUseExpectContinue(params, true);

        // Waits at most 1000 ms for a free pooled connection before the request fails.
        ConnManagerParams.setTimeout(params, 1000);
        HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, REQUEST_TIMEOUT);

        // Only the http and https schemes are registered, on their default ports 80 and 443.
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
        client = new DefaultHttpClient(cm, params);
    }

    /**
     * A host of three characters or fewer, or null, clears the proxy instead of setting one, here
     * and in Loader.
     */
    public static void setProxy(String host, int port) {
        // Loader is given the same on/off decision as the shared client, so both stay in step.
        boolean on = host != null && host.length() > 3;
        Loader.setProxy(on ? host : null, port);
        if (on) {
            // Stored on the shared client's parameters, so requests executed after this call go
            // through the proxy.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(host, port));
        } else {
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    public static boolean isValidURL(String url) {
        boolean isurl = false;
        if (url != null && url.length() > 0) {
            String regex = "http(s)?://([\\w-]+\\.)+[\\w-]+(:[0-9]+)?(/[\\w- ./?%@&=]*)?";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(url);
            isurl = matcher.matches();
        }
        return isurl;
    }

    /***
     * request http header
     */
    public static HashMap<String, String> headers(Context context) {
        HashMap<String, String> header = new HashMap<String, String>();
        // Produces a value like "Sylatro for Android/<version_code> <sub_version_code>" from string
        // resources.
        header.put("User-Agent", "Sylatro for Android/"
                + context.getString(R.string.version_code) + " "
                + context.getString(R.string.sub_version_code));
        // A new map is built on every call, so callers may add their own entries without affecting
        // other requests.
        header.put("Sylatro-Udid", Util.getDeviceID(context));
        return header;
    }

    /**
     * HTTP GET
     * 
     * @param url url地址
     * @param header header属性
     * @param listener http请求回调
     */
    public static void get(String url, HashMap<String, String> header, HttpListener listener) {
        // The params argument is null, so a GET carries headers only and no body.
        execute(new HttpGet(url), header, null, listener);
    }

    /**
     * HTTP POST
     *
     * @param url     url地址
     * @param header  header属性
     * @param params  请求参数属性
     * @param listener http请求回调
     */
    public static void post(String url, HashMap<String, String> header, ArrayList<BasicNameValuePair> params, HttpListener listener) {
        // Passes no files, so params go out as a UTF-8 URL-encoded form.
        post(url, header, params, null, listener);
    }


    /**
     * HTTP POST
     * 
     * @param url url地址
     * @param header header属性
     * @param params 请求参数属性
     * @param files 上传文件
     * @param listener http请求回调
     */
    public static void post(String url, HashMap<String, String> header, ArrayList<BasicNameValuePair> params, ArrayList<String> files, HttpListener listener) {
        // If the files list has entries, execute sends a multipart body. Otherwise params are sent
        // as a URL-encoded form, or no body is sent when params is null.
        HttpPost request = new HttpPost(url);
        execute(request, header, params, files, listener);
    }

    public static void put(String url, HashMap<String, String> header, ArrayList<BasicNameValuePair> params, HttpListener listener) {
        HttpPut request = new HttpPut(url);
        // There is no files argument, so PUT can only carry a URL-encoded form body.
        execute(request, header, params, listener);
    }

    public static void del(String url, HashMap<String, String> header, HttpListener listener) {
        HttpDelete request = new HttpDelete(url);
        // DELETE, HEAD and TRACE all pass null params and so send headers only.
        execute(request, header, null, listener);
    }

    public static void head(String url, HashMap<String, String> header, HttpListener listener) {
        HttpHead request = new HttpHead(url);
        execute(request, header, null, listener);
    }

    public static void trace(String url, HashMap<String, String> header, HttpListener listener) {
        HttpTrace request = new HttpTrace(url);
        execute(request, header, null, listener);
    }

    protected static void execute(HttpRequestBase request, HashMap<String, String> header, ArrayList<BasicNameValuePair> params, HttpListener listener) {
        // Same as the full overload with no files.
        execute(request, header, params, null, listener);
    }

    protected static void execute(HttpRequestBase request, HashMap<String, String> header, ArrayList<BasicNameValuePair> params, ArrayList<String> files, HttpListener listener) {
        // Multipart is chosen whenever files is non-empty. Each part is named after its list
        // index, so a path that does not exist leaves a gap: files [a, missing, c] gives parts
        // file0 and file2. If every file is missing, the body still holds the param parts.
        if (files != null && files.size() > 0) {
            MultipartEntity entity = new MultipartEntity();
            for (int i = 0; i < files.size(); i++) {
                File file = new File(files.get(i));
                if (file.exists()) {
                    entity.addPart("file" + i, new FileBody(file));
                }
            }

            // Params become text parts after the file parts. A param whose StringBody construction
            // throws is left out of the body.
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    try {
                        entity.addPart(params.get(i).getName(), new StringBody(params.get(i).getValue()));
                    } catch (Exception e) {
                    }
                }
            }
            // The multipart body is attached through an HttpPost cast, so this branch expects the
            // request built by post.
            HttpPost p = (HttpPost) request;
            p.setEntity(entity);
        } else if (params != null) {
            try {
                // Encodes params as UTF-8. If encoding or the cast throws,
                // onError(PARAMS_INVALIDATE) is reported and the request is never sent.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                HttpEntityEnclosingRequestBase p = (HttpEntityEnclosingRequestBase) request;
                p.setEntity(entity);
            } catch (Exception e) {
                if (listener != null) {
                    listener.onError(ErrorCode.PARAMS_INVALIDATE, e);
                }
                return;
            }

        }

        if (header != null) {
            // setHeader replaces any header of the same name, so each key appears once on the
            // request.
            String[] keys = header.keySet().toArray(new String[0]);
            for (String key : keys) {
                request.setHeader(key, header.get(key));
            }
        }

        try {
            // The start time is taken before execute, so elapsed time includes connecting and
            // waiting for the response headers.
            long startedAt = new Date().getTime();
            HttpResponse response = client.execute(request);
            Log.d("Net-Http", "url : " + request.getURI().toString());
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = null;
            // A response with no entity or no content stream leaves reader null and completes with
            // an empty body.
            if (response.getEntity() != null) {
                InputStream is = response.getEntity().getContent();
                if (is != null) {
                    reader = new BufferedReader(new InputStreamReader(is, HTTP.UTF_8));
                }
            }

            if (reader != null) {
                // readLine strips line terminators, so the body handed to onComplete has its lines
                // joined without separators: "a\nb" arrives as "ab".
                String buff = reader.readLine();
                while (buff != null) {
                    builder.append(buff);

                    if (listener != null) {
                        // The overall limit is checked only after each line is read, and only when
                        // a listener exists. For example, a line that arrives 31000 ms after the
                        // start aborts the request and reports onTimeout instead of onComplete.
                        // onProgress receives the elapsed milliseconds.
                        long elapsed = (new Date().getTime() - startedAt);
                        if (elapsed >= REQUEST_TIMEOUT) {
                            request.abort();
                            if (listener != null) {
                                listener.onTimeout(REQUEST_TIMEOUT, request);
                            }
                            return;
                        }
                        listener.onProgress(elapsed, request, response);
                    }

                    buff = reader.readLine();
                }
            }

            if (listener != null) {
                // Fires for any status code, including 4xx and 5xx. The body text is turned back
                // into bytes with String.getBytes().
                listener.onComplete(response.getStatusLine().getStatusCode(), builder.toString().getBytes(), response);
            }

        } catch (ConnectTimeoutException e) {
            // Connect timeouts report the configured 30000, not the measured time.
            if (listener != null) {
                listener.onTimeout(REQUEST_TIMEOUT, request);
            }
        } catch (Exception e) {
            // Everything else ends here, including socket read timeouts and exceptions thrown by
            // the listener's own callbacks inside the try.
            e.printStackTrace();
            Log.d("Net-Http", e.toString());
            if (listener != null) {
                listener.onError(ErrorCode.REQUEST_FAILED, e);
            }
        }
    }

}
