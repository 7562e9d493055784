package org.service.impl;

import org.service.Service;

/**
 * Implements Service and adds no members, as Service declares none.
 */
public class ServiceImpl implements Service {
}
