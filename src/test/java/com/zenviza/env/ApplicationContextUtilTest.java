/*
 * Checks that ApplicationContextUtil classifies contexts by id. Plain or numbered ids such as
 * 'application-1' count as main, ids with a ':management' suffix count as management, and a null
 * id counts as neither.
 */
package com.zenviza.env;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class ApplicationContextUtilTest {

    @Test
    void tellsMainFromManagementContext() {
        assertThat(ApplicationContextUtil.isMainApplicationContext(context("application"))).isTrue();
        assertThat(ApplicationContextUtil.isMainApplicationContext(context("application-1"))).isTrue();
        assertThat(ApplicationContextUtil.isMainApplicationContext(context("application:management"))).isFalse();
        assertThat(ApplicationContextUtil.isManagementContext(context("application:management"))).isTrue();
        assertThat(ApplicationContextUtil.isManagementContext(context("application-2:management"))).isTrue();
        assertThat(ApplicationContextUtil.isManagementContext(context("application-1"))).isFalse();
        assertThat(ApplicationContextUtil.isMainApplicationContext(context(null))).isFalse();
        assertThat(ApplicationContextUtil.isManagementContext(context(null))).isFalse();
    }

    /**
     * Only the id is set and the context is never refreshed, so each assertion varies nothing but
     * the id.
     */
    private static GenericApplicationContext context(String id) {
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.setId(id);
        return ctx;
    }
}
