package org.service;

/**
 * The service that ServiceRegistry hands to every caller.
 */
public interface Service {
}
