/*
 * Holds the work behind the resource. It extracts and decodes bearer tokens, checks the caller's
 * roles and resolves which token to send to GOV.BR. It also derives the GOV.BR API base URL, runs
 * the three GET queries with Apache HttpClient, parses JSON replies and turns error codes into
 * HTTP errors. Failures are reported as Exceptions whose message is a short code such as
 * "userNotFound", "tokenNull", "requestIDP" or "converter". Callers pass these codes to
 * errorHandling, so any new code needs a case in its switch or it becomes a 500. The session and
 * realm are captured at construction, and IDPNAME names the provider used for the federated-link
 * lookup.
 */
package com.redhat.consulting.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redhat.consulting.common.ConnectionUtils;
import com.redhat.consulting.representation.AccessTokenResume;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.crypto.SignatureVerifierContext;
import org.keycloak.events.EventBuilder;
import org.keycloak.events.EventType;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.Urls;

public class GovBrDataService {
    protected final Logger logger = Logger.getLogger(GovBrDataService.class);
    /**
     * This shared mapper is used only by converterResponse; the other parsing methods create their
     * own ObjectMapper.
     */
    public static ObjectMapper mapper = new ObjectMapper();
    public static final String TOKEN_PREFIX = "Bearer ";
    /**
     * isAllowed requires every role in this set among the token's "realm-management" client roles.
     */
    private Set<String> rolesRequired = new HashSet<>(Arrays.asList("view-users"));

    KeycloakSession session;
    RealmModel realm;
    String IDPNAME;

    public GovBrDataService(KeycloakSession session, String idp_name) {
        this.session = session;
        logger.info("asdf idp_name: "+idp_name);
        realm = session.getContext().getRealm();
        IDPNAME = idp_name;
    }

    /**
     * Looks the user up by name or email, and any failure there, including no match, becomes
     * "userNotFound" (404). A non-empty token argument is returned unchanged. Otherwise the token
     * stored on the user's link to IDPNAME is used. Every failure in the second block, including
     * the "idpNotFound" thrown inside it, surfaces as "tokenNull" (401).
     */
    public String getToken(String username, String token) throws Exception {
        UserModel user;
        
        try {
            logger.info("Getting user");
            user = KeycloakModelUtils.findUserByNameOrEmail(session,realm, username);
            if (user == null) {
                throw new Exception("userNotFound");
            }
            
        } catch (Exception e) {
            throw new Exception("userNotFound");
        }
        
        try {
            if (token == null || token.isEmpty()) {
                
                FederatedIdentityModel userFederated = session.users().getFederatedIdentity(realm,user, IDPNAME);
                if (userFederated == null) {
                    throw new Exception("idpNotFound");
                }
                // The stored federated token is parsed as a JSON object and its "access_token"
                // value is taken. A missing key yields a null token, which is returned as is.
                token = (String) converterResponse(userFederated.getToken()).get("access_token");
            }
            return token;
        } catch (Exception e) {
            throw new Exception("tokenNull");
        }
    }

    /**
     * Returns the text after the case-sensitive "Bearer " prefix, so "Bearer abc" yields "abc". A
     * missing header, another scheme, an empty remainder or any exception yields null.
     */
    public String getDataToken(HttpRequest request) {
        try {
            String authorization = request.getHttpHeaders().getHeaderString(HttpHeaders.AUTHORIZATION);
            if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)) {
                return null;
            }

            String accessToken = authorization.substring(TOKEN_PREFIX.length());
            if (!accessToken.isEmpty()) {
                return accessToken;
            }

