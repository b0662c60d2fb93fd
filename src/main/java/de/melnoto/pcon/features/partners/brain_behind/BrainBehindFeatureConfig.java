/*
 * Builds two RestTemplate beans, each bound by qualifier to its own ObjectMapper made by a
 * Jackson2ObjectMapperFactoryBean. Both mappers write dates as text rather than timestamps, handle
 * Optional and java.time types, and expect incoming JSON wrapped in a root-name object. Only the
 * WRAP_IN_OUT mapper also wraps outgoing bodies that way. Both templates use a 2 s connect and a 3
 * s read timeout.
 */
package de.melnoto.pcon.features.partners.brain_behind;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperFactoryBean;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Configuration
class BrainBehindFeatureConfig {
  public static final String BB_OBJECT_MAPPER_WRAP_OUT = "brainBehindObjectMapperWrapOut";
  public static final String BB_REST_TEMPLATE_WRAP_OUT = "brainBehindTemplateWrapOut";
  public static final String BB_OBJECT_MAPPER_WRAP_IN_OUT = "brainBehindObjectMapperWrapInOut";
  public static final String BB_REST_TEMPLATE_WRAP_IN_OUT = "brainBehindTemplateWrapInOut";
  
  @Bean(BB_REST_TEMPLATE_WRAP_OUT)
  RestTemplate brainBehindTemplateV1(RestTemplateBuilder restTemplateBuilder,
      @Qualifier(BB_OBJECT_MAPPER_WRAP_OUT) ObjectMapper objectMapper) {
    // messageConverters replaces the builder's converter list, so this single JSON converter with
    // the qualified mapper handles every request and response body.
    MappingJackson2HttpMessageConverter converter =
        new MappingJackson2HttpMessageConverter(objectMapper);
    return restTemplateBuilder.connectTimeout(Duration.ofSeconds(2))
        .readTimeout(Duration.ofSeconds(3))
        .messageConverters(List.of(converter))
        .build();
  }
  
  @Bean(BB_REST_TEMPLATE_WRAP_IN_OUT)
  RestTemplate brainBehindTemplateV2(RestTemplateBuilder restTemplateBuilder,
      @Qualifier(BB_OBJECT_MAPPER_WRAP_IN_OUT) ObjectMapper objectMapper) {
    MappingJackson2HttpMessageConverter converter =
        new MappingJackson2HttpMessageConverter(objectMapper);
    return restTemplateBuilder.connectTimeout(Duration.ofSeconds(2))
        .readTimeout(Duration.ofSeconds(3))
        .messageConverters(List.of(converter))
        .build();
  }
  
  
  /**
   * Spring exposes the ObjectMapper this FactoryBean creates under the bean name, and that mapper
   * is what the WRAP_IN_OUT template's qualifier receives.
   */
  @Bean(BB_OBJECT_MAPPER_WRAP_IN_OUT)
  Jackson2ObjectMapperFactoryBean wrappingInOutObjectMapper() {
    final Jackson2ObjectMapperFactoryBean omf = new Jackson2ObjectMapperFactoryBean();
    omf.setFeaturesToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    // UNWRAP_ROOT_VALUE reads a response such as {"Name": {...}} by taking the inner object;
    // WRAP_ROOT_VALUE writes requests in the same wrapped form.
    omf.setFeaturesToEnable(DeserializationFeature.UNWRAP_ROOT_VALUE);
    omf.setFeaturesToEnable(SerializationFeature.WRAP_ROOT_VALUE);
    // Jdk8Module supports Optional; JavaTimeModule supports java.time types, which are written as
    // ISO-8601 text because timestamps are disabled.
    omf.setModulesToInstall(Jdk8Module.class, JavaTimeModule.class);
    return omf;
  }

  /**
   * Same setup without WRAP_ROOT_VALUE: requests go out as plain JSON, while responses must still
   * arrive wrapped.
   */
  @Bean(BB_OBJECT_MAPPER_WRAP_OUT)
  Jackson2ObjectMapperFactoryBean wrappingOutObjectMapper() {
    final Jackson2ObjectMapperFactoryBean omf = new Jackson2ObjectMapperFactoryBean();
    omf.setFeaturesToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    omf.setFeaturesToEnable(DeserializationFeature.UNWRAP_ROOT_VALUE);
    omf.setModulesToInstall(Jdk8Module.class, JavaTimeModule.class);
    return omf;
  }
  
}
