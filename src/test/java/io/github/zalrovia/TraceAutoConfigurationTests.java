/*
 * Starts an auto-configured Spring context and checks how the trace headers reach outgoing calls.
 * For Feign, the test applies the interceptor bean to a blank template. For RestTemplate beans, it
 * checks the interceptor list and sends a request through a mock server. It also checks which
 * interceptors exist when Feign's class is hidden and no RestTemplate is registered.
 */
package io.github.zalrovia;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.github.zalrovia.interceptor.TraceRequestRestTemplateInterceptor;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class TraceAutoConfigurationTests {

    static {
        // Set once when the class loads; every assertion below expects exactly t1 and s1 as the
        // trace header values.
        MDC.put("trace_id", "t1");
        MDC.put("span_id", "s1");
    }

    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Each test derives its own variant from this runner, so registered beans or class-loader
     * filters don't leak between tests.
     */
    final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @Test
    void feignCallCarriesTraceHeaders() {
        runner.run(context -> {
            RequestTemplate template = new RequestTemplate();
            // A fresh RequestTemplate has no headers, so any header found afterwards came from the
            // interceptor.
            context.getBean(RequestInterceptor.class).apply(template);
            assertThat(template.headers()).containsEntry("traceId", List.of("t1")).containsEntry("parentId", List.of("s1"));
        });
    }

    @Test
    void everyRestTemplateCarriesTraceHeadersBehindItsOwnInterceptors() {
        RestTemplate withOwn = new RestTemplate();
        // A pass-through interceptor that stands in for one the application registered itself.
        ClientHttpRequestInterceptor own = (request, body, execution) -> execution.execute(request, body);
        withOwn.getInterceptors().add(own);
        runner.withBean("plain", RestTemplate.class, RestTemplate::new).withBean("withOwn", RestTemplate.class, () -> withOwn)
                .run(context -> {
                    var trace = context.getBean(TraceRequestRestTemplateInterceptor.class);
                    assertThat(context.getBean("plain", RestTemplate.class).getInterceptors()).containsExactly(trace);
                    // The trace interceptor is added after any interceptors a RestTemplate already
                    // holds, so "withOwn" ends as [own, trace].
                    assertThat(withOwn.getInterceptors()).containsExactly(own, trace);
                    MockRestServiceServer server = MockRestServiceServer.bindTo(withOwn).build();
                    // The mock server checks the headers on the real request, proving the
                    // interceptor ran and did not just sit in the list.
                    server.expect(header("traceId", "t1")).andExpect(header("parentId", "s1")).andRespond(withSuccess());
                    withOwn.getForObject("http://callee/", String.class);
                    server.verify();
                });
    }

    @Test
    void startsWithoutFeignOrRestTemplate() {
        // Hiding Feign's RequestInterceptor class and registering no RestTemplate bean, the
        // context must still start and contain neither interceptor.
        runner.withClassLoader(new FilteredClassLoader(RequestInterceptor.class)).run(context -> assertThat(context)
                .doesNotHaveBean("traceRequestFeignInterceptor")
                .doesNotHaveBean(TraceRequestRestTemplateInterceptor.class));
    }
}
