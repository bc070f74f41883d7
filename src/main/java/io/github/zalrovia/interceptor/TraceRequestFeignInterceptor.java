/*
 * Copies the calling thread's MDC values trace_id and span_id into the traceId and parentId
 * headers of each outgoing Feign request.
 */
package io.github.zalrovia.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.MDC;

public class TraceRequestFeignInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        requestTemplate.header("traceId", MDC.get("trace_id"));
        requestTemplate.header("parentId", MDC.get("span_id"));
    }
}
