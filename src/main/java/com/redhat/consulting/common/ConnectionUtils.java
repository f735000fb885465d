/*
 * Hands out a new default Apache HttpClient per call, which the caller then owns and must close,
 * and sets the Accept header of a GET request to JSON.
 */
package com.redhat.consulting.common;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ConnectionUtils {

    public static CloseableHttpClient getHttpClient() {
        return HttpClients.createDefault();
    }

    public static void configureDefaultHeaders(HttpGet get) {
        get.addHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
    }
}
