/*
 * Exposes a GET endpoint on the realm that exchanges the caller's bearer token for a token from a
 * further identity provider. The request token is verified against the current realm and its
 * subject is used to find the local user. That user's linked identity for the configured provider
 * alias supplies a stored token, whose issuer is then called to obtain the final token. Each
 * failure throws an Exception whose message is a fixed key, and a single catch block maps that key
 * to an error code and HTTP status. On success, the JSON body of the final response is returned
 * unchanged and an event is recorded.
 */
package com.redhat.consulting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.redhat.consulting.service.TokenExchangeService;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.crypto.SignatureVerifierContext;
import org.keycloak.events.EventType;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.Urls;
import org.keycloak.services.resource.RealmResourceProvider;

public class TokenExchangeRealmResource implements RealmResourceProvider {

	protected final Logger logger = Logger.getLogger(TokenExchangeRealmResource.class);
	private final TokenExchangeService tokenExchangeService;
	private KeycloakSession session;

	/**
	 * Read once when the class loads, from the environment, with a built-in alias as fallback; it
	 * is shared by the service, the linked-identity lookup and the error description.
	 */
	public static String IDPNAME = System.getenv("IDPNAME") != null ? System.getenv("IDPNAME") : "idp-proderj";

	public TokenExchangeRealmResource(KeycloakSession session) {
		// The service constructor reads the realm from the session context, so the session must
		// already have a realm set when this resource is created.
		this.tokenExchangeService = new TokenExchangeService(session,IDPNAME);
		this.session = session;
	}
	
	@Override
	public Object getResource() {
		return this;
	}