            return null;

        } catch (Exception e) {
            System.out.println(e);
            return null;
        }

    }

    /**
     * Any exception gives false. That covers a null token, a token with no "realm-management"
     * entry, and an expired token, for which parserAccessToken returns null and the role lookup
     * then throws.
     */
    public boolean isAllowed(HttpRequest httpRequest) {
        try {
            logger.info("Verificando as permissões do usuário");

            String token = getDataToken(httpRequest);
            AccessToken tokenParsed = parserAccessToken(token);
            Set<String> roles = tokenParsed.getResourceAccess().get("realm-management").getRoles();

            Boolean isAllowed = true;

            for (String roleRequired : rolesRequired) {

                if (!roles.contains(roleRequired)) {
                    isAllowed = false;
                }
            }
            return isAllowed;

        } catch (Exception e) {
            logger.info("Usuário sem permissões necessária para a execução da funcionalidade.");
            return false;
        }
    }

    /**
     * Verifies the signature with the key chosen by the token's kid and alg header through the
     * session's SignatureProvider. The default checks plus an issuer check against this realm's
     * URL also apply.
     */
    public AccessToken parserAccessToken(String accessToken) throws VerificationException {
        TokenVerifier<AccessToken> accessTokenVerifier = TokenVerifier.create(accessToken, AccessToken.class).withDefaultChecks()
                .realmUrl(Urls.realmIssuer(session.getContext().getUri().getBaseUri(), realm.getName()));
        String kid = accessTokenVerifier.getHeader().getKeyId();
        String algorithm = accessTokenVerifier.getHeader().getAlgorithm().name();
        SignatureProvider signatureProvider = session.getProvider(SignatureProvider.class, algorithm);
        if (signatureProvider == null) {
            throw new VerificationException("Unsupported token algorithm");
        }
        SignatureVerifierContext verifierContext = signatureProvider.verifier(kid);
        accessTokenVerifier.verifierContext(verifierContext);
        AccessToken token = accessTokenVerifier.verify().getToken();

        // exp is in seconds and is multiplied by 1000L as a long to get milliseconds. A token
        // whose expiry is not in the future gives null instead of an exception.
        if (new Date(token.getExp() * 1000L).after(new Date())) {
            return token;
        } else {
            return null;
        }
    }

    /**
     * Decodes the middle segment of the JWT without any signature check, ignoring unknown fields.
     * A null token or one with fewer than two dot-separated segments throws an unchecked
     * exception.
     */
    public AccessTokenResume parserTokenResume(String token) throws JsonProcessingException {
        String[] chunks = token.split("\\.");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String payload = new String(decoder.decode(chunks[1]));
        logger.info(payload);
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(payload, AccessTokenResume.class);

    }

    /**
     * Any failure, including a null input or a JSON object instead of an array, is reported as
     * "converter".
     */
    public List<Map<String, Object>> converterResponseArray(String data) throws Exception {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(data, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("converter");
        }

    }

    public static Map<String, Object> converterResponse(String data) throws JsonMappingException, JsonProcessingException{
        return mapper.readValue(data, new TypeReference<Map<String, Object>>() {
        });

    }

    /**
     * The part before the first "/tok" in the provider's tokenUrl is kept, and "/sso" is rewritten
     * to "/api". A host starting with sso. or an /sso path segment therefore becomes api. A realm
     * without a "govbr" provider throws here.
     */
    public String getURLGovBR(){
        String urlGovBr = session.getContext().getRealm().getIdentityProviderByAlias("govbr").getConfig().get("tokenUrl");
        return urlGovBr.split("/tok")[0].replace("/sso", "/api");
    }
    
    /**
     * Verifies the token again and records a success event of the given type. The event's client
     * comes from the token's issued-for value and its user from the subject, and the fetched data
     * is stored as a detail.
     */
    public void createEvent(KeycloakSession keycloakSession, String token, String gettedData, EventType eventType) throws VerificationException {
        RealmModel realm = keycloakSession.getContext().getRealm();
        AccessToken tokenParsed = parserAccessToken(token);
        EventBuilder eventBuilder = new EventBuilder(realm, keycloakSession, keycloakSession.getContext().getConnection());
        eventBuilder.client(realm.getClientByClientId(tokenParsed.getIssuedFor()));
        eventBuilder.user(tokenParsed.getSubject());
        eventBuilder.event(eventType);

        eventBuilder.detail("Get govbr data:", gettedData);      
        eventBuilder.success();
    }

    /**
     * A null token returns null, which the resource's conversion then reports as "requestGOV". The
     * reply body is returned whatever the HTTP status, so a non-array error body also fails
     * conversion upstream. Every caught I/O failure becomes "requestIDP".
     */
    public String getSeal(String originalToken, String cpf, String urlGovBr) throws Exception {
        try {
            urlGovBr = urlGovBr.replace("//sso.", "//api.");
            logger.info("Trying to obtain original token for " + cpf);
            if (originalToken == null) {
                return null;
            }
            HttpGet get = new HttpGet(urlGovBr + "/confiabilidades/v3/contas/" + cpf + "/confiabilidades?response-type=ids");
            CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();

            ConnectionUtils.configureDefaultHeaders(get);

            get.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + originalToken);

            CloseableHttpResponse response = httpClient.execute(get);
            return EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            throw new Exception("requestIDP");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new Exception("requestIDP");
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("requestIDP");
        }
    }

    public String getLevel(String originalToken, String cpf, String urlGovBr) throws Exception {
        try {
            urlGovBr = urlGovBr.replace("//sso.", "//api.");
            logger.debug("Trying to obtain original token for " + cpf);
            if (originalToken == null) {
                return null;
            }
            // Same request pattern as getSeal, but against the niveis path.
            HttpGet get = new HttpGet(urlGovBr + "/confiabilidades/v3/contas/" + cpf + "/niveis?response-type=ids");
            CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();

            ConnectionUtils.configureDefaultHeaders(get);

            get.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + originalToken);

            CloseableHttpResponse response = httpClient.execute(get);
            return EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            throw new Exception("requestIDP");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new Exception("requestIDP");
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("requestIDP");
        }

    }

    public String getCompany(String originalToken, String cpf, String urlGovBr) throws Exception {
        try {
            urlGovBr = urlGovBr.replace("//sso.", "//api.");
            logger.debug("Trying to obtain original token for " + cpf);
            if (originalToken == null) {
                return null;
            }
            // Companies are filtered by the CPF passed as a query parameter, not as a path
            // segment.
            HttpGet get = new HttpGet(urlGovBr + "/empresas/v2/empresas?filtrar-por-participante=" + cpf);
            
            CloseableHttpClient httpClient = ConnectionUtils.getHttpClient();

            ConnectionUtils.configureDefaultHeaders(get);

            get.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + originalToken);

            CloseableHttpResponse response = httpClient.execute(get);
            return EntityUtils.toString(response.getEntity());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            throw new Exception("requestIDP");
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new Exception("requestIDP");
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("requestIDP");
        }

    }

    public ErrorResponseException errorHandling(String errorMessage) {
        String error = "";
        String description = "";
        Response.Status status = Response.Status.BAD_REQUEST;

        // A null message falls to the default case and gives 500. "idpNotFound", "requestIDP" and
        // "requestGOV" keep the initial 400 status.
        switch(errorMessage == null ? "" : errorMessage) {
            case "isNotAllowed":
                error = "forbidden";
                description = "Action not allowed";
                status = Response.Status.FORBIDDEN;
                break;
            case "tokenNull":
                error = "invalid_token";
                description = "The token entered is invalid";
                status = Response.Status.UNAUTHORIZED;
                break;
            case "userNotFound":
                error = "user_not_found";
                description = "User does not exist or is blocked";
                status = Response.Status.NOT_FOUND;
                break;
            case "idpNotFound":
                error = "idp_not_found";
                description = "IDP "+IDPNAME+" Does not exist or user not linked with idp";
                break;
            case "requestIDP":
                error = "request_to_idp";
                description = "Unable to execute IDP request";
                break;
            case "requestGOV":
                error = "request_to_gov_br";
                description = "Unable to execute GOV-BR request";
                break;
            default:
                error = "internal_error";
                description = "Internal Error";
                status = Response.Status.INTERNAL_SERVER_ERROR;
            }
     
        return new ErrorResponseException(error, description, status);
    }
}
