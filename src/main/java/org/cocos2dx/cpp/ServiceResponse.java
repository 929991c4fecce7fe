/*
 * Callbacks through which HTTPConnector reports success, error or progress.
 */
package org.cocos2dx.cpp;

public interface ServiceResponse {
    public void onSuccess(int responseCode, Object obj);
    public void onError(int errorCode, String errorMessage, String tag);
    public void onProgressUpdate(Object obj);
}
