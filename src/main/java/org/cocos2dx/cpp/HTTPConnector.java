/*
 * Runs one HTTP request described by a ConnectorTransfer on an AsyncTask worker thread and reports
 * the outcome to a ServiceResponse. execute starts a ServiceCallTask, first cancelling one that is
 * still pending or running. Its doInBackground calls performRequest, which builds the URL from the
 * path and query maps, sets the headers, encodes the body as JSON, form fields or multipart, and
 * reads the reply into a string. A transfer can instead load the reply from an asset file or force
 * an error. deliverResult then picks onSuccess or onError from the body, the function name, the
 * recorded exception and the shared responseCode field.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class HTTPConnector {

    /**
     * Prefix for every log tag; the function name is appended to it in each message.
     */
    private final String TAG = getClass().getSimpleName();

    private Context mContext;
    private ConnectorTransfer connectorTransfer;
    private ServiceResponse serviceResponse;
    /**
     * Read once from the transfer; when true, no request, header, body or response logging
     * happens, though stack traces are still printed.
     */
    private boolean disableDebug;
    /**
     * Each run starts from 200. deliverResult turns 200 into 500 when an exception was recorded.
     */
    private int responseCode = HttpURLConnection.HTTP_OK;
    private int connectionTimeout = 100;
    private int socketTimeout = 100;
    /**
     * The task most recently started by execute; it is replaced on every call, so one connector
     * has at most one task it can cancel.
     */
    private ServiceCallTask executeServiceCall;

    public HTTPConnector(Context context, ConnectorTransfer connectorTransfer, ServiceResponse serviceResponse) {

        this.mContext = context;
        this.connectorTransfer = connectorTransfer;
        this.serviceResponse = serviceResponse;
        this.disableDebug = connectorTransfer.isDisableDebugging();
    }

    /**
     * Called at the start of every request on the worker thread. Requests a TLSv1.2 SSLContext and
     * asks Google Play services to install an updated security provider if needed; any failure is
     * only printed, and the request goes on regardless.
     */
    public static void initializeSSLContext(Context mContext) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Cancels a task that is still pending or running before starting a new one; AsyncTask does
     * not call onPostExecute for a cancelled task, so only the newest request on this connector
     * delivers a result. The thread pool executor lets tasks of different connectors run in
     * parallel instead of queuing on the serial executor.
     */
    public void execute() {
        try {
            if (executeServiceCall != null && (executeServiceCall.getStatus() == AsyncTask.Status.PENDING || executeServiceCall.getStatus() == AsyncTask.Status.RUNNING)) {
                cancel(true);
                executeServiceCall = null;
            }


            executeServiceCall = new ServiceCallTask();

            executeServiceCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * abortConnection is passed on as mayInterruptIfRunning, so true also interrupts the worker
     * thread.
     */
    public void cancel(boolean abortConnection) {

        try {
            if (executeServiceCall != null)
                executeServiceCall.cancel(abortConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    private class ServiceCallTask extends AsyncTask {

        /**
         * Set by performRequest and read by deliverResult; besides logging, the values ' Q' and '
         * MESSAGES' change which empty replies count as success.
         */
        String functionName = "";
        /**
         * Failure recorded during performRequest; when the reply is empty, a non-null value makes
         * deliverResult report its message through onError.
         */
        Exception error = null;

        /**
         * Joins the lines with their line breaks removed, so a multi-line reply becomes one line;
         * on a read error it returns what was read so far.
         */
        private String readStream(InputStream in) {

            BufferedReader reader = null;
            StringBuffer sb = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(
                        in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return sb.toString();

        }

        /**
         * Encodes keys and values as UTF-8 form fields joined by '&' in the map's iteration order;
         * for example {a: "x y", b: "1"} gives a=x+y&b=1. Any exception yields an empty string.
         */
        private String buildQueryString(Map<String, String> params) {
            try {
                StringBuilder resultString = new StringBuilder();
                boolean first = true;

                // iterate over arguments
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (first)
                        first = false;
                    else
                        resultString.append("&");
                    resultString.append(URLEncoder.encode(key, "UTF-8"));
                    resultString.append("=");
                    resultString.append(URLEncoder.encode(value, "UTF-8"));
                }

                return resultString.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        }

        /**
         * Writes the whole body and closes the stream; any exception, including the one raised
         * when connection is null and no writer exists, returns false, which the callers turn into
         * an IOException.
         */
        private boolean writeBody(HttpURLConnection connection, String params) {
            try {
                BufferedWriter writer = null;
                if (connection != null) {
                    writer = new BufferedWriter(new OutputStreamWriter(
                            connection.getOutputStream()));
                    writer.write(params);
                }
                writer.flush();
                writer.close();

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Runs on the worker thread and returns the reply body or null, along one of three paths:
         * a forced error, a reply read from an asset file, or a real request. Exceptions are
         * stored in error instead of thrown, and the stream held in in is read in the finally
         * block whenever one was opened.
         */
        protected String performRequest(String... params) {
            String response = null;
            InputStream in = null;
            // Reset for each run because responseCode lives on the outer object and deliverResult
            // reads it after this method returns.
            responseCode = HttpURLConnection.HTTP_OK;
            try {

                // Initialize Security Protocol
                initializeSSLContext(mContext);


                functionName = connectorTransfer.getFunctionName();
                // Throws Exception to show Test Cases


                if (connectorTransfer.isSimulateResponseError())

                {
                    // No stream and no status change, so deliverResult turns the 200 into 500 and
                    // reports this message.
                    error = new Exception("Simulated Error Response");
                    return null;
                }
                else
                {
                    String simulatedAssetsFileName = connectorTransfer.getSimulatedResponseFile();
                    if (simulatedAssetsFileName != null)
                    {

                        try
                        {
                            // A simulated reply is reported with 503 rather than 200, even through
                            // onSuccess, since nothing on this path resets the code.
                            responseCode = HttpURLConnection.HTTP_UNAVAILABLE;

                            in = mContext.getAssets().open(simulatedAssetsFileName);

                            // Without a function name, the file name minus its last extension is
                            // used with inner dots dropped: 'login.json' gives 'login' and 'a.b.c'
                            // gives 'ab'.
                            if (functionName == null)
                            {
                                functionName = simulatedAssetsFileName;
                                String array[] = functionName.split("\\.");
                                if (array.length > 1)
                                {
                                    functionName = "";
                                    for (int i = 0; i < array.length - 1; ++i)
                                        functionName += array[i];
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // in stays null, so the reply is null and deliverResult reports this
                            // message with the 503 set above.
                            error = new Exception("Please pass valid 'simulated response file' name in Transfer Object to load form Assets!");
                        }

                    }
                    else
                    {

                        String urlString = connectorTransfer.getRequestUrl();


                        if (urlString == null) {
                            error = new Exception("Request URL should not be null!");
                            return null;
                        }

                        // The last '/'-separated segment becomes the name with a leading space, so
                        // a URL ending in '/Q' yields ' Q', the form deliverResult compares
                        // against.
                        if (functionName == null) {

                            String splitArray[] = urlString.split("/");

                            if (splitArray.length > 0) {
                                functionName = " " + splitArray[splitArray.length - 1];
                            }
                        }


                        urlString = urlString.trim();

                        Map<String, String> pathParamList = connectorTransfer.getPathParams();

                        if (pathParamList != null) {

                            for (Map.Entry<String, String> entry : pathParamList.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();

                                // Each pair is appended as key/value with no separator before it,
                                // so the base URL must supply the trailing '/'; for example base
                                // 'users/' with {id: 7} gives 'users/id/7'.
                                urlString += key + "/" + value;

                              
                                if (!disableDebug)
                                    Log.d(TAG + " Path Param " + functionName, key + "/" + value);
                            }
                        }


                        Map<String, String> queryParamList = connectorTransfer.getQueryParams();

                        if (queryParamList != null) {

                            // When the URL already has a query part, every pair is joined with
                            // '&'.
                            boolean isFirst = !urlString.contains("?");

                            // A trailing '?' is dropped and added back with the first query parameter
                            if (!isFirst && urlString.endsWith("?")) {
                                urlString = urlString.substring(0, urlString.length() - 1);
                                isFirst = true;
                            }

                            for (Map.Entry<String, String> entry : queryParamList.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();

                                if (isFirst) {
                                    // Only the value is URL-encoded; keys are inserted as given.
                                    urlString += "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
                                    isFirst = false;
                                } else
                                    urlString += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");

                               
                                if (!disableDebug)
                                    Log.d(TAG + " Query Param " + functionName, key + "=" + value);
                            }
                        }

                    
                        if (!disableDebug)
                            Log.d(TAG + " Request URL " + functionName, urlString);


                        URL url = new URL(urlString);

                        HttpURLConnection connection = null;

                        // In async mode no connection is opened; headers and body are still built
                        // but used only for logging, in stays null, and the null reply reaches
                        // deliverResult.
                        boolean async = connectorTransfer.isAsyncEnabled();

                        // If ASYNC Mode is enabled then don't create connection
                        if (!async) {

                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod(connectorTransfer
                                    .getActionType().name());

                            connection.setDoInput(true);
                            // doOutput is turned off again below for GET, so only other methods
                            // send a body.
                            connection.setDoOutput(true);
                        }

                        // Headers
                        Map<String, String> headerParamList = connectorTransfer.getRequestHeaders();

                        // Build in Headers
                        if (headerParamList == null) {
                            // A missing header map is replaced by an empty one so the fixed
                            // headers below can still be added; those four override any caller
                            // entries with the same keys.
                            headerParamList = new HashMap<String, String>();
                        }

                        // Content-Type Header
                        headerParamList.put(ContentType.getHeaderKey(), connectorTransfer
                                .getContentType().headerName());

                        // Cache Header
                        headerParamList.put("Cache-Control", "no-cache");

                        // Pragma Header
                        headerParamList.put("Pragma", "no-cache");

                        // Accept Header
                        headerParamList.put("Accept", "application/json; odata=verbose");

                        /**
                         * If ASYNC Mode enabled then don't write headers in Connection object
                         */
                        if (!async) {
                            // Setting Headers to Connection
                            for (Map.Entry<String, String> entry : headerParamList.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                // For multipart the boundary is not known yet, so the Content-Type
                                // set here is replaced later, before the body is written.
                                connection.setRequestProperty(key, value);

                                if (!disableDebug)
                                    Log.d(TAG + " Header Param " + functionName, key + ": " + value);
                            }
                        }

                        String postData = null;

                        // Check HTTP Action Type if it's different from GET
                        if (connectorTransfer.getActionType() != HTTPActionType.GET) {

                            // Request Body
                            Map<String, String> bodyParams = connectorTransfer.getRequestBodyMap();

                            // A missing body map sends '{}', an empty form string or only the
                            // closing boundary, depending on the content type; a content type
                            // matching none of the three branches sends no body at all.
                            if (bodyParams == null)
                                bodyParams = new HashMap<String, String>();

                            // If Content-Type is 'application/json'
                            String contentTypeHeaderValue = headerParamList.get(ContentType.getHeaderKey());
                            // The value was just put above, so it is the transfer's content type.
                            if (contentTypeHeaderValue.equalsIgnoreCase(ContentType.APPLICATION_JSON.headerName())) {
                                // Every map value is a String, so JSON numbers and booleans are
                                // sent as quoted strings.
                                JSONObject jsonObjParams = new JSONObject();

                                for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                                    jsonObjParams.put(entry.getKey(), entry.getValue());
                                }

                                postData = jsonObjParams.toString();

                                // If it's in Sync Mode then Write Body
                                if (!async)
                                    if (!writeBody(connection, postData))
                                        throw new IOException("request body not written");
                            }

                            // If Content-Type is 'application/url-encoded'
                            else if (contentTypeHeaderValue.equalsIgnoreCase(ContentType.APPLICATION_URL_ENCODED.headerName())) {

                                postData = buildQueryString(bodyParams);

                                // If it's in Sync Mode then Write Body
                                if (!async)
                                    if (!writeBody(connection, postData))
                                        throw new IOException("request body not written");
                            }

                            // If Content-Type is 'multipart/form-data'
                            else if (contentTypeHeaderValue.equalsIgnoreCase(ContentType.MULTIPART_FORM_DATA.headerName())) {

                                // The boundary comes from the current time in milliseconds; each
                                // entry becomes one text part, and a final '--boundary--' line
                                // closes the body.
                                String boundary = "Boundary" + System.currentTimeMillis();
                                StringBuilder body = new StringBuilder();
                                for (Map.Entry<String, String> entry : bodyParams.entrySet()) {
                                    body.append("--").append(boundary).append("\r\n")
                                            .append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n")
                                            .append(entry.getValue()).append("\r\n");
                                }
                                postData = body.append("--").append(boundary).append("--\r\n").toString();

                                // If it's in Sync Mode then Write Body
                                if (!async) {
                                    // Set before writeBody because request headers can no longer
                                    // be changed once the output stream is open.
                                    connection.setRequestProperty(ContentType.getHeaderKey(), contentTypeHeaderValue + "; boundary=" + boundary);
                                    if (!writeBody(connection, postData))
                                        throw new IOException("request body not written");
                                }
                            }
                        } else {
                            if (connection != null)
                                connection.setDoOutput(false);
                        }


                        // Request Body Debug
                        if (postData != null && !disableDebug)
                            Log.d(TAG + " Request Body " + functionName, postData);


                        if (!async) {

                            connection.connect();

                            responseCode = connection.getResponseCode();

                            // A 400 reply is read from the error stream so its body reaches
                            // deliverResult; any other error status makes getInputStream throw,
                            // leaving the real status in responseCode and the exception in error.
                            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                in = connection.getErrorStream();
                            } else {
                                in = connection.getInputStream();
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // The finally block still runs after this return; responseCode keeps whatever was
                // set, so a real 404 is reported as 404 and only an untouched 200 later becomes
                // 500.
                error = e;
                return null;
            } finally {
                try {
                    if (in != null) {
                        response = readStream(in);
                    }
                } catch (Exception e) {
                    error = e;
                    return null;
                }
            }
            return response;
        }

        /**
         * Forwards progress values unchanged; a null listener is skipped.
         */
        protected void reportProgress(String... values) {
            if (serviceResponse != null)
                serviceResponse.onProgressUpdate(values);
        }

        /**
         * Runs on the main thread through onPostExecute and calls exactly one of onSuccess or
         * onError.
         */
        protected void deliverResult(String result) {

       
            if (!disableDebug)
                Log.d(TAG + " Response Code " + functionName, "" + responseCode);

       
            if (!disableDebug)
                Log.d(TAG + " Response Body " + functionName, "" + result);

          
            // A reply succeeds when it is non-null, non-empty and not the text 'null'; function '
            // Q' also succeeds with a null reply ('[]' is already non-empty), and ' MESSAGES' with
            // null or 'null'. For example ' MESSAGES' with 'null' goes to onSuccess, while any
            // other name with 'null' goes to onError.
            if (!(result!=null && !result.isEmpty() && !result.equalsIgnoreCase("null")) && !(" Q".equalsIgnoreCase(functionName) && (result == null || result.equalsIgnoreCase("[]"))) && !(" MESSAGES".equalsIgnoreCase(functionName) && (result == null || result.equalsIgnoreCase("null")))) {

                // Without a recorded exception an empty reply is reported as 'no internet' under
                // the current code; for example an async request gives onError(200, "no internet",
                // "CSeX").
                if (error != null) {

                    // A recorded failure with no real status is reported as 500.
                    if (responseCode == HttpURLConnection.HTTP_OK)
                        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

                    error.printStackTrace();

                    serviceResponse.onError(responseCode, error.getMessage(), "CSeX");
                }
                else
                    serviceResponse.onError(responseCode, "no internet", "CSeX");

            } else {
                serviceResponse.onSuccess(responseCode, result);
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The array is the String[] passed by execute, so the cast holds at runtime.
            return performRequest((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((String) o);
        }

        @Override
        protected void onProgressUpdate(Object[] objArray) {
            reportProgress((String[]) objArray);
        }
    }
}
