/*
 * Works out the environment name from JVM system properties and environment variables, without a
 * Spring context. The active Spring profiles are read first. A non-blank helix.env or HELIX_ENV
 * value then overrides them, and "default" is used when neither gives a name. Every call reads the
 * sources again, so changes made at runtime are seen.
 */
package com.zenviza.env;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Resolves the environment name from system properties and environment variables,
 * without requiring a Spring context.
 */
public final class HelixSpringProfileResolver {

    public static final String ENV_ENVIRONMENT = "HELIX_ENV";

    public static final String PROP_ENVIRONMENT = "helix.env";

    private static final String ENV_SPRING_PROFILES_ACTIVE = "SPRING_PROFILES_ACTIVE";

    private static final String PROP_SPRING_PROFILES_ACTIVE = "spring.profiles.active";

    private static final String DEFAULT_ENV_NAME = "default";

    private static final String LOCAL_ENV_NAME = "local";

    public static String resolve() {
        String envName = DEFAULT_ENV_NAME;

        // An empty string set as a system property still counts as present, but it yields an empty
        // profile list, so the name stays "default".
        Optional<String> springProfilesValue = resolveValue(PROP_SPRING_PROFILES_ACTIVE, ENV_SPRING_PROFILES_ACTIVE);

        if (springProfilesValue.isPresent()) {
            // Helix Environment is one word lower case
            List<String> springProfiles = Arrays.stream(springProfilesValue.get().split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .toList();

            // "local" wins from any position. For example, "Dev, LOCAL" becomes [dev, local] and
            // resolves to "local".
            if (springProfiles.contains(LOCAL_ENV_NAME)) {
                envName = LOCAL_ENV_NAME;
            } else if (!springProfiles.isEmpty()) {
                // Otherwise the first profile is used, lower-cased. For example, " QA ,x" resolves
                // to "qa".
                envName = springProfiles.get(0);
            }
        }

        // The Helix environment value overrides the Spring profile
        Optional<String> helixEnvName = resolveValue(PROP_ENVIRONMENT, ENV_ENVIRONMENT).filter(s -> !s.isEmpty());

        // The override is not lower-cased, so HELIX_ENV=Prod returns "Prod".
        if (helixEnvName.isPresent()) {
            envName = helixEnvName.get();
        }

        return envName;
    }

    /**
     * The comparison ignores case, which matters because the override keeps its original casing.
     */
    public static boolean isLocal() {
        return LOCAL_ENV_NAME.equalsIgnoreCase(resolve());
    }

    public static boolean isDefault() {
        return DEFAULT_ENV_NAME.equalsIgnoreCase(resolve());
    }

    private static Optional<String> resolveValue(String propertyName, String varName) {
        // A system property takes precedence over the environment variable, which acts only as its
        // default.
        return Optional.ofNullable(System.getProperty(propertyName, System.getenv(varName)));
    }
}
