/*
 * Provides two named HTTP client beans for calls to outside web APIs, a RestTemplate and a
 * RestClient, each waiting up to 90 seconds for a response; clients choose one by injecting it
 * under its bean name.
 */
package de.melnoto.pcon.config.general;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestTemplate;

/**
 * Configuration for integration of 3rd party web communication.
 * 
 */
@Configuration
public class WebIntegration {
  /**
   * These strings are the bean names, so injection points must use exactly these values as
   * qualifiers.
   */
  public static final String BEAN_3RD_PARY_API_TEMPLATE = "rt3rdPartyApi";
  public static final String BEAN_3RD_PARTY_API_REST_CLIENT = "wc3rdPartyApi";
  
  @Bean(name = BEAN_3RD_PARY_API_TEMPLATE)
  RestTemplate webApiRestTemplate() {
    var factory = new SimpleClientHttpRequestFactory();
    // 90 seconds become 90000 ms; the factory takes int milliseconds, so the long from toMillis is
    // cast.
    factory.setConnectTimeout((int) Duration.ofSeconds(90).toMillis());
    factory.setReadTimeout((int) Duration.ofSeconds(90).toMillis());
    return new RestTemplate(factory);
  }
  
  @Bean(name = BEAN_3RD_PARTY_API_REST_CLIENT)
  RestClient webApiRestClient() {
    RestClient.Builder restClientBuilder = RestClient.builder();
    JdkClientHttpRequestFactory requestFactory = new JdkClientHttpRequestFactory();
    // Only the read timeout is set; connection setup keeps whatever the factory's default JDK
    // HttpClient uses.
    requestFactory.setReadTimeout(Duration.ofSeconds(90));
    return restClientBuilder.requestFactory(requestFactory).build();
  }

}
