/*
 * Spring configuration that registers every component under the org.zalnedor package tree and
 * loads application.properties from the classpath as a property source.
 */
package org.zalnedor.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan(basePackages = { "org.zalnedor" })
@PropertySource("classpath:application.properties")
public class AppConfig { 

}
