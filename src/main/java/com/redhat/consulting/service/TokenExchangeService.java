/*
 * Helpers for the exchange endpoint: extracting the bearer token, parsing tokens without signature
 * checks, turning JSON strings into maps, calling the last provider's token URL and recording the
 * exchange event. Most helpers report failure by returning null instead of throwing, and the
 * caller maps each null to an error. The session and provider alias are set by the constructor.
 */
package com.redhat.consulting.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redhat.consulting.common.ConnectionUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventType;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.representations.AccessToken;

public class TokenExchangeService {

	protected final Logger logger = Logger.getLogger(TokenExchangeService.class);

	public static ObjectMapper mapper = new ObjectMapper();
	public static final String TOKEN_PREFIX = "Bearer ";
	KeycloakSession session;
	static RealmModel realm;
	

	String IDPNAME;
	public TokenExchangeService(KeycloakSession session, String idp_name) {
		this.session = session;
		// Assigned to a static field, so every instance shares the realm of the most recently
		// constructed one.
		this.realm = session.getContext().getRealm();
		this.IDPNAME = idp_name;
	}
	public String getDataToken(HttpRequest request) {

		try {
			String authorization = request.getHttpHeaders().getHeaderString(HttpHeaders.AUTHORIZATION);
			
			// The prefix check is case-sensitive, so "bearer abc" returns null while "Bearer abc"
			// returns "abc".
			if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)) {
				return null;
			}
			
			String accessToken = authorization.substring(TOKEN_PREFIX.length());
			
			// A header of just "Bearer " leaves an empty string, which is reported as null.
			if (!accessToken.isEmpty()) {
				return accessToken;
			}

			return null;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	public AccessToken parserAccessToken(String accessToken) throws VerificationException {
		@SuppressWarnings("deprecation")
		TokenVerifier<AccessToken> accessTokenVerifier = TokenVerifier.create(accessToken, AccessToken.class).withDefaultChecks();
		AccessToken token = accessTokenVerifier.parse().getToken();
		// The exp claim is in seconds and is converted to milliseconds: exp 100 becomes 100000 ms,
		// and the token is returned only while that instant is still in the future.
		if (new Date(token.getExp() * 1000L).after(new Date()))
			return token;

		return null;
	}

	public Map<String, Object> converterResponse(String data) throws JsonMappingException, JsonProcessingException {
		try {
			// Any input that fails to parse as a JSON object is logged and returns null rather
			// than throwing.
			return mapper.readValue(data, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getTokenN3(String urlBase, String tokenN2) {
		logger.info("Executing request to getting token N3");
		// The fixed broker token path is appended to the issuer, so the issuer must not end with a
		// slash.
		HttpGet get = new HttpGet(urlBase + "/broker/govbr/token");
		logger.info("Request in URL: " + get.getURI().toString());
		try (CloseableHttpClient httpClient = ConnectionUtils.getHttpClient()) {
			ConnectionUtils.configureDefaultHeaders(get);
			get.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + tokenN2);
			CloseableHttpResponse response = httpClient.execute(get);
			logger.info("Finished request to getting token N3");
			// Any status other than 200 is reported as null, and its body is not read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return EntityUtils.toString(response.getEntity());
		} catch (ParseException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getURL_IDP_N2(KeycloakSession keycloakSession,String idpName) {

		// Reads the provider's configured token URL; an unknown alias leaves the provider lookup
		// null, so the call throws.
		return keycloakSession.getContext().getRealm().getIdentityProviderByAlias(idpName).getConfig().get("tokenUrl");
	}

	public void createEvent(KeycloakSession keycloakSession, AccessToken tokenN1, AccessToken tokenN2,
			AccessToken tokenN3, EventType type) {
		RealmModel realm = keycloakSession.getContext().getRealm();
		EventBuilder eventBuilder = new EventBuilder(realm, keycloakSession,
				keycloakSession.getContext().getConnection());
		// The client is looked up from the first token's authorized party, and the user is its
		// subject.
		eventBuilder.client(realm.getClientByClientId(tokenN1.getIssuedFor()));
		eventBuilder.user(tokenN1.getSubject());
		eventBuilder.event(type);
		// The issuers of the second and third tokens are recorded as event details.
		eventBuilder.detail("idp nivel 2", tokenN2.getIssuer());
		eventBuilder.detail("idp nivel 3", tokenN3.getIssuer());
		// Marks the event as successful, which is the point at which the built event is recorded.
		eventBuilder.success();
	}
}
