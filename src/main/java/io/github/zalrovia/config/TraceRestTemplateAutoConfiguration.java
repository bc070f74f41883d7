/*
 * When a RestTemplate bean exists, builds one trace interceptor, appends it to the interceptors of
 * every RestTemplate bean in the context, and returns that same instance as a bean.
 */
package io.github.zalrovia.config;

import io.github.zalrovia.interceptor.TraceRequestRestTemplateInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Configuration
public class TraceRestTemplateAutoConfiguration {

    @Bean
    @ConditionalOnBean(RestTemplate.class)
    public TraceRequestRestTemplateInterceptor traceRequestRestTemplateInterceptor(ApplicationContext context){
        TraceRequestRestTemplateInterceptor interceptor = new TraceRequestRestTemplateInterceptor();
        // Every RestTemplate bean receives the same interceptor object, so two templates end up
        // sharing one instance.
        for (String restTemplateBeanName : context.getBeanNamesForType(RestTemplate.class)) {
            RestTemplate restTemplate = context.getBean(restTemplateBeanName, RestTemplate.class);
            List<ClientHttpRequestInterceptor> interceptors = restTemplate.getInterceptors();
            // A null or empty list becomes a new ArrayList, otherwise the list is copied, so the
            // add never writes into the list the getter returned.
            interceptors = CollectionUtils.isEmpty(interceptors) ? new ArrayList<>() : new ArrayList<>(interceptors);
            interceptors.add(interceptor);
            restTemplate.setInterceptors(interceptors);
        }
        return interceptor;
    }
}
