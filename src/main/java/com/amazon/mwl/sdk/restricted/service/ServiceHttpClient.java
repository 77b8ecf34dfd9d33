/*
 * Sends one request over HttpURLConnection with a bounded number of attempts and turns the reply
 * into a ServiceResponse. Each attempt opens a fresh connection with the request's headers and
 * fixed timeouts and writes the UTF-8 body for POST. A 200 is read and parsed, a 204 yields an
 * empty response, and other codes raise exceptions. IOException and server errors are retried,
 * while other exceptions end the call at once. Every failed attempt is reported to metrics.
 */
package com.amazon.mwl.sdk.restricted.service;

import com.amazon.mwl.sdk.config.DefaultConfig;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.restricted.constants.LogLevelEnum;
import com.amazon.mwl.sdk.restricted.exception.InternalServerErrorException;
import com.amazon.mwl.sdk.restricted.exception.ThrottledServiceException;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabConnectionUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabLogUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabMetricsUtils;
import com.amazon.mwl.sdk.restricted.utils.MobileWeblabUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * HTTP client to interact with service
 */
class ServiceHttpClient {

    /**
     * The maximum number of attempts, counting the first one, not a number of extra retries.
     */
    private final int maxRetries;

    /**
     * Post method.
     */
    private static final String POST_METHOD = "POST";

    private final Charset charset = Charset.forName("UTF-8");
    
    private static final String UNKNOWN = "Unknown";

    ServiceHttpClient(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    ServiceResponse send(BaseRequest request) throws IOException, MobileWeblabException {
        String url = request.buildUrl();
        MobileWeblabLogUtils.log("Request URL = " + url, LogLevelEnum.DEBUG);
            
        // count is incremented in the loop test, so inside the body it is the 1-based attempt
        // number. With maxRetries 3, the attempts run with count 1, 2 and 3.
        int count = 0;
        while (count++ < maxRetries) {
            HttpURLConnection connection = null;
            // Stays UNSET_VALUE when no status was received, and is reported that way to metrics.
            int responseCode = DefaultConfig.UNSET_VALUE;
            String errorMessage = null;
            try {
                connection = MobileWeblabConnectionUtils.openConnection(url, request.getHeaders());
                connection.setConnectTimeout(DefaultConfig.DEFAULT_CONNECT_TIMEOUT);
                connection.setReadTimeout(DefaultConfig.DEFAULT_READ_TIMEOUT);
                connection.setRequestMethod(request.getRequestMethod());

                // If method is POST, handle payload
                if (POST_METHOD.equals(request.getRequestMethod())) {
                    String entity = request.getPayload();
                    // A blank body is treated as an I/O failure, so it is retried like any other
                    // and ends the call on the last attempt.
                    if (MobileWeblabUtils.isBlank(entity)) {
                        throw new IOException("NULL or Empty payload");
                    }

                    MobileWeblabLogUtils.log("Request PAYLOAD = " + entity, LogLevelEnum.DEBUG);

                    connection.setDoOutput(true);
                    connection.getOutputStream().write(entity.getBytes(charset));
                }

                responseCode = connection.getResponseCode();
                MobileWeblabLogUtils.log("POST Response Code: " + responseCode, LogLevelEnum.DEBUG);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Errors while reading or parsing the body, including a wrong content type or
                    // malformed JSON, are IOExceptions and are retried too.
                    return readResponse(connection, responseCode);
                } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return new ServiceResponse(responseCode);
                } else {
                    // errorMessage is set before each throw so the finally block can report it.
                    // 5xx errors are caught below and retried.
                    if (responseCode == HttpURLConnection.HTTP_REQ_TOO_LONG) {
                        errorMessage = "Request url is too long ; " + url.length();
                        throw new MobileWeblabException(errorMessage);
                    } else if (responseCode == DefaultConfig.HTTP_TOO_MANY_REQUESTS) {
                        errorMessage = "Request was throttled";
                        throw new ThrottledServiceException(errorMessage);
                    } else if (responseCode >= 500 && responseCode <= 599) {
                        errorMessage = String.format("Internal server error. Response message: %s. Detail: %s", connection.getResponseMessage(), readErrorStream(connection));
                        throw new InternalServerErrorException(errorMessage);
                    } else {
                        errorMessage = String.format("Service doesn't respond OK or No Content. Response message: %s. Detail: %s", connection.getResponseMessage(), readErrorStream(connection));
                        throw new IOException(errorMessage);
                    }
                }
                
            } catch (IOException | InternalServerErrorException e) {
                // Failures with no status-specific message, such as a refused connection, are
                // recorded by exception class and message instead.
                if (errorMessage == null) {
                    errorMessage = e.getClass().getName() + ":: " + e.getMessage();
                }
                MobileWeblabLogUtils.log("Retry Count = " + count + " -- " + e.getClass(), LogLevelEnum.ERROR);
                // On the last attempt the exception is rethrown. The detailed cause is logged only
                // at DEBUG level, while the ERROR entry shows a placeholder.
                if (count == maxRetries) {
                    MobileWeblabLogUtils.log("Reached max retry limit. Aborting update request. Cause: <private>",
                            LogLevelEnum.ERROR);
                    MobileWeblabLogUtils.log("Reached max retry limit. Aborting update request. Cause: " + e.getMessage(), LogLevelEnum.DEBUG);
                    throw e;
                }
            } finally {
                if (connection != null) {
                    // Close errors are swallowed so that cleanup cannot replace the attempt's own
                    // result or exception.
                    try {
                        if (connection.getOutputStream() != null) {
                            connection.getOutputStream().close();
                        }
                    } catch (Exception e) { }
                    try {
                        if (connection.getErrorStream() != null) {
                           connection.getErrorStream().close();
                        }
                    } catch (Exception e) { }
                    connection.disconnect();
                }
                // Runs for every failed attempt, including the one that ends the call, so a
                // request failing three times records three errors.
                if (errorMessage != null) {
            			MobileWeblabMetricsUtils.recordError(request.getTopLevelDomain(), responseCode, errorMessage);
                }
            }
        }

        // Reached only when maxRetries is zero or less, since with a positive value the last
        // attempt either returns or throws.
        throw new IOException("Exceeded max number of retries: " + maxRetries);
    }

    private String readStream(InputStream inputStream) throws IOException {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, charset));

        try {
            char[] chars = new char[1024];
            int read = 0;
            // Reads in chunks of 1024 chars until read reports the end of the stream. Closing the
            // reader also closes the underlying stream.
            while ((read = bufferReader.read(chars)) > 0) {
                stringBuffer.append(chars, 0, read);
            }
        } finally {
            bufferReader.close();
        }

        return stringBuffer.toString();
    }

    private String readErrorStream(HttpURLConnection connection) throws IOException {
        // Returns Unknown when the connection has no error stream.
        return connection.getErrorStream() == null ? UNKNOWN : readStream(connection.getErrorStream());
    }
    
    private ServiceResponse readResponse(HttpURLConnection connection, int responseCode) throws IOException {
        String responseString = readStream(connection.getInputStream());
        return new ServiceResponse(connection.getHeaderFields(), responseString, responseCode);
    }

}