	/**
	 * Steps run in a fixed order because each one needs the token or user found by the one before
	 * it.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	public Response tokenexchange(@Context HttpRequest httpRequest) throws ErrorResponseException, VerificationException, JsonMappingException, JsonProcessingException {
		
		try {
			logger.info("Beginning of the SPI Token Exchange to obtain IDP Level 3 GOVBR token");
			RealmModel realm = this.session.getContext().getRealm();
			logger.info("Getting token request");
			// Returns null for a missing header, a header without the exact "Bearer " prefix, or
			// an empty token.
			String tokenN1JWT = this.tokenExchangeService.getDataToken(httpRequest);
			if (tokenN1JWT == null)
				throw new Exception("tokenNull");
			
			AccessToken tokenN1Parsed;
			// Verification failures are folded into the same key as a missing token, so they
			// produce 401 and not the generic 500.
			try {
				tokenN1Parsed = verifyAccessToken(tokenN1JWT);
			} catch (VerificationException e) {
				throw new Exception("tokenNull");
			}
			logger.info("Getting user");
			logger.info("1");
			logger.info("2");
			logger.info(tokenN1Parsed.getSubject());
			
			// The verified subject is treated as the local user id in this realm.
			UserModel user = this.session.users().getUserById(realm, tokenN1Parsed.getSubject());

			if (user == null)
				throw new Exception("userNotFound");
			logger.info("3");
			logger.info(user.getFirstName());
			
			logger.info("Getting IDP N2");
			logger.info("4");
			logger.info(IDPNAME);
			// Null when the user has no link to the configured alias.
			FederatedIdentityModel userInN2 = this.session.users().getFederatedIdentity(realm, user, IDPNAME);

			if (userInN2 == null) {

				throw new Exception("idpNotFound");
			}
			logger.info("5");
			logger.info(userInN2.toString());
			logger.info("Getting token IDP N2");
			logger.info("6");
			logger.info("userInN2.getToken(): "+ userInN2.getUserId());
			logger.info("userInN2.getToken(): "+ userInN2.getIdentityProvider());
			logger.info("userInN2.getToken(): "+ userInN2.getUserName());
			logger.info("7");
			logger.info("8");
			// The stored token is a JSON string; if it is null or not valid JSON,
			// converterResponse returns null and get throws, which falls into the 500 branch.
			String tokenN2JWT = (String) this.tokenExchangeService.converterResponse(userInN2.getToken()).get("access_token");
			// This parse does not check the signature, only that the token has not expired; an
			// expired token yields null.
			AccessToken tokenN2Parsed = this.tokenExchangeService.parserAccessToken(tokenN2JWT);
			if (tokenN2Parsed == null)
				throw new Exception("requestTokenN3");

			logger.info("Getting URL IDP N3");
			// The second token's issuer is used as the base URL of the next request.
			String urlBase = tokenN2Parsed.getIssuer();

			logger.info("Getting token IDP N3");
			String tokenN3 ="";
			// A null result and any exception both collapse to the same key, giving 400.
			try {
				tokenN3 = this.tokenExchangeService.getTokenN3(urlBase, tokenN2JWT);
				if (tokenN3 == null)
					throw new Exception("requestTokenN3");
			} catch (Exception e) {
				throw new Exception("requestTokenN3");
			}
			// The map is returned to the caller as-is; parsing its access token is only needed for
			// the event details.
			Map<String, Object> resp = tokenExchangeService.converterResponse(tokenN3);
			AccessToken tokenN3Parsed = this.tokenExchangeService.parserAccessToken(resp.get("access_token").toString());

			logger.info("Formatting Response SPI TokenExchange");
			this.tokenExchangeService.createEvent(this.session, tokenN1Parsed, tokenN2Parsed, tokenN3Parsed, EventType.TOKEN_EXCHANGE);
			return Response
					.ok(resp)
					.build();
		} catch (Exception e) {
			String error = "", description = "";
			Response.Status status = Response.Status.BAD_REQUEST;
			// A null message is replaced by an empty string so the switch cannot throw; any key
			// not listed, such as a parse error's message, gives 500.
			switch (e.getMessage() == null ? "" : e.getMessage()) {
				case "tokenNull":
					error = "invalid_token";
					description = "The token entered is invalid";
					status = Response.Status.UNAUTHORIZED;
					break;

				case "userNotFound":
					error = "user_not_found";
					description = "User does not exist or blocked";
					status = Response.Status.NOT_FOUND;
					break;

				case "idpNotFound":
					error = "idp_not_found";
					description = "IDP " + IDPNAME + " does not exist or user not linked with idp";
					status = Response.Status.NOT_FOUND;
					break;

				case "requestTokenN3":
					error = "request_token_N3";
					description = "Error in request IDP GOVBR token";
					status = Response.Status.BAD_REQUEST;
					break;

				default:
					error = "internal_error";
					description = "Internal Error";
					status = Response.Status.INTERNAL_SERVER_ERROR;
					break;

			}
			throw new ErrorResponseException(error, description, status);
		} 

	}

	/**
	 * Checks the signature and default claims and requires the issuer to be this realm's issuer
	 * URL built from the request base URI.
	 */
	private AccessToken verifyAccessToken(String accessToken) throws VerificationException {
		@SuppressWarnings("deprecation")
		TokenVerifier<AccessToken> verifier = TokenVerifier.create(accessToken, AccessToken.class).withDefaultChecks()
				.realmUrl(Urls.realmIssuer(this.session.getContext().getUri().getBaseUri(), this.session.getContext().getRealm().getName()));
		// The algorithm in the still-unverified header picks the signature provider, and the
		// header's key id picks the key; an algorithm with no provider is rejected.
		String algorithm = verifier.getHeader().getAlgorithm().name();
		SignatureProvider signatureProvider = this.session.getProvider(SignatureProvider.class, algorithm);
		if (signatureProvider == null)
			throw new VerificationException("Unsupported token algorithm");
		SignatureVerifierContext verifierContext = signatureProvider.verifier(verifier.getHeader().getKeyId());
		verifier.verifierContext(verifierContext);
		return verifier.verify().getToken();
	}

	@Override
	public void close() {
		logger.info("SPI OTP executed");
	}
}
