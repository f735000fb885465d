/*
 * Serves three JSON GET endpoints that look up a user's seal, level or company data on the GOV.BR
 * API. Each endpoint takes a bearer token from the request and decodes its payload for the issuer
 * and preferred username. It then calls the matching GovBrDataService query and parses the reply
 * as a JSON array. A failure is thrown as an Exception whose message is a short code, and the
 * outer catch hands that code to errorHandling, which builds the HTTP error. The seal endpoint
 * gets its token from TokenExchange. The level and company endpoints may swap a non-GOV.BR token
 * for a stored IDP token after a role check.
 */
package com.redhat.consulting;

import com.redhat.consulting.representation.AccessTokenResume;
import com.redhat.consulting.service.GovBrDataService;
import com.redhat.consulting.service.TokenChecker;
import com.redhat.consulting.service.TokenExchange;

import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.models.KeycloakSession;
import org.keycloak.services.resource.RealmResourceProvider;

public class GovBrDataResource implements RealmResourceProvider {
    protected final Logger logger = Logger.getLogger(GovBrDataResource.class);
    
    private final GovBrDataService govBrDataService;
    private final TokenExchange tokenExchange;
    private KeycloakSession session;
    
    /**
     * Read once when the class loads, from the IDP_NAME environment variable with "idp-proderj" as
     * the fallback. Because it is static, every instance shares it, and both helpers receive it as
     * the alias of the federated identity provider.
     */
    public static String IDPNAME = System.getenv("IDP_NAME")!=null?System.getenv("IDP_NAME"):"idp-proderj";

    /**
     * New helpers are built for each session. GovBrDataService reads the realm from the session
     * context in its constructor, so the session must already carry a realm.
     */
    public GovBrDataResource(KeycloakSession session) {
        this.govBrDataService = new GovBrDataService(session, IDPNAME);
        this.tokenExchange  = new TokenExchange(session, IDPNAME);
        this.session = session;
    }

    @Override
    public Object getResource() {
        return this;
    }    
    
    @GET
    @Path("getTokenN1")
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    public Response getTokenN1(@Context HttpRequest httpRequest) throws Exception {
        String token = govBrDataService.getDataToken(httpRequest);
        new TokenChecker(session).verify(token);
        return Response.ok("teste").build();
    }

    @GET
    @Path("seal")
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    public Response getSeal(@Context HttpRequest httpRequest) {

        try {
            logger.info("Beginning of the SPI To Get data in GOV-BR");
            logger.info("idpname: "+IDPNAME);
            logger.info("Getting token http");
            String token = tokenExchange.resolvingToken(httpRequest);
            
            logger.info("Parsing token http");
            AccessTokenResume accessTokenResume = govBrDataService.parserTokenResume(token);
            // The issuer taken from the token becomes the base URL for getSeal, which only
            // rewrites "//sso." to "//api.". The seal request therefore goes to the host named in
            // the token.
            String issToken = accessTokenResume.getIss();
            // The preferred username is used as the CPF path segment of the GOV.BR query.
            String username = accessTokenResume.getPreferred_username();

            logger.info("Get Seal in GOVBR");
            String response = govBrDataService.getSeal(token, username, issToken);
            logger.info("Resultado da busca de CONFIABILIDADE obtido no GOV.BR com sucesso");

            List<Map<String, Object>> respFormated;

            logger.info("Formatting Response");
            logger.info(response);

            // converterResponseArray signals any parse failure with "converter". It is rethrown as
            // "requestGOV" so the client gets request_to_gov_br with 400 rather than a 500.
            try {
                respFormated = govBrDataService.converterResponseArray(response);
            } catch (Exception e) {
                throw new Exception("requestGOV");
            }
            return Response.ok(respFormated).build();
        } catch (Exception e) {
            // Codes missing from errorHandling's switch, and exceptions with a null message,
            // become 500 internal_error. The ErrorResponseException is thrown, not returned.
            throw govBrDataService.errorHandling(e.getMessage());
        }
        
    }

    @GET
    @Path("level")
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    public Response getLevel(@Context HttpRequest httpRequest, @FormParam("token") String tokenIDP) {
        try {
            logger.info("Beginning of the SPI To Get data in GOVBR");
            
            logger.info("Getting token http");
            String token = govBrDataService.getDataToken(httpRequest);
            
            logger.info("Parsing token http");
            AccessTokenResume accessTokenResume = govBrDataService.parserTokenResume(token);
            String issToken = accessTokenResume.getIss();
            String username = accessTokenResume.getPreferred_username();

            logger.info("Checking issuer");
            // An issuer containing ".acesso.gov.br" marks a GOV.BR token, which is sent unchanged.
            // Any other token must carry the required realm-management role, otherwise
            // "isNotAllowed" gives 403, and is then replaced through getToken.
            if (!issToken.contains(".acesso.gov.br")) {
                logger.info("Checking permission to perform the action");
                if (!govBrDataService.isAllowed(httpRequest)) {
                    throw new Exception("isNotAllowed");
                }
                
                logger.info("Getting Token GOVBR");
                token = govBrDataService.getToken(username, tokenIDP);
            }
            // Unlike in getSeal, the base URL here always comes from the "govbr" identity provider
            // configuration and overrides the issuer read above.
            issToken = govBrDataService.getURLGovBR();

            logger.info("Get Level in GOVBR");
            String response = govBrDataService.getLevel(token, username, issToken);
            logger.info("Resultado da busca de Nível obtido no GOV.BR com sucesso");

            List<Map<String, Object>> respFormated;

            logger.info("Formatting Response");
            logger.info(response);

            try {
                respFormated = govBrDataService.converterResponseArray(response);
            } catch (Exception e) {
                throw new Exception("requestGOV");
            }

            return Response.ok(respFormated).build();
        } catch (Exception e) {
            throw govBrDataService.errorHandling(e.getMessage());
        }
    }

    @GET
    @Path("company")
    @Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
    public Response getCompany(@Context HttpRequest httpRequest, @FormParam("token") String tokenIDP) {
        try {
            logger.info("Beginning of the SPI To Get data in GOVBR");

            logger.info("Getting token http");
            String token = govBrDataService.getDataToken(httpRequest);

            logger.info("Parsing token http");
            AccessTokenResume accessTokenResume = govBrDataService.parserTokenResume(token);
            String issToken = accessTokenResume.getIss();
            String username = accessTokenResume.getPreferred_username();

            logger.info("Checking issuer");
            if (!issToken.contains(".acesso.gov.br")) {
                logger.info("Checking permission to perform the action");
                if (!govBrDataService.isAllowed(httpRequest)) {
                    throw new Exception("isNotAllowed");
                }

                logger.info("Getting Token GOVBR");
                token = govBrDataService.getToken(username, tokenIDP);
            }
            issToken = govBrDataService.getURLGovBR();

            logger.info("Get Company in GOVBR");
            String response = govBrDataService.getCompany(token, username, issToken);
            logger.info("Company search result successfully obtained from GOV.BR");

            List<Map<String, Object>> respFormated;

            logger.info("Formatting Response");
            logger.info(response);

            try {
                respFormated = govBrDataService.converterResponseArray(response);
            } catch (Exception e) {
                throw new Exception("requestGOV");
            }

            return Response.ok(respFormated).build();
        } catch (Exception e) {
            throw govBrDataService.errorHandling(e.getMessage());
        }
    }
    
    @Override
    public void close() {
        logger.info("SPI OTP executed");
    }
}
