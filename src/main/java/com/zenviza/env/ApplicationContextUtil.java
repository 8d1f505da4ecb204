package com.zenviza.env;

import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;

/**
 * Utility class to determine the type of application context.
 */
public final class ApplicationContextUtil {

    private static final String MAIN_APPLICATION_CONTEXT_ID = "application";
    private static final String MANAGEMENT_APPLICATION_CONTEXT_ID = "application:management";

    /**
     * The whole id must match, with any prefix before "application-" and zero or more digits after
     * it. For example "application-1" and "x-application-12" match, but "application-1:management"
     * does not.
     */
    private static final Pattern BOOTSTRAPPED_MAIN_APPLICATION_CONTEXT_ID_PATTERN = Pattern.compile("^.*application-[0-9]*");
    /**
     * There is no leading wildcard, so "application-1:management" matches and
     * "x-application-1:management" does not.
     */
    private static final Pattern BOOTSTRAPPED_MANAGEMENT_APPLICATION_CONTEXT_ID_PATTERN = Pattern.compile("application-[0-9]*:management");

    private ApplicationContextUtil() {
    }

    /**
     * Returns if the Application Context is main application context one.
     *
     * @param ctx ApplicationContext
     * @return boolean if the ApplicationContext is the primary application context
     */
    public static boolean isMainApplicationContext(ApplicationContext ctx) {
        // A null id returns false here, before Pattern.matcher would throw on null.
        if (ctx.getId() == null) {
            return false;
        }
        return MAIN_APPLICATION_CONTEXT_ID.equals(ctx.getId()) || BOOTSTRAPPED_MAIN_APPLICATION_CONTEXT_ID_PATTERN.matcher(ctx.getId()).matches();
    }

    /**
     * Returns if the Application Context is management application context one.
     *
     * @param ctx ApplicationContext
     * @return boolean if the ApplicationContext is the management application context
     */
    public static boolean isManagementContext(ApplicationContext ctx) {
        if (ctx.getId() == null) {
            return false;
        }
        return MANAGEMENT_APPLICATION_CONTEXT_ID.equals(ctx.getId()) || BOOTSTRAPPED_MANAGEMENT_APPLICATION_CONTEXT_ID_PATTERN.matcher(ctx.getId()).matches();
    }
}
