package de.melnoto.pcon.boot_app;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives classes that Spring does not build access to beans. As a bean factory post-processor it
 * is created, and so holds the context, before any ordinary singleton is built.
 */
@Component
public class ApplicationContextHolder implements ApplicationContextAware, BeanFactoryPostProcessor {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // Nothing to change; being a post-processor only makes this bean early.
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
