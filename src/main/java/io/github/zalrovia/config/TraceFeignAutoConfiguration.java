/*
 * Registers a bean that adds trace headers to Feign requests. Both the class and the bean method
 * are active only when Feign's RequestInterceptor class is on the classpath.
 */
package io.github.zalrovia.config;

import feign.RequestInterceptor;

import io.github.zalrovia.interceptor.TraceRequestFeignInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(RequestInterceptor.class)
public class TraceFeignAutoConfiguration {

    @Bean
    @ConditionalOnClass(RequestInterceptor.class)
    public TraceRequestFeignInterceptor traceRequestFeignInterceptor(){
        return new TraceRequestFeignInterceptor();
    }
}
