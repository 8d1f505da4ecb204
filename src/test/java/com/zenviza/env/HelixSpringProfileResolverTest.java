/*
 * Checks HelixSpringProfileResolver reading straight from JVM system properties without a Spring
 * context. A 'Local' profile marks local, blank lists fall back to default, the first profile is
 * lower-cased, and a non-empty PROP_ENVIRONMENT overrides the profiles.
 */
package com.zenviza.env;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HelixSpringProfileResolverTest {

    /**
     * System properties are JVM-wide, so both are cleared after each test.
     */
    @AfterEach
    void clear() {
        System.clearProperty("spring.profiles.active");
        System.clearProperty(HelixSpringProfileResolver.PROP_ENVIRONMENT);
    }

    @Test
    void resolvesFromProfilesOverriddenByHelixEnv() {
        assertThat(HelixSpringProfileResolver.isDefault()).isTrue();

        System.setProperty("spring.profiles.active", "qa, Local");
        assertThat(HelixSpringProfileResolver.isLocal()).isTrue();

        System.setProperty("spring.profiles.active", " ,");
        assertThat(HelixSpringProfileResolver.isDefault()).isTrue();

        // An empty PROP_ENVIRONMENT does not override, so the profiles still decide.
        System.setProperty(HelixSpringProfileResolver.PROP_ENVIRONMENT, "");
        System.setProperty("spring.profiles.active", "QA,dev");
        assertThat(HelixSpringProfileResolver.resolve()).isEqualTo("qa");

        System.setProperty(HelixSpringProfileResolver.PROP_ENVIRONMENT, "prod");
        assertThat(HelixSpringProfileResolver.resolve()).isEqualTo("prod");
    }
}
