package com.redhat.consulting;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.ws.rs.core.HttpHeaders;

import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.common.ClientConnection;
import org.keycloak.crypto.Algorithm;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.AsymmetricSignatureVerifierContext;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.IdentityProviderModel;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakUriInfo;
import org.keycloak.models.KeyManager;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.representations.AccessToken;

/**
 * Realm "spi" served at http://localhost:8080 with Keycloak's session and models mocked, a user
 * 12345678909 linked to idp-proderj, and a local HTTP server that plays the N2 broker token
 * endpoint and the gov.br API on the names of stubs/hosts (the tests run with that hosts file).
 * The API echoes each call's path, query and bearer token.
 */
public class RealmFixture implements AutoCloseable {

    public static final String CPF = "12345678909";
    public static final String USER_ID = "user-1";

    /**
     * These are Mockito mocks that tests stub further.
     */
    public final KeycloakSession session = mock(KeycloakSession.class);
    public final RealmModel realm = mock(RealmModel.class);
    public final UserModel user = mock(UserModel.class);
    /**
     * The list is a CopyOnWriteArrayList because the server handlers append to it on their own
     * threads while the test thread reads it.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final String n2Issuer;
    public final String govBrIssuer;
    /**
     * The idp handler reads this at each request, so a test may set it at any time before the
     * call. When it is null, the reply carries the text null as the token.
     */
    public String storedGovBrToken;
    private final KeyWrapper key = new KeyWrapper();
    private final HttpServer idpServer;
    private final HttpServer apiServer;

    public RealmFixture() throws Exception {
        // A new key pair is made per fixture, so tokens from two fixtures do not verify against
        // each other.
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        key.setKid("rsa-1");
        key.setAlgorithm(Algorithm.RS256);
        key.setType("RSA");
        key.setUse(KeyUse.SIG);
        key.setPrivateKey(keyPair.getPrivate());
        key.setPublicKey(keyPair.getPublic());

        // Port 0 lets the operating system pick a free port. The API server reuses that port on
        // the second loopback address.
        idpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = idpServer.getAddress().getPort();
        apiServer = HttpServer.create(new InetSocketAddress("127.0.0.2", port), 0);
        // Both issuers share the port and differ only by host name; the hosts file the tests run
        // with resolves those names to the two server addresses.
        n2Issuer = "http://idp.proderj.localhost:" + port + "/realms/proderj";
        govBrIssuer = "http://sso.acesso.gov.br.localhost:" + port + "/realms/govbr";
        idpServer.createContext("/", exchange -> {
            // Each entry has the form path, space, header, for example
            // /realms/proderj/broker/govbr/token Bearer followed by the N2 token, as the tests
            // assert.
            calls.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst(HttpHeaders.AUTHORIZATION));
            reply(exchange, "{\"access_token\":\"" + storedGovBrToken + "\"}");
        });
        // Echoing the full URI, with its query, lets tests assert the exact call that was made.
        apiServer.createContext("/", exchange -> reply(exchange, "[{\"call\":\"" + exchange.getRequestURI()
                + "\",\"authorization\":\"" + exchange.getRequestHeaders().getFirst(HttpHeaders.AUTHORIZATION) + "\"}]"));
        idpServer.start();
        apiServer.start();

        KeycloakContext context = mock(KeycloakContext.class);
        KeycloakUriInfo uri = mock(KeycloakUriInfo.class);
        when(session.getContext()).thenReturn(context);
        when(context.getRealm()).thenReturn(realm);
        when(context.getUri()).thenReturn(uri);
        when(context.getConnection()).thenReturn(mock(ClientConnection.class));
        // This is the server URL under which the realm's own tokens are issued.
        when(context.getAuthServerUrl()).thenReturn(URI.create("http://localhost:8080/"));
        when(uri.getBaseUri()).thenReturn(URI.create("http://localhost:8080/"));
        when(realm.getName()).thenReturn("spi");

        SignatureProvider signatureProvider = mock(SignatureProvider.class);
        // RS256 verification goes through this mock, which returns a verifier only for kid rsa-1,
        // holding this fixture's public key.
        when(session.getProvider(SignatureProvider.class, Algorithm.RS256)).thenReturn(signatureProvider);
        when(signatureProvider.verifier(key.getKid())).thenReturn(new AsymmetricSignatureVerifierContext(key));

        // The HS256 key is listed ahead of the RSA key, so the key stream also holds a key of
        // another algorithm.
        KeyWrapper hmac = new KeyWrapper();
        hmac.setAlgorithm(Algorithm.HS256);
        hmac.setUse(KeyUse.SIG);
        KeyManager keys = mock(KeyManager.class);
        when(session.keys()).thenReturn(keys);
        // thenAnswer gives a new stream on each call, because a stream can be consumed only once.
        when(keys.getKeysStream(realm)).thenAnswer(invocation -> Stream.of(hmac, key));

        IdentityProviderModel govBr = new IdentityProviderModel();
        govBr.setConfig(Collections.singletonMap("tokenUrl", govBrIssuer + "/protocol/openid-connect/token"));
        when(realm.getIdentityProviderByAlias("govbr")).thenReturn(govBr);

        UserProvider users = mock(UserProvider.class);
        when(session.users()).thenReturn(users);
        // The user can be found both by the token subject USER_ID and by the username CPF.
        when(users.getUserById(realm, USER_ID)).thenReturn(user);
        when(users.getUserByUsername(realm, CPF)).thenReturn(user);
        when(user.getUsername()).thenReturn(CPF);
    }

    /** Stores the user's idp-proderj link holding the given N2 access token. */
    public void linkIdp(String n2Token) {
        FederatedIdentityModel link = new FederatedIdentityModel("idp-proderj", "n2-user", CPF,
                "{\"access_token\":\"" + n2Token + "\"}");
        // This stubs the users() mock, and calling it again replaces the link. The stored token
        // JSON is the N2 token that the broker call is expected to carry.
        when(session.users().getFederatedIdentity(realm, user, "idp-proderj")).thenReturn(link);
    }

    /** A bearer token of the given issuer for the user, signed with the realm's RSA key. */
    public String token(String issuer, String... realmManagementRoles) {
        AccessToken token = new AccessToken();
        token.issuer(issuer);
        token.subject(USER_ID);
        token.type("Bearer");
        token.issuedFor("spi-app");
        // The token expires 300 seconds after now, because exp is in seconds.
        token.exp(System.currentTimeMillis() / 1000 + 300);
        token.setPreferredUsername(CPF);
        // Roles go under resource access for realm-management only when some are given; with none,
        // resource access stays unset.
        if (realmManagementRoles.length > 0) {
            AccessToken.Access access = new AccessToken.Access();
            for (String role : realmManagementRoles) {
                access.addRole(role);
            }
            token.setResourceAccess(Map.of("realm-management", access));
        }
        // The token is signed with this fixture's key, whose kid rsa-1 is the one the verifier
        // stub answers for.
        return new JWSBuilder().type("JWT").jsonContent(token).sign(new AsymmetricSignatureSignerContext(key));
    }

    public HttpRequest request(String token) {
        HttpRequest request = mock(HttpRequest.class);
        HttpHeaders headers = mock(HttpHeaders.class);
        when(request.getHttpHeaders()).thenReturn(headers);
        // A null token gives a request with no Authorization header.
        when(headers.getHeaderString(HttpHeaders.AUTHORIZATION)).thenReturn(token == null ? null : "Bearer " + token);
        return request;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops each server at once.
        idpServer.stop(0);
        apiServer.stop(0);
    }
}
