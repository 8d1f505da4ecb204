package com.zenviza.env;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.springframework.stereotype.Component;

/**
 * This class gives global access to shared HelixEnvironment instances.
 * <p>
 * This is different from HelixEnvironmentAware which gives access down
 * the scope of the application context rather then globally.  This can be
 * used for cases where setter injection is not an option such as SPI initialization call chains.
 * <p>
 * Note:  If this is used be sure to not mischaracterize hidden dependencies with shared state.
 */
@Component
public class HelixEnvironmentHolder {

    /**
     * Set whenever Spring creates a holder, so get() returns null before then. With several
     * contexts, the last holder created wins.
     */
    private static HelixEnvironment env;

    @SuppressFBWarnings
    public HelixEnvironmentHolder(HelixEnvironment env) {
        HelixEnvironmentHolder.env = env;
    }

    public static HelixEnvironment get() {
        return env;
    }
}
