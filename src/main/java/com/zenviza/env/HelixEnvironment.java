package com.zenviza.env;

import com.zenviza.assertion.Require;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.stereotype.Component;

/**
 * Environment utility class, used to gather environment configuration specific attributes.
 */
@Component
public class HelixEnvironment implements ApplicationContextAware {

    public static final String PROP_DEBUG = "debug";

    public static final String ENV_ACCOUNT = "HELIX_ACCOUNT";

    public static final String PROP_ACCOUNT = "helix.account";

    public static final String ENV_ENVIRONMENT = "HELIX_ENV";

    public static final String PROP_ENVIRONMENT = "helix.env";

    public static final String ENV_ORG = "HELIX_ORG";

    public static final String PROP_ORG = "helix.org";

    public static final String ENV_REGION = "HELIX_REGION";

    public static final String PROP_REGION = "helix.region";

    public static final String ENV_TEAM = "HELIX_TEAM";

    public static final String PROP_TEAM = "helix.team";

    public static final String ENV_APPID = "HELIX_APPID";

    public static final String PROP_APPID = "helix.appid";

    public static final String ENV_INSTANCE_ID = "HELIX_INSTANCE_ID";

    public static final String PROP_INSTANCE_ID = "helix.instanceid";

    public static final String PROP_HELIX_VERSION = "helix.version";

    private static final Logger LOG = LoggerFactory.getLogger(HelixEnvironment.class);

    private static final String METADATA_PROPERTY_START = "helix.metadata.";

    private static final String METADATA_ENV_START = "HELIX_METADATA_";

    private static final String LOCAL_ENV_NAME = "local";

    private static final String DEFAULT_ENV_NAME = "default";

    private final ConfigurableEnvironment environment;

    private final Map<String, Object> metadata;

    private final String environmentName;

    private ApplicationContext applicationContext;

    /**
     * Creates the environment, adding helix.properties as the first property source and
     * resolving metadata and the environment name.
     *
     * @param environment Environment, expected to be a ConfigurableEnvironment
     */
    @Autowired
    public HelixEnvironment(Environment environment) {
        Require.nonNullValue(environment);

        // The cast assumes a ConfigurableEnvironment and throws ClassCastException for any other
        // Environment.
        this.environment = (ConfigurableEnvironment) environment;

        try {
            Properties helixProps = new Properties();
            InputStream helixStream = getClass().getClassLoader().getResourceAsStream("helix.properties");
            if (helixStream == null) {
                throw new FileNotFoundException("helix.properties");
            }
            helixProps.load(helixStream);
            // addFirst gives helix.properties precedence over every other property source. It must
            // happen before loadMetadata and loadEnvironmentName so that both see these values.
            this.environment.getPropertySources().addFirst(
                    new PropertiesPropertySource("helix", helixProps));

        } catch (IOException e) {
            // A missing or unreadable helix.properties only logs a warning, and construction
            // continues without it.
            LOG.warn("Unable to load helix.properties from classpath", e);
        }

        this.metadata = loadMetadata();

        this.environmentName = loadEnvironmentName();
    }

    /**
     * Retrieve an environment variable.
     *
     * @param name name of environment variable.
     * @return Value of environment variable, null if not found
     */
    public String getEnv(String name) {
        // This reads the process environment directly and bypasses the Spring property sources.
        return System.getenv(name);
    }

    /**
     * Retrieve an environment variable.
     *
     * @param name         name of environment variable.
     * @param defaultValue value to return if not found
     * @return Value of environment variable, defaultValue if not found
     */
    public String getEnv(String name, String defaultValue) {
        // An environment variable set to an empty string is returned as is, not replaced by
        // defaultValue.
        return (System.getenv(name) != null ? System.getenv(name) : defaultValue);
    }

    /**
     * Determines if a property exists with the specified name.
     * <p>
     * Checks against this object's set of active property sources.
     *
     * @param key property name
     * @return property exists
     */
    public boolean containsProperty(String key) {
        return environment.containsProperty(key);
    }

    /**
     * Retrieve the property that corresponds to the given key from the application
     * configuration
     *
     * @param key name of the referenced property
     * @return property value, or null if not found
     */
    public String getProperty(String key) {
        return environment.getProperty(key);
    }

