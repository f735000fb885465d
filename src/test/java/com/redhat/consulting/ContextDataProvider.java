/*
 * Implements Keycloak's ResteasyProvider by delegating each operation to RESTEasy's
 * ResteasyContext, so Keycloak code run in tests can read and push request context data;
 * pushDefaultContextObject and pushContext do the same thing here.
 */
package com.redhat.consulting;

import org.jboss.resteasy.core.ResteasyContext;
import org.keycloak.common.util.ResteasyProvider;

/**
 * The RESTEasy context access that the Keycloak server hands in, for ErrorResponseException in tests.
 */
public class ContextDataProvider implements ResteasyProvider {

    @Override
    public <R> R getContextData(Class<R> type) {
        return ResteasyContext.getContextData(type);
    }

    @Override
    public void pushDefaultContextObject(Class type, Object instance) {
        ResteasyContext.pushContext(type, instance);
    }

    @Override
    public void pushContext(Class type, Object instance) {
        ResteasyContext.pushContext(type, instance);
    }

    @Override
    public void clearContextData() {
        ResteasyContext.clearContextData();
    }
}
