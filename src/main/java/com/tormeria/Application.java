package com.tormeria;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Starts the patient data centre service. Async is enabled because the starrocks utils' @Async
 * methods hand back Futures.
 */
@SpringBootApplication
@EnableAsync
@MapperScan("com.tormeria.mapper")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
