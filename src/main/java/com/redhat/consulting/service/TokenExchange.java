/*
 * Turns the bearer token of an incoming request into a token from the last identity provider in a
 * chain of up to two brokers. resolvingToken drives the chain. It reads and checks the request
 * token through GovBrDataService. It swaps a first-level token for the access token stored on the
 * user's federated link (getTokenN2). It then swaps a second-level token for the upstream one by
 * calling the issuer's broker endpoint (getTokenGovBr). After each swap the issuer is read again
 * from the new token, and a token is returned only if its issuer matches the final pattern.
 */
package com.redhat.consulting.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.redhat.consulting.common.ConnectionUtils;
import com.redhat.consulting.representation.AccessTokenResume;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.JsonWebToken;

public class TokenExchange {
    protected final Logger logger = Logger.getLogger(TokenExchange.class);
    KeycloakSession session;
    RealmModel realm;
    String IDPNAME;
    public final static String TOKEN_PREFIX = "Bearer ";

    public TokenExchange(KeycloakSession session, String idp_name) {
        this.session = session;
        // The realm is taken once from the session context, so every user lookup in this object
        // uses the realm of the constructing request.
        this.realm = session.getContext().getRealm();
        this.IDPNAME = idp_name;
    }

    public String resolvingToken(HttpRequest httpRequest) throws Exception {
        logger.info("IDPNAME: "+this.IDPNAME);
        GovBrDataService govBrDataService = new GovBrDataService(session, this.IDPNAME);
        logger.info("Getting token http");
        String token =  govBrDataService.getDataToken(httpRequest);
        logger.info("Getting datas in token http");

        //Get data token inicial
        logger.info("1");
        logger.info("Verifica token");
        verifyToken(token);
        logger.info("12222");
        AccessTokenResume accessTokenResume = govBrDataService.parserTokenResume(token);
        logger.info("2");
        String issToken = accessTokenResume.getIss();
        logger.info("3");
        String username = accessTokenResume.getPreferred_username();
        String userID = accessTokenResume.getSub();
        
        logger.info("4");
        logger.info("issToken: "+issToken);
        logger.info("username: "+username);

        // Each hop is guarded only by a substring test on the current issuer, so a token can pass
        // through zero, one or both exchanges before the final issuer check.
        Boolean hasTokenN2 = false;
        // Any failure in this hop is logged and replaced by a plain exception whose message is
        // just "getTokenN2". That includes a missing user or link, or a stored token that cannot
        // be parsed.
        try {
          //token n1
          if ( issToken.contains(".idp.rj.gov.br") || issToken.contains("http://localhost") ){
              
              logger.info("Getting Token N2");
              token = getTokenN2(userID);
              accessTokenResume = govBrDataService.parserTokenResume(token);
              issToken = accessTokenResume.getIss();
              
          }
        } catch (Exception e) {
          logger.error("[getTokenN2]: "+e.getMessage());
          throw new Exception("getTokenN2");
        }
        
        logger.info("5");
        logger.info("issToken: "+issToken);
        logger.info("username: "+username);
        // The issuer here may be the original one or the one from the N2 token, so a request that
        // already carries a second-level token skips straight to this hop.
        try {
          //token N2 gov
          if ( issToken.contains("://idp.") || issToken.contains("https://dev.login.rj.gov.br")  ){
              
              logger.info("6222");
              logger.info("Getting Token GOV-BR");
              token = getTokenGovBr(issToken, token);
              accessTokenResume = govBrDataService.parserTokenResume(token);
    
              issToken = accessTokenResume.getIss();
              
          }
        } catch (Exception e) {
          logger.error("[getTokenGov]: "+e.getMessage());
          throw new Exception("getTokenGov");
        }

        logger.info("7777");
        // Any token whose final issuer lacks this domain is rejected, even if it passed
        // verification and both exchanges.
        if (!issToken.contains(".acesso.gov.br") ) throw new Exception("isNotAllowed");

        logger.info("7");
        return token;
    }

