package com.zenviza.env;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class BuildInfoTest {

    @Test
    void readsBuildInfoProperties() {
        BuildInfo info = BuildInfo.getInstance();
        assertThat(List.of(info.getGroup(), info.getArtifact(), info.getVersion(), info.getName(), info.getTimestamp()))
                .containsExactly("com.zenviza.test", "helix-env-test", "2.3.4", "Helix Env Test", "2026-12-01T10:00:00Z");
    }
}
