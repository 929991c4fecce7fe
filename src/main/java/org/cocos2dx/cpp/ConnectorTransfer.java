/*
 * Carries the settings for one HTTPConnector request as plain mutable fields, with no checks of
 * its own. HTTPConnectorTest shows how they are used: the URL gets path segments and an encoded
 * query string, headers are sent as given, and the body map is written in the form contentType
 * names. The simulation fields replace the network call entirely. A connector may read the same
 * instance on each execute, so changing a field between runs changes the next request.
 */
package org.cocos2dx.cpp;

import java.util.Map;

/**
 * Describes one request for HTTPConnector. The caller fills it; a transfer given only a URL sends
 * a GET with the JSON content type, and a null function name is derived by HTTPConnector.
 */
public class ConnectorTransfer {
    private boolean disableDebugging;
    private String functionName;
    /**
     * When true, the connector reports error 500 "Simulated Error Response" and the test server
     * receives no request.
     */
    private boolean simulateResponseError;
    /**
     * Names an asset whose text is delivered as the response, with code 503 and no URL needed; an
     * asset that doesn't exist gives error 503.
     */
    private String simulatedResponseFile;
    /**
     * Left null with no simulation, the run ends in error 500 "Request URL should not be null!".
     */
    private String requestUrl;
    /**
     * Each entry is appended as key then value path segments: base /api/ with items=7 becomes
     * /api/items/7.
     */
    private Map<String, String> pathParams;
    /**
     * Form-encoded in the map's iteration order: page=2, size=10 and q="a b&c=d" become
     * ?page=2&size=10&q=a+b%26c%3Dd.
     */
    private Map<String, String> queryParams;
    private Map<String, String> requestHeaders;
    /**
     * Written according to contentType: {"name":"sword"} as JSON, name=long+sword&level=3
     * URL-encoded, or one part per entry for multipart.
     */
    private Map<String, String> requestBodyMap;
    /**
     * With this set, the test server receives no request, and the outcome the connector reports
     * depends on the action type, content type and URL.
     */
    private boolean asyncEnabled;
    private HTTPActionType actionType = HTTPActionType.GET;
    private ContentType contentType = ContentType.APPLICATION_JSON;

    public boolean isDisableDebugging() {
        return disableDebugging;
    }

    public void setDisableDebugging(boolean disableDebugging) {
        this.disableDebugging = disableDebugging;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public boolean isSimulateResponseError() {
        return simulateResponseError;
    }

    public void setSimulateResponseError(boolean simulateResponseError) {
        this.simulateResponseError = simulateResponseError;
    }

    public String getSimulatedResponseFile() {
        return simulatedResponseFile;
    }

    public void setSimulatedResponseFile(String simulatedResponseFile) {
        this.simulatedResponseFile = simulatedResponseFile;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public Map<String, String> getPathParams() {
        return pathParams;
    }

    public void setPathParams(Map<String, String> pathParams) {
        this.pathParams = pathParams;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getRequestBodyMap() {
        return requestBodyMap;
    }

    public void setRequestBodyMap(Map<String, String> requestBodyMap) {
        this.requestBodyMap = requestBodyMap;
    }

    public boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    public void setAsyncEnabled(boolean asyncEnabled) {
        this.asyncEnabled = asyncEnabled;
    }

    public HTTPActionType getActionType() {
        return actionType;
    }

    public void setActionType(HTTPActionType actionType) {
        this.actionType = actionType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }
}
