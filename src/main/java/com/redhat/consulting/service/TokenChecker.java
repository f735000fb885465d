/*
 * Checks a JWT's signature against this realm's keys. The payload is first decoded without
 * verification to read the issuer. When the issuer contains this server's auth URL, the first
 * realm signing key with a public key is chosen, and TokenVerifier then checks the signature with
 * it. The result is true only when that check passes, and false for an unreadable payload or a
 * VerificationException.
 */
package com.redhat.consulting.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Key;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Objects;
import java.util.stream.Stream;

import org.jboss.logging.Logger;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.KeyUse;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.models.KeycloakSession;
import org.keycloak.representations.JsonWebToken;

public class TokenChecker {
    protected final Logger logger = Logger.getLogger(TokenChecker.class);
    KeycloakSession session;

    public TokenChecker(KeycloakSession session) {
        this.session = session;
    }

    public Boolean verify(String token) {
        JsonWebToken jwt = parserTokenResume(token);

        if(Objects.isNull(jwt)){
            logger.info("token is null");
            return false;
        }
        logger.info("jwt.getIssuer(): "+jwt.getIssuer());


        Key publicKey = null;

        // For a missing or foreign issuer, publicKey stays null and is passed to verifyToken as
        // is.
        if(Objects.nonNull(jwt.getIssuer())){
            String host = session.getContext().getAuthServerUrl().toString();
            logger.info("host: "+host);
            if(jwt.getIssuer().contains(host)){
                logger.info("is contain");
                Stream<KeyWrapper> keysStream = session.keys().getKeysStream(session.getContext().getRealm());
                logger.info("is contain");
                // findFirst().get() throws NoSuchElementException when the realm has no signing
                // key with a public part, and nothing here catches it.
                publicKey = keysStream.filter(key -> KeyUse.SIG.equals(key.getUse()) && key.getPublicKey() != null).findFirst().get().getPublicKey();
                logger.info("publicKey: "+publicKey.toString());
            }
         
        }

        try {
            verifyToken(token, publicKey);
            logger.info("token true");
            return true;
        } catch (VerificationException e) {
            return false;
        }


    }

    /**
     * Unknown fields are ignored, and a JSON error returns null. A token with fewer than two
     * segments throws before parsing.
     */
    public JsonWebToken parserTokenResume(String token){

        String[] chunks = token.split("\\.");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String payload = new String(decoder.decode(chunks[1]));
        logger.info(payload);

        try {
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(payload, JsonWebToken.class);
        } catch (JsonProcessingException e) {
            e.getMessage();
            return null;
        }

    }

    /**
     * Sets the key and checks only the signature, then logs any VerificationException and rethrows
     * it to verify, which returns false.
     */
    private void verifyToken(String token, Key publicKey) throws VerificationException {
        TokenVerifier<JsonWebToken> jwt = TokenVerifier.create(token, JsonWebToken.class).withDefaultChecks();
        try {
            jwt.publicKey((PublicKey) publicKey);

            jwt.verifySignature();
        } catch (VerificationException e) {
            logger.info("33333434343");
            e.getMessage();
            e.printStackTrace();
            throw e;
        }

    }


}
