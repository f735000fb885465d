/*
 * Tests GovBrDataResource, built through its factory on a RealmFixture session, and also
 * TokenChecker and the error mapping of GovBrDataService. Each test gets a new fixture, with its
 * own RSA key and local servers, which is closed afterwards. Tokens made by a second fixture are
 * signed with another key, so they exercise signature rejection. The fixture's fake API echoes
 * back the URI and Authorization header it received, so the asserted call and authorization values
 * show exactly what the resource sent.
 */
package com.redhat.consulting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.redhat.consulting.service.GovBrDataService;
import com.redhat.consulting.service.TokenChecker;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.keycloak.services.ErrorResponseException;

class GovBrDataResourceTest {

    private final RealmFixture fixture = new RealmFixture();
    /**
     * This issuer matches the fixture's realm name spi and its server URL.
     */
    private final String n1Issuer = "http://localhost:8080/realms/spi";

    /**
     * The constructor declares Exception because the fixture's constructor, run for the field
     * initializer, can throw.
     */
    GovBrDataResourceTest() throws Exception {
    }

    @AfterEach
    void close() {
        fixture.close();
    }

    private GovBrDataResource resource() {
        return (GovBrDataResource) new GovBrDataResourceFactory().create(fixture.session);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstItem(Response response) {
        assertEquals(200, response.getStatus());
        // The fake API answers a one-element JSON array, so the entity is read as a list of maps,
        // and its first item holds call and authorization.
        return ((List<Map<String, Object>>) response.getEntity()).get(0);
    }

    @Test
    void sealFollowsN1ToN2ToGovBrAndAnswersTheConfiabilidades() {
        String n2Token = fixture.token(fixture.n2Issuer);
        fixture.linkIdp(n2Token);
        fixture.storedGovBrToken = fixture.token(fixture.govBrIssuer);

        Map<String, Object> item = firstItem(resource().getSeal(fixture.request(fixture.token(n1Issuer))));

        // Exactly one request reached the N2 broker token endpoint, and it carried the N2 token
        // stored on the idp link.
        assertEquals(List.of("/realms/proderj/broker/govbr/token Bearer " + n2Token), fixture.calls);
        // The gov.br API was then called for the user 12345678909 with the token that the broker
        // returned.
        assertEquals("/realms/govbr/confiabilidades/v3/contas/12345678909/confiabilidades?response-type=ids", item.get("call"));
        assertEquals("Bearer " + fixture.storedGovBrToken, item.get("authorization"));
    }

    @Test
    void sealWithATokenSignedWithAnotherKeyIsAnInvalidToken() throws Exception {
        try (RealmFixture other = new RealmFixture()) {
            // A token from the same issuer but signed with another fixture's key must end in 401
            // invalid_token.
            ErrorResponseException error = assertThrows(ErrorResponseException.class,
                    () -> resource().getSeal(fixture.request(other.token(n1Issuer))));

            assertError(error, 401, "invalid_token");
        }
    }

    @Test
    void eachResourceKeepsTheSessionOfItsOwnRequest() throws Exception {
        fixture.linkIdp(fixture.token(fixture.n2Issuer));
        fixture.storedGovBrToken = fixture.token(fixture.govBrIssuer);
        GovBrDataResource resource = resource();
        try (RealmFixture other = new RealmFixture()) {
            // Creating a resource on another session must not change the session of the resource
            // made earlier; that resource's call must still succeed against its own fixture.
            new GovBrDataResourceFactory().create(other.session);

            assertEquals(200, resource.getSeal(fixture.request(fixture.token(n1Issuer))).getStatus());
        }
    }

    @Test
    void levelWithViewUsersSendsTheStoredIdpTokenToTheApiOfTheGovbrIdp() {
        String n2Token = fixture.token(fixture.n2Issuer);
        fixture.linkIdp(n2Token);

        // The realm-management role view-users lets the level call through, and the bearer sent is
        // the N2 token from the idp link itself.
        Map<String, Object> item = firstItem(resource().getLevel(fixture.request(fixture.token(n1Issuer, "view-users")), null));

        assertEquals("/realms/govbr/protocol/openid-connect/confiabilidades/v3/contas/12345678909/niveis?response-type=ids", item.get("call"));
        assertEquals("Bearer " + n2Token, item.get("authorization"));
    }

    @Test
    void companyWithAGovBrTokenUsesItAsItIsOnTheApiOfTheGovbrIdp() {
        String govBrToken = fixture.token(fixture.govBrIssuer);

        // A token whose issuer is the gov.br realm is used directly as the bearer, with no idp
        // link set up.
        Map<String, Object> item = firstItem(resource().getCompany(fixture.request(govBrToken), null));

        assertEquals("/realms/govbr/protocol/openid-connect/empresas/v2/empresas?filtrar-por-participante=12345678909", item.get("call"));
        assertEquals("Bearer " + govBrToken, item.get("authorization"));
    }

    @Test
    void getTokenN1ChecksTheTokenWithTheRealmsSigningKey() throws Exception {
        Response response = resource().getTokenN1(fixture.request(fixture.token(n1Issuer)));

        assertEquals(200, response.getStatus());
        // On success the entity is the literal teste.
        assertEquals("teste", response.getEntity());
    }

    @Test
    void tokenCheckerAcceptsOnlyTheRealmsSignature() throws Exception {
        TokenChecker tokenChecker = new TokenChecker(fixture.session);
        try (RealmFixture other = new RealmFixture()) {
            assertTrue(tokenChecker.verify(fixture.token(n1Issuer)));
            // The same issuer signed with another fixture's key fails, so the result rests on the
            // signature checked with the realm's key.
            assertFalse(tokenChecker.verify(other.token(n1Issuer)));
        }
    }

    @Test
    void levelWithoutViewUsersIsForbidden() {
        fixture.linkIdp(fixture.token(fixture.n2Issuer));

        ErrorResponseException error = assertThrows(ErrorResponseException.class,
                () -> resource().getLevel(fixture.request(fixture.token(n1Issuer, "query-users")), null));

        assertError(error, 403, "forbidden");
    }

    @Test
    void errorHandlingMapsEachFailureToItsErrorAndStatus() {
        GovBrDataService service = new GovBrDataService(fixture.session, "idp-proderj");
        Map<String, Object[]> expected = Map.of(
                "isNotAllowed", new Object[] { 403, "forbidden" },
                "tokenNull", new Object[] { 401, "invalid_token" },
                "userNotFound", new Object[] { 404, "user_not_found" },
                "idpNotFound", new Object[] { 400, "idp_not_found" },
                "requestIDP", new Object[] { 400, "request_to_idp" },
                "requestGOV", new Object[] { 400, "request_to_gov_br" },
                "anything else", new Object[] { 500, "internal_error" });
        // Each known message maps to its own status and OAuth2 error code; any other message falls
        // to 500 internal_error.
        expected.forEach((message, statusAndError) -> assertError(
                service.errorHandling(message),
                (Integer) statusAndError[0], (String) statusAndError[1]));
    }

    /**
     * TokenExchangeRealmResourceTest also uses this method. The error code doubles as the message
     * of the status check, so a mismatch names the case that failed.
     */
    static void assertError(ErrorResponseException error, int status, String code) {
        Response response = error.getResponse();
        assertEquals(status, response.getStatus(), code);
        assertEquals(code, ((OAuth2ErrorRepresentation) response.getEntity()).getError());
    }
}