    /**
     * The user is found by the token's subject, so the subject must be a user id in this realm;
     * the federated link for IDPNAME holds the broker's stored token response as JSON.
     */
    public String getTokenN2(String userId) throws Exception {
        UserModel user = session.users().getUserById(realm,userId);
        if (user == null) throw new Exception("userNotFound");
        logger.info("Getting IDP N1 - "+this.IDPNAME);
        FederatedIdentityModel userInN2 = this.session.users().getFederatedIdentity(this.realm, user, this.IDPNAME);
        if ( userInN2 == null ) throw new Exception("idpNotFound");
        logger.info("Getting token IDP N2");
        return (String)converterResponse(userInN2.getToken()).get("access_token");
    }

    /**
     * The issuer URL ends in the realm path, so appending this suffix reaches that realm's
     * stored-token endpoint for the broker alias "govbr".
     */
    public String getTokenGovBr(String urlBase, String tokenN2) {
        logger.info("Executing request to getting token N3");
        HttpGet get = new HttpGet(urlBase + "/broker/govbr/token");
        logger.info("Request in URL: "+ get.getURI().toString());
        try (CloseableHttpClient httpClient = ConnectionUtils.getHttpClient()) {
          ConnectionUtils.configureDefaultHeaders(get);
          get.addHeader("Authorization", "Bearer " + tokenN2);
          CloseableHttpResponse response = httpClient.execute(get);
          logger.info("Finished request to getting token N3");
          String jsonResp = EntityUtils.toString(response.getEntity());
          // the response body carries the access token, so only its size is logged
          logger.info("jsonResp length: "+(jsonResp == null ? 0 : jsonResp.length()));
  
          // Only access_token is taken from the JSON body; a parse or I/O failure leads to a null
          // return instead of an exception.
          return (String) converterResponse(jsonResp).get("access_token");
        } catch (ParseException | IOException e) {
          e.printStackTrace();
        }
        return null;
    }

    /**
     * All failures, including a null or malformed string, are caught here and yield null, so
     * callers get no exception from bad JSON.
     */
    private Map<String,Object> converterResponse(String data) throws JsonMappingException, JsonProcessingException {
          try {
              return GovBrDataService.mapper.readValue(data, new TypeReference<Map<String, Object>>() {
              });
          } catch (Exception e) {
            e.printStackTrace();
          }
          return null;
    }

    
    /**
     * The verifier built here is used only for logging; the check that can reject the token is
     * parserAccessToken, and its VerificationException is rethrown under the message "tokenNull".
     */
    private void verifyToken(String token) throws VerificationException {
        logger.info("111111");
        TokenVerifier<JsonWebToken> jwt = TokenVerifier.create(token, JsonWebToken.class).withDefaultChecks();
        logger.info("123123123123");
        logger.info("jwt toString" + jwt.toString());

        logger.info("jwt getToken" + jwt.getToken());
        try{
          new GovBrDataService(session, IDPNAME).parserAccessToken(token);
        }catch (VerificationException e) {
          logger.info("33333434343");
          logger.error("[verifyToken]: "+e.getMessage());
          throw new VerificationException("tokenNull", e);
        }
    }

    
    public JsonWebToken parserJsonWebToken(String accessToken) throws VerificationException {
        TokenVerifier<JsonWebToken> accessTokenVerifier = TokenVerifier.create(accessToken, JsonWebToken.class).withDefaultChecks();
        accessTokenVerifier.verify();
        JsonWebToken token = accessTokenVerifier.parse().getToken();
        // exp is in seconds and Date expects milliseconds, hence the factor of 1000; for example
        // exp 100 gives 100000 ms after the epoch, which is before now, so null is returned.
        if(new Date(token.getExp() * 1000L).after(new Date())){
            return token;
        }else{
            return null;
        }
    }
}
