/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components
 * such as CreateTask.
 */
package com.meldetia.updatereminder;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class UpdateReminderApplication {

	public static void main(String[] args) {
		// Startup fails if any HT property that CreateTask injects through @Value is undefined.
		SpringApplication.run(UpdateReminderApplication.class, args);
	}

}
