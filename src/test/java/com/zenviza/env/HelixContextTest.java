/*
 * Exercises HelixContext's static attribute store: single and bulk sets, optional mirroring into
 * the SLF4J MDC, typed reads converted from strings, prefix filtering, and a reset that clears
 * both store and MDC.
 */
package com.zenviza.env;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class HelixContextTest {

    /**
     * The store is static, so resetting after each test keeps attributes from leaking into later
     * tests.
     */
    @AfterEach
    void reset() {
        HelixContext.reset();
    }

    @Test
    void holdsTypedAttributesAndMdcUntilReset() {
        // Passing true is expected to copy the value into the MDC, which the first assertion
        // checks.
        HelixContext.setAttribute(HelixContext.CTX_REQUEST_ID_NAME, "r-1", true);
        HelixContext.setAttributes(Map.of("helix.count", "42", "other", "x"));
        HelixContext.setAttribute("helix.none", null);

        assertThat(MDC.get(HelixContext.CTX_REQUEST_ID_NAME)).isEqualTo("r-1");
        assertThat(HelixContext.getAttribute("helix.count", Integer.class)).contains(42);
        assertThat(HelixContext.getAttribute("helix.count")).contains("42");
        assertThat(HelixContext.getAttributeOrDefault("missing", 5, Integer.class)).isEqualTo(5);
        // The 'helix.' prefix keeps the null-valued entry but drops 'other'.
        assertThat(HelixContext.getAttributes("helix.")).containsOnlyKeys(HelixContext.CTX_REQUEST_ID_NAME, "helix.count", "helix.none");
        assertThat(HelixContext.contains("other")).isTrue();

        HelixContext.reset();

        assertThat(MDC.get(HelixContext.CTX_REQUEST_ID_NAME)).isNull();
        assertThat(HelixContext.getAttributes()).isEmpty();
    }
}
