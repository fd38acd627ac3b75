/*
 * Sends JSON requests to the event API and wraps each reply in an ApiResponse. Token-bound GET
 * calls carry the login token in the query string, while both POST forms put it into the request
 * parameters before encoding them as a JSON body or as multipart text parts beside one file. Every
 * request asks for gzip, and EntitytoString unpacks the body when the server reports gzip
 * encoding. Any exception during a request is logged, passed to ExeptionsHandler and turned into a
 * status-500 ApiResponse built from "{}" with isException set, so the request methods always
 * return a non-null result.
 */
package ru.telrenor.exhibition.event.service;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.utils.ExeptionsHandler;

public class ApiHttpClient {

    /**
     * Both addresses can be overridden by system properties; API_HOST is the prefix buildUrl puts
     * in front of every relative path.
     */
    public final static String API_BASE_SITE = System.getProperty("api.site", "https://exhibition-api.example/");
    public final static String API_HOST = System.getProperty("api.host", "https://exhibition-api.example/api/v1/");

    /**
     * Token given at construction and used unchanged by every call on this client, either in GET
     * query strings or in POST parameters.
     */
    private String loginToken;

    public ApiHttpClient(String token) {
        loginToken = token;
    }

    ////////////////////////////// GET
    /**
     * @param path
     *            Адрес относительно хоста
     */
    public ApiResponse getRequest(String path) {
        ApiResponse res;

        try {
            // The URL sent carries the token, while the log line below rebuilds it with isToken
            // false, so the token is left out of the debug log.
            String url = buildUrl(path,true);
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("User-Agent", EventApplication.UserAgent);
            httpGet.setHeader("Accept-Encoding", "gzip");
            Log.d("ApiClient/get", "URL:" + buildUrl(path, false));
            HttpClient httpClient = new DefaultHttpClient();
            // Each call builds its own DefaultHttpClient, so this class keeps nothing between
            // requests.
            HttpResponse resp = httpClient.execute(httpGet);
            String answer_body = EntitytoString(resp);
            Log.d("ApiClient/response", answer_body);

            // The HTTP status code is stored as is; whether the call succeeded is decided later by
            // ApiResponse from the body text, not from this code.
            res = new ApiResponse(resp.getStatusLine().getStatusCode(), answer_body);
        } catch (Exception ex) {
            Log.e("SBE/HttpClient", "Error:", ex);
            ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(),ex);
            // Network, I/O and decoding failures all end here; "{}" parses to an empty object, so
            // data is non-null and isSuccess is false.
            res = new ApiResponse(500, "{}", true);
        }
        return res;
    }

    /**
     * Appends path to API_HOST and, when isToken is set, adds the token as a query parameter,
     * choosing the separator by whether a '?' is already present: "events" gives API_HOST +
     * "events?token=T", and "events?page=2" gives API_HOST + "events?page=2&token=T".
     */
    public String buildUrl(String path, boolean isToken){
        String path_url =API_HOST+path;
        if(isToken) {
            if (path_url.contains("?")) {
                path_url += "&";
            } else {
                path_url += "?";
            }
            path_url += "token=" + loginToken;
        }
        return path_url;
    }
    ////////////////////////////// POST
    /**
     * @param path
     *            Адрес относительно хоста
     * @param params
     *            POST-данные(JSON)
     */
    public ApiResponse postRequest(String path, JSONObject params,boolean needToken){

        ApiResponse res;

        try {
            // POST never puts the token in the URL; when needToken is set it travels inside the
            // request body instead.
            String url = buildUrl(path,false);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Accept","application/json");
            httpPost.setHeader("User-Agent", EventApplication.UserAgent);
            httpPost.setHeader("Content-Type","application/json; charset=utf8");
            httpPost.setHeader("Accept-Encoding", "gzip");
            // putOpt writes into the caller's params object itself, so the token is still in it
            // after the call returns; a null token is skipped by putOpt.
            if (needToken)
                params.putOpt("token",loginToken);

            httpPost.setEntity(new StringEntity(params.toString(), "UTF-8"));

            Log.d("ApiClient/post", "URL:" + url);
            // The logged copy is made by reparsing the body text, so removing the token from it
            // leaves the params already sent untouched.
            JSONObject loggedParams = new JSONObject(params.toString());
            loggedParams.remove("token");
            Log.d("ApiClient/post", "Data:" + loggedParams);
            HttpClient http = new DefaultHttpClient();
            HttpResponse response = http.execute(httpPost);
            String answer_body = EntitytoString(response);

            Log.d("ApiClient/response", answer_body);
            res = new ApiResponse(response.getStatusLine().getStatusCode(), answer_body);
        } catch (Exception ex) {
            Log.e("SBE/HttpClient", "Error:", ex);
            ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(),ex);
            res = new ApiResponse(500, "{}", true);
        }
        return res;
    }

    /**
     * Sends params as UTF-8 text parts and file_data as one binary part named file_param; no
     * Content-Type header is set here, so the multipart entity supplies it together with its
     * boundary.
     */
    public ApiResponse postRequest(String path, JSONObject params,String file_param, File file_data, boolean needToken){
        ApiResponse res;

        try {
            String url = buildUrl(path,false);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Accept","application/json");
            httpPost.setHeader("User-Agent", EventApplication.UserAgent);
           httpPost.setHeader("Accept-Encoding", "gzip");
            if (needToken)
                params.putOpt("token",loginToken);

            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Every parameter value is sent as a string part, including the token added just
            // above.
            Iterator<String> iterator = params.keys();
            while (iterator.hasNext()){
                String Key = iterator.next();
                String Value = params.getString(Key);
                entity.addPart(Key,new StringBody(Value, Charset.forName("UTF-8")));
            }

            // The file is sent under its name with a .jpg suffix; the caller's file keeps its name
            entity.addPart(file_param,new FileBody(file_data, ContentType.DEFAULT_BINARY, file_data.getName()+".jpg"));

            httpPost.setEntity(entity);

            Log.d("ApiClient/post", "URL:" + url);
            Log.d("ApiClient/post", "Data:" + entity);
            HttpClient http = new DefaultHttpClient();
            HttpResponse response = http.execute(httpPost);
            String answer_body = EntitytoString(response);

            Log.d("ApiClient/response", answer_body);
            res = new ApiResponse(response.getStatusLine().getStatusCode(), answer_body);
        } catch (Exception ex) {
            Log.e("SBE/HttpClient", "Error:", ex);
            ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(),ex);
            res = new ApiResponse(500, "{}", true);
        }
        return res;
    }

    /**
     * GET-запрос
     * @param url - полный адрес
     */
    public static ApiResponse getSimpleRequest(String url) {
        ApiResponse res;

        try {
            // Takes the full address as given, with no API_HOST prefix and no token, which is why
            // it needs no instance.
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("User-Agent", EventApplication.UserAgent);
            httpGet.setHeader("Accept-Encoding", "gzip");
            Log.d("ApiClient/get", "URL:" + url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse resp = httpClient.execute(httpGet);
            String answer_body = EntitytoString(resp);
            Log.d("ApiClient/response", answer_body);
            res = new ApiResponse(resp.getStatusLine().getStatusCode(), answer_body);
        } catch (Exception ex) {
            Log.e("SBE/HttpClient", "Error:", ex);
            ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(),ex);
            res = new ApiResponse(500, "{}", true);
        }
        return res;
	}

    /**
     * Reads the whole response body into a String, inflating it first when the Content-Encoding
     * header is gzip, case ignored; IOUtils.toString is given no charset, so the platform default
     * is used. The finally block closes the stream, and with it any wrapped stream, on success and
     * on failure.
     */
    public static String EntitytoString(HttpResponse httpResponse) throws Exception {
        InputStream inputStream = httpResponse.getEntity().getContent();
        Header header = httpResponse.getFirstHeader("Content-Encoding");
        if(header != null && header.getValue().equalsIgnoreCase("gzip")) {
            inputStream = new GZIPInputStream(inputStream);
        }
        try {
            return IOUtils.toString(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Result of one call: statusCode is the HTTP code, raw_content the body text, data the parsed
     * JSON object, and isSuccess is true only when the body's "status" field equals "success".
     */
    public static class ApiResponse {
        public int statusCode;
        public JSONObject data;
        public boolean isException = false;
        public boolean isSuccess = false;
        public String raw_content;

        public ApiResponse(int code,String content) {
            this(code,content,false);
        }

        /**
         * When content is not a JSON object, for example an HTML error page or an empty body, data
         * becomes an empty object and isException is forced to true, so the flag covers both
         * failed requests and unparsable bodies.
         */
        public ApiResponse(int code,String content,boolean exception) {
            statusCode=code;
            isException=exception;
            raw_content = content;
            try {
                data = new JSONObject(content);
                // The "" default keeps a missing "status" from throwing; any other value, or no
                // value, gives false.
                isSuccess = data.optString("status", "").equals("success");
            } catch (Exception ex) {
                Log.e("SBE/HttpClient", "Error:", ex);
                data = new JSONObject();
                isSuccess = false;
                isException = true;
                ExeptionsHandler.getInstance().handleException(EventApplication.getAppContext(),ex);
            }
        }
    }
}
