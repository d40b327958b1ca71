/*
 * Receives NetService outcomes: the response text or the error, each paired with its ApiRequest.
 */
package garteto.network;

public interface ResponseCallback {

    void onFailure(Exception error, ApiRequest apiRequest);

    void onSuccess(String response, ApiRequest apiRequest);
}
