/*
 * Tests TokenExchangeRealmResource, built by its factory on a fresh RealmFixture session for each
 * test. The success case links an N2 token, lets the fake broker return a gov.br token and enables
 * events with a mocked store. It then checks the response, the single broker call and the stored
 * TOKEN_EXCHANGE event. The failure case checks that a missing token and a token signed with
 * another fixture's key both end in 401 invalid_token.
 */
package com.redhat.consulting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.keycloak.events.Event;
import org.keycloak.events.EventStoreProvider;
import org.keycloak.events.EventType;
import org.keycloak.models.ClientModel;
import org.keycloak.services.ErrorResponseException;

class TokenExchangeRealmResourceTest {

    private final RealmFixture fixture = new RealmFixture();

    TokenExchangeRealmResourceTest() throws Exception {
    }

    @AfterEach
    void close() {
        fixture.close();
    }

    private TokenExchangeRealmResource resource() {
        return (TokenExchangeRealmResource) new TokenExchangeRealmResourceFactory().create(fixture.session);
    }

    @Test
    void answersTheGovBrTokenOfTheUserAndStoresATokenExchangeEvent() throws Exception {
        String n2Token = fixture.token(fixture.n2Issuer);
        fixture.linkIdp(n2Token);
        fixture.storedGovBrToken = fixture.token(fixture.govBrIssuer);
        EventStoreProvider store = mock(EventStoreProvider.class);
        // The realm has events enabled, a mocked store is supplied and the token's client spi-app
        // resolves, so the stored event can be captured.
        when(fixture.realm.isEventsEnabled()).thenReturn(true);
        when(fixture.session.getProvider(EventStoreProvider.class)).thenReturn(store);
        when(fixture.realm.getClientByClientId("spi-app")).thenReturn(mock(ClientModel.class));

        Response response = resource().tokenexchange(fixture.request(fixture.token("http://localhost:8080/realms/spi")));

        assertEquals(200, response.getStatus());
        // The answer's access_token is exactly the token that the fake broker returned.
        assertEquals(fixture.storedGovBrToken, ((Map<?, ?>) response.getEntity()).get("access_token"));
        assertEquals(List.of("/realms/proderj/broker/govbr/token Bearer " + n2Token), fixture.calls);
        ArgumentCaptor<Event> event = ArgumentCaptor.forClass(Event.class);
        verify(store).onEvent(event.capture());
        assertEquals(EventType.TOKEN_EXCHANGE, event.getValue().getType());
        assertEquals(RealmFixture.USER_ID, event.getValue().getUserId());
        // The event details name the N2 and gov.br issuers under these two keys.
        assertEquals(Map.of("idp nivel 2", fixture.n2Issuer, "idp nivel 3", fixture.govBrIssuer), event.getValue().getDetails());
    }

    @Test
    void withoutAValidTokenAnswersInvalidToken() throws Exception {
        // This request has no Authorization header at all.
        ErrorResponseException error = assertThrows(ErrorResponseException.class, () -> resource().tokenexchange(fixture.request(null)));

        GovBrDataResourceTest.assertError(error, 401, "invalid_token");
        try (RealmFixture other = new RealmFixture()) {
            error = assertThrows(ErrorResponseException.class,
                    () -> resource().tokenexchange(fixture.request(other.token("http://localhost:8080/realms/spi"))));

            GovBrDataResourceTest.assertError(error, 401, "invalid_token");
        }
    }
}
