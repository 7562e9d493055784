package org.welnofen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ServiceRegistryTest {
    /**
     * assertSame checks identity, so a new instance per call would fail.
     */
    @Test
    public void everyCallerGetsTheSameService() {
        assertNotNull(ServiceRegistry.getInstance().getService());
        assertSame(ServiceRegistry.getInstance().getService(), ServiceRegistry.getInstance().getService());
    }
}
