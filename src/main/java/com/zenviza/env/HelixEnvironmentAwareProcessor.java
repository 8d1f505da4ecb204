/*
 * Injects the HelixEnvironment into every bean that implements HelixEnvironmentAware, before that
 * bean's init callbacks run, and returns each bean unchanged.
 */
package com.zenviza.env;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Hands the HelixEnvironment to each bean implementing HelixEnvironmentAware after its construction.
 */
@Component
public class HelixEnvironmentAwareProcessor implements BeanPostProcessor {

    /**
     * An ObjectProvider means the environment bean is fetched only when an aware bean actually
     * appears, not demanded when this post-processor is constructed.
     */
    private final ObjectProvider<HelixEnvironment> helixEnvironment;

    public HelixEnvironmentAwareProcessor(ObjectProvider<HelixEnvironment> helixEnvironment) {
        this.helixEnvironment = helixEnvironment;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        if (bean instanceof HelixEnvironmentAware aware) {
            aware.setHelixEnvironment(helixEnvironment.getObject());
        }
        return bean;
    }
}
