/*
 * Keeps the application context in a static field when Spring creates this component, so code
 * outside Spring can reach the three services through static getters. Each getter looks up its
 * bean on every call. Before Spring calls setApplicationContext the field is null, and the service
 * getters then throw NullPointerException.
 */
package ru.selreria.odgassist.service;

import java.text.SimpleDateFormat;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the application context and the services, for code that Spring does not
 * create or inject.
 */
@Component
public class DefaultService implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static ResourceManagementService getResourceManagementService() {
        return applicationContext.getBean(ResourceManagementService.class);
    }

    public static MasterUserManagementService getMasterUserManagementService() {
        return applicationContext.getBean(MasterUserManagementService.class);
    }

    public static ProcessManagementService getProcessManagementService() {
        return applicationContext.getBean(ProcessManagementService.class);
    }

    /**
     * Returns a new SimpleDateFormat on each call, since one instance must not be shared across
     * threads.
     */
    public static SimpleDateFormat getDateFormatClass() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }
}
