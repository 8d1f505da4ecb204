package com.zenviza.env;

/**
 * Any implementing class will be provided Helix environment information after object construction.
 */
public interface HelixEnvironmentAware {

    /**
     * Called after construction, so the implementing constructor cannot use the environment.
     */
    void setHelixEnvironment(HelixEnvironment helixEnvironment);
}
