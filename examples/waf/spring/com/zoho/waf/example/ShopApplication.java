package com.zoho.waf.example;

import com.zoho.waf.plugin.spring.SpringContext;
import com.zoho.waf.plugin.spring.SpringFilterRegistration;
import com.zoho.waf.plugin.spring.SpringRequestHandlerMapping;
import com.zoho.waf.plugin.spring.SpringUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.Map;

/**
 * The example shop as a Spring Boot 2.7 application behind the WAF: SpringFilterRegistration puts WAFFilter in front
 * of every request, configured from waf.properties in -Dwaf.conf.dir. /form.html lists the app's request mappings as the
 * WAF's API XML.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import({ SpringFilterRegistration.class, SpringRequestHandlerMapping.class, SpringContext.class, ShopApplication.Pages.class })
public class ShopApplication {

	@RestController
	public static class Pages {

		@GetMapping("/search")
		public String search(@RequestParam("q") String q, @RequestParam(value = "page", defaultValue = "1") int page) {
			return "Results for " + q + ", page " + page;
		}

		@GetMapping("/form.html")
		public String apis() {
			return SpringUtil.getAllAPIsInXML();
		}
	}

	/** Starts the app; its mappings keep ant-style patterns, which SpringUtil lists */
	public static ConfigurableApplicationContext start(String... args) {
		SpringApplication application = new SpringApplication(ShopApplication.class);
		application.setDefaultProperties(Map.of("spring.mvc.pathmatch.matching-strategy", "ant_path_matcher"));
		return application.run(args);
	}

	public static void main(String[] args) {
		start(args);
	}
}
