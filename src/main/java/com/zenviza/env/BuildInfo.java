/*
 * Loads build metadata once from the classpath resource META-INF/build-info.properties and exposes
 * its build.* keys through a shared singleton. Each getter returns null when the resource or the
 * key is absent.
 */
package com.zenviza.env;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildInfo {

    /**
     * Built during class initialization, so load runs once per class loader and every getInstance
     * call shares these properties.
     */
    private static final BuildInfo INSTANCE = new BuildInfo();
    private static final Logger LOG = LoggerFactory.getLogger(BuildInfo.class);

    private final Properties props = new Properties();

    private BuildInfo() {
        load();
    }

    public static BuildInfo getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getGroup() {
        return props.getProperty("build.group");
    }

    @Nullable
    public String getArtifact() {
        return props.getProperty("build.artifact");
    }

    @Nullable
    public String getVersion() {
        return props.getProperty("build.version");
    }

    @Nullable
    public String getName() {
        return props.getProperty("build.name");
    }

    @Nullable
    public String getTimestamp() {
        return props.getProperty("build.time");
    }

    @SuppressFBWarnings
    private void load() {
        try (InputStream inStream = getClass().getClassLoader().getResourceAsStream("META-INF/build-info.properties")) {
            // A missing resource is not an error. The properties stay empty and every getter
            // returns null.
            if (inStream != null) {
                props.load(inStream);
            }
        } catch (IOException e) {
            // The read failure is only logged, so construction still succeeds with whatever
            // properties were read.
            LOG.warn("Error loading build-info.properties from classpath", e);
        }
    }
}
