/*
 * Exposes one eagerly built registry holding a single shared ServiceImpl, reached through
 * getInstance and then getService.
 */
package org.welnofen;

import org.service.Service;
import org.service.impl.ServiceImpl;

public class ServiceRegistry {
    public static final ServiceRegistry instance = new ServiceRegistry();
    final Service service = new ServiceImpl();

    /**
     * Private, so the static field holds the only instance.
     */
    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return instance;
    }

    public Service getService() {
        return service;
    }
}
