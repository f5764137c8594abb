/*
 * Builds a form-encoded body from name-value pairs, posts it to the base URL joined with a method
 * path, and reads the whole reply back as one string. Each call opens and disconnects its own
 * HttpURLConnection, so the base URL is the only state that calls share.
 */
package com.beldavan.referrer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts form fields to a REST server under the URL it was made with.
 */
public class RestWebServiceClient {

    private final String url;

    public RestWebServiceClient(String url) {
        this.url = url;
    }

    /**
     * Posts params form-encoded to url + method and returns the response body, or null when the
     * request fails (no connection or an error status).
     */
    public String webPost(String method, List<NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                // Puts '&' only between pairs, so a=1 and b="x y" give "a=1&b=x+y" (URLEncoder
                // turns the space into '+'). An empty list gives an empty body.
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(url + method).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // HttpURLConnection throws IOException here for an error status, which lands in the
            // catch and yields null. readLine drops line breaks, so a reply of several lines comes
            // back joined with no separator.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            return response.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs after both the return and the catch. connection is still null if encoding or
            // building the URL threw first.
            if (connection != null)
                connection.disconnect();
        }
    }
}
