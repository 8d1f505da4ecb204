/*
 * Boots a Spring application that scans both the example package and com.zenviza.env. It receives
 * the HelixEnvironment through the HelixEnvironmentAware callback. Once startup finishes, it
 * prints the resolved identity, versions and metadata, and whether its context counts as the main
 * one.
 */
package com.zenviza.example;

import com.zenviza.env.ApplicationContextUtil;
import com.zenviza.env.HelixEnvironment;
import com.zenviza.env.HelixEnvironmentAware;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example application printing what helix-env resolves on start.
 */
@SpringBootApplication(scanBasePackages = {"com.zenviza.example", "com.zenviza.env"})
public class ExampleApplication implements HelixEnvironmentAware, CommandLineRunner {

    // Filled by setHelixEnvironment during bean creation, before run is called. run dereferences
    // it without a null check, so the com.zenviza.env scan must register the aware processor.
    private HelixEnvironment helixEnvironment;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void setHelixEnvironment(HelixEnvironment helixEnvironment) {
        this.helixEnvironment = helixEnvironment;
    }

    @Override
    public void run(String... args) {
        System.out.println("environment: " + helixEnvironment.getEnvironmentName());
        System.out.println("app id: " + helixEnvironment.getAppId());
        System.out.println("account: " + helixEnvironment.getAccount());
        System.out.println("region: " + helixEnvironment.getRegion());
        System.out.println("helix version: " + helixEnvironment.getHelixVersion());
        System.out.println("app version: " + helixEnvironment.getAppVersion());
        System.out.println("metadata: " + helixEnvironment.getMetadata());
        System.out.println("main context: "
                + ApplicationContextUtil.isMainApplicationContext(helixEnvironment.getApplicationContext()));
    }
}
