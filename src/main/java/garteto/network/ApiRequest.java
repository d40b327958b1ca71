/*
 * Holds a request URL and a body object; NetService reads the URL for both GET and POST, and
 * serializes the body to JSON only for POST.
 */
package garteto.network;

import java.util.ArrayList;

public class ApiRequest {
    private String url = "";

    private Object body;

    public ApiRequest(String url) {
        this.url = url;
    }

    public void setBody(Object body) {
        if (this.body == null) {
            this.body = new ArrayList<>();
        }
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public Object getBody() {
        return body;
    }
}
