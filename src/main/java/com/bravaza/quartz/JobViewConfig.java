/*
 * Lets the static Quartz admin pages be served by this web application.
 */
package com.bravaza.quartz;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Quartz视图支持
 *
 */
@Component
public class JobViewConfig implements  WebMvcConfigurer {

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// Any request under /quartz/admin/ is served from the view_quartz folder on the classpath,
		// which is where the controller's redirects point.
		registry.addResourceHandler("/quartz/admin/**").addResourceLocations("classpath:/view_quartz/");
	}
}