    /**
     * Retrieve the property that corresponds to the given key from the application
     * configuration.
     *
     * @param key          name of the referenced property
     * @param defaultValue value to use if no match
     * @return property value, or defaultValue if not found
     */
    public String getProperty(String key, String defaultValue) {
        return environment.getProperty(key, defaultValue);
    }

    /**
     * Retrieve the property that corresponds to the given key from the application
     * configuration.
     *
     * @param key        name of the referenced property
     * @param targetType clazz type of the given property value, useful for
     *                   BigDecimal, Integer, Boolean, etc.
     * @param <T>        generic type clazz
     * @return property value, or null if not found
     */
    public <T> T getProperty(String key, Class<T> targetType) {
        return environment.getProperty(key, targetType);
    }

    /**
     * Retrieve the property that corresponds to the given key from the application
     * configuration.
     *
     * @param key          name of the referenced property
     * @param targetType   clazz type of the given property value, useful for
     *                     BigDecimal, Integer, Boolean, etc.
     * @param defaultValue value to return if no value is found
     * @param <T>          generic type clazz
     * @return property value, or defaultValue if not found
     */
    public <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        return environment.getProperty(key, targetType, defaultValue);
    }

    /**
     * Retrieve the delimited property that corresponds to the given key from the application
     * configuration.  If the value is not null, the value will be split on the delimiter and
     * put in a List&lt;String&gt;.
     *
     * @param key       name of the referenced property
     * @param delimiter delimiter to use for splitting the property string
     * @return List&lt;String&gt;
     */
    public Optional<List<String>> getDelimitedProperty(String key, String delimiter) {
        String value = environment.getProperty(key);
        if (value != null) {
            // String.split takes a regex, so delimiters such as "." or "|" must be escaped.
            // Trailing empty items are dropped but inner ones are kept. For example "a, b,,c,"
            // split on "," gives [a, b, "", c], and an empty property gives [""].
            return Optional.of(Arrays.stream(value.split(delimiter))
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }

        return Optional.empty();
    }

    /**
     * Retrieve the delimited property that corresponds to the given key from the application
     * configuration.  If the value is not null, the value will be split on the delimiter and
     * put in a List&lt;String&gt;.
     *
     * @param key       name of the referenced property
     * @param delimiter delimiter to use for splitting the property string
     * @param defaults  list of string values to return if not found
     * @return List&lt;String&gt;
     */
    public List<String> getDelimitedProperty(String key, String delimiter, List<String> defaults) {
        // defaults is returned only when the property is absent, not when it is empty.
        return getDelimitedProperty(key, delimiter).orElse(defaults);
    }

    /**
     * Retrieve the property that corresponds to the given key from the application
     * configuration.  If the value is not found an exception will be thrown.
     *
     * @param key name of the referenced property
     * @return property value
     */
    public String getRequiredProperty(String key) {
        // Only absence throws. A present key is returned through the normal lookup.
        if (!environment.containsProperty(key)) {
            throw new RuntimeException(String.format("The required property '%s' does not exist in the environment.", key));
        }

        return environment.getProperty(key);
    }

    /**
     * Retrieve the property that corresponds to the given key from the application
     * configuration.  If the value is not found an exception will be thrown.
     *
     * @param key        name of the referenced property
     * @param targetType class type of the given property value, useful for
     *                   BigDecimal, Integer, Boolean, etc.
     * @param <T>        generic type clazz
     * @return property value
     */
    public <T> T getRequiredProperty(String key, Class<T> targetType) {
        if (!environment.containsProperty(key)) {
            throw new RuntimeException(String.format("The required property '%s' does not exist in the environment.", key));
        }

        return environment.getProperty(key, targetType);
    }

    /**
     * Get all environment properties based on Spring ConfigurableEnvironment specific logic.
     * <p>
     * Overlapping property values will be filtered based on Spring precedence order.
     *
     * @return Properties instance
     */
    public Properties getProperties() {
        Properties props = new Properties();

        // Sources are walked in precedence order. Each value is read back through the environment,
        // so for a name in several sources the highest-precedence value wins. Sources that cannot
        // list their names are skipped, and their keys appear only if an enumerable source also
        // lists them.
        StreamSupport.stream(environment.getPropertySources().spliterator(), false)
                .filter(ps -> ps instanceof EnumerablePropertySource)
                .map(ps -> ((EnumerablePropertySource<?>) ps).getPropertyNames())
                .flatMap(Arrays::stream)
                .forEach(propName -> {
                    if (propName != null && !propName.isEmpty()) {
                        // Properties cannot hold null values, so names that resolve to null are
                        // left out.
                        if (environment.containsProperty(propName) && environment.getProperty(propName) != null) {
                            props.setProperty(propName, environment.getProperty(propName));
                        }
                    }
                });

        return props;
    }

    /**
     * Get all environment properties keys that begin with the base name.
     *
     * @param baseName String representing the base property key name
     * @return Properties instance
     */
    public Properties getProperties(String baseName) {
        // Plain prefix match, so "helix.env" also picks up "helix.envx". Each call rebuilds the
        // full property set.
        Require.nonNullValue(baseName);

        Properties props = new Properties();
        getProperties().keySet().forEach(o -> {
            String key = o.toString();
            if (key.startsWith(baseName)) {
                props.setProperty(key, getProperty(key));
            }
        });

        return props;
    }

    /**
     * Get all environment properties keys that begin with the package name of the base class.
     *
     * @param baseClass class used to prefix properties
     * @return Properties instance
     */
    public Properties getProperties(Class<?> baseClass) {
        Require.nonNullValue(baseClass);
        // For example, a class in com.zenviza.env selects keys starting with "com.zenviza.env".
        return getProperties(baseClass.getPackage().getName());
    }

    /**
     * Get all environment properties keys that match the given pattern
     *
     * @param pattern key match pattern
     * @return Properties instance
     */
    public Properties getProperties(Pattern pattern) {
        Require.nonNullValue(pattern);

        Properties props = new Properties();
        getProperties().keySet().forEach(o -> {
            String key = o.toString();
            // matches() tests the whole key, so a fragment needs ".*" around it. For example
            // "helix\\..*" selects every key starting with "helix.".
            if (pattern.matcher(key).matches()) {
                props.setProperty(key, getProperty(key));
            }
        });

        return props;
    }

    /**
     * Resolve a value from the specified property key, falling back to the specified
     * environment variable.
     *
     * @param propertyKey property key
     * @param varName     name of the environment variable used when the property is not found
     * @return value of the property to use
     */
    public String resolveValue(String propertyKey, String varName) {
        return resolveValue(propertyKey, varName, null);
    }

    /**
     * Resolve a value from the specified property key, falling back to the specified
     * environment variable and then to the default value.
     *
     * @param propertyKey  property key
     * @param varName      name of the environment variable used when the property is not found
     * @param defaultValue value to return if no other is found
     * @return value of the property to use
     */
    public String resolveValue(String propertyKey, String varName, String defaultValue) {
        Require.nonNullValue(varName);
        Require.nonNullValue(propertyKey);

        // The Spring property is checked first, then the environment variable, then defaultValue.
        // A property with an empty value still wins over the variable.
        return getProperty(propertyKey, getEnv(varName, defaultValue));
    }

    /**
     * Determine if DEBUG property exists.
     *
     * @return debug boolean
     */
    public boolean isDebug() {
        // Only presence counts, so "debug=false" still makes this true.
        return environment.containsProperty(PROP_DEBUG);
    }

    /**
     * Determine if current environment is local.
     *
     * @return local boolean
     */
    public boolean isLocal() {
        // The comparison ignores case because a name from helix.env or HELIX_ENV is kept as
        // written. For example "LOCAL" counts as local.
        return LOCAL_ENV_NAME.equalsIgnoreCase(getEnvironmentName());
    }

    /**
     * Return the environment name.  This is based on Helix and Spring active profile properties.
     * The Helix environment property or variable has priority.
     *
     * @return environment name
     */
    public String getEnvironmentName() {
        // Computed once in the constructor, so later property changes are not reflected here.
        return environmentName;
    }

    /**
     * Get the account identifier.
     *
     * @return account
     */
    public String getAccount() {
        // These identifiers are resolved again on every call, unlike the environment name.
        return resolveValue(PROP_ACCOUNT, ENV_ACCOUNT);
    }

    /**
     * Get the organization identifier.
     *
     * @return organization
     */
    public String getOrganization() {
        return resolveValue(PROP_ORG, ENV_ORG);
    }

    /**
     * Get the region identifier.
     *
     * @return region
     */
    public String getRegion() {
        return resolveValue(PROP_REGION, ENV_REGION);
    }

    /**
     * Get the team identifier.
     *
     * @return team
     */
    public String getTeam() {
        return resolveValue(PROP_TEAM, ENV_TEAM);
    }

    /**
     * Get the application identifier, defaulting to the Spring application name.
     *
     * @return application id
     */
    public String getAppId() {
        // The fallback is evaluated on every call but used only when neither helix.appid nor
        // HELIX_APPID is set.
        return resolveValue(PROP_APPID, ENV_APPID, getProperty("spring.application.name"));
    }

    /**
     * Get the instance identifier.
     *
     * @return instance id
     */
    public String getInstanceId() {
        return resolveValue(PROP_INSTANCE_ID, ENV_INSTANCE_ID);
    }

    /**
     * Get the Helix Version.
     *
     * @return Helix version
     */
    public String getHelixVersion() {
        return getProperty(PROP_HELIX_VERSION);
    }

    /**
     * Get the application version.
     *
     * @return application version
     */
    public String getAppVersion() {
        // Taken from META-INF/build-info.properties, so this is null when that file is absent.
        return BuildInfo.getInstance().getVersion();
    }

    /**
     * Retrieves the metadata information.
     *
     * @return metadata map
     */
    public Map<String, Object> getMetadata() {
        // Returns the live map, sorted by key. Additions through this map or addMetadata are seen
        // by every caller.
        return metadata;
    }

    /**
     * The backing TreeMap throws NullPointerException for a null key, but it accepts null values.
     */
    public void addMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    public void addAllMetadata(Map<String, Object> values) {
        metadata.putAll(values);
    }

    /**
     * Loads metadata information from system environment and properties.
     *
     * @return Map representing metadata information
     */
    private Map<String, Object> loadMetadata() {
        Map<String, Object> md = new TreeMap<>();

        // Environment variables are loaded first, so a property with the same stripped key
        // overwrites them. For example HELIX_METADATA_tier=a with helix.metadata.tier=b gives
        // tier=b. Keys keep their case, so "TIER" and "tier" are separate entries.
        System.getenv().forEach((key, value) -> {
            if (key.startsWith(METADATA_ENV_START)) {
                // replace removes every occurrence, not only the prefix. For example
                // HELIX_METADATA_A_HELIX_METADATA_B becomes "A_B".
                md.put(key.replace(METADATA_ENV_START, ""), value);
            }
        });

        Properties properties = getProperties(METADATA_PROPERTY_START);
        properties.forEach((key, value) -> md.put(key.toString().replace(METADATA_PROPERTY_START, ""), value));

        return md;
    }

    /**
     * Loads the environment name based on the active profile(s) and available properties.
     *
     * @return environment name
     */
    private String loadEnvironmentName() {
        String envName = DEFAULT_ENV_NAME;

        String springProfilesValue = getProperty("spring.profiles.active", "");

        // "local" anywhere in the list wins; otherwise the first profile, lowercased, is used. For
        // example "Dev, LOCAL" gives local and "QA,dev" gives qa.
        if (springProfilesValue != null && !springProfilesValue.isEmpty()) {
            // Helix Environment is one word lower case
            List<String> springProfiles = Arrays.stream(springProfilesValue.split(",")).map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toList());

            if (springProfiles.contains(LOCAL_ENV_NAME)) {
                envName = LOCAL_ENV_NAME;
            } else if (!springProfiles.isEmpty()) {
                envName = springProfiles.get(0);
            }
        } else if (environment.getActiveProfiles().length > 0) {
            // Fallback to the environment's active profiles
            if (Arrays.stream(environment.getActiveProfiles()).map(String::trim)
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .collect(Collectors.toList())
                    .contains(LOCAL_ENV_NAME)) {
                envName = LOCAL_ENV_NAME;
            } else {
                // On this path the first profile is used as written, not trimmed or lowercased.
                // For example "Prod" stays "Prod".
                envName = environment.getActiveProfiles()[0];
            }
        }

        // helix.env or HELIX_ENV overrides any profile, but an empty value is ignored.
        String helixEnvName = resolveValue(PROP_ENVIRONMENT, ENV_ENVIRONMENT);
        if (helixEnvName != null && !helixEnvName.isEmpty()) {
            envName = helixEnvName;
        }

        return envName;
    }

    /**
     * This stays null until Spring calls setApplicationContext after construction, so it is not
     * available inside the constructor.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
