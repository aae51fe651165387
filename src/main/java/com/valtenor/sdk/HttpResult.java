/*
 * Holds an HTTP status code and body; isSuccess is true for any code from 200 to 299 inclusive, so
 * 204 counts and 304 does not.
 */
package com.valtenor.sdk;

class HttpResult {
    private int statusCode;
    private String body;

    public HttpResult(int statusCode, String body){
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccess(){
        return (statusCode >= 200 && statusCode <= 299);
    }
}
