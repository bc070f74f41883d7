/*
 * Copies the current logging context's trace and span identifiers into every outgoing RestTemplate
 * request as headers, so a called service can link its work to this caller's trace.
 */
package io.github.zalrovia.interceptor;

import java.io.IOException;

import org.slf4j.MDC;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class TraceRequestRestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // MDC values are thread-local, so this reads whatever the calling thread holds when the
        // request runs; span_id is sent as parentId because this span becomes the callee's parent.
        request.getHeaders().add("traceId", MDC.get("trace_id"));
        request.getHeaders().add("parentId", MDC.get("span_id"));
        return execution.execute(request, body);
    }
}
