/*
 * Registers the GOV.BR data resource with Keycloak under the id "spi-selos-api", which becomes its
 * path segment under each realm. It also creates one GovBrDataResource per session and reads no
 * configuration.
 */
package com.redhat.consulting;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class GovBrDataResourceFactory implements RealmResourceProviderFactory {

    protected static final Logger logger = Logger.getLogger(GovBrDataResourceFactory.class);


    protected static List<ProviderConfigProperty> configMetadata = null;

    private static final String PROVIDER_ID = "spi-selos-api";

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public RealmResourceProvider create(KeycloakSession session) {

        return new GovBrDataResource(session);
    }

    @Override
    public void init(Config.Scope config) {

        // no-op
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {

        // no-op
    }

    @Override
    public void close() {
        logger.debug("closing: GOVBR Data  custom realm resource provider factory");
    }
}
