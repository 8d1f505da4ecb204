/*
 * Verifies that BuildInfo exposes group, artifact, version, name and timestamp from the test
 * classpath, and that a separately loaded copy reads a replacement file instead.
 */
package com.zenviza.env;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildInfoTest {

    @Test
    void readsBuildInfoProperties(@TempDir Path dir) throws Exception {
        BuildInfo info = BuildInfo.getInstance();
        assertThat(List.of(info.getGroup(), info.getArtifact(), info.getVersion(), info.getName(), info.getTimestamp()))
                .containsExactly("com.zenviza.test", "helix-env-test", "2.3.4", "Helix Env Test", "2026-12-01T10:00:00Z");

        Path file = Files.writeString(dir.resolve("build-info.properties"), "build.version=9.9.9");
        // Defining BuildInfo again in its own loader gives separate static state, whose
        // META-INF/build-info.properties resolves to the temp file, hence version 9.9.9.
        // Reflection is needed because that class differs from the imported one.
        Class<?> nested = new IsolatingClassLoader(BuildInfo.class, "META-INF/build-info.properties", file.toUri().toURL())
                .loadClass(BuildInfo.class.getName());
        assertThat(nested.getMethod("getVersion").invoke(nested.getMethod("getInstance").invoke(null))).isEqualTo("9.9.9");
    }
}
