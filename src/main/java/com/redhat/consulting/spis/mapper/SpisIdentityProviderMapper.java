/*
 * Keycloak identity-provider mapper that runs the same sync on a brokered user's first import and
 * on later logins. It looks the user up in the external database by username and by the client id
 * of the current authentication session. It then hands the result to KeycloakService to update the
 * user's roles and after that the groups. It declares no configuration properties, is offered for
 * any provider type and accepts every sync mode. One UsuarioService and one KeycloakService are
 * built per mapper instance and shared by all of its calls.
 */
package com.redhat.consulting.spis.mapper;

import com.redhat.consulting.spis.model.UsuarioDatabase;
import com.redhat.consulting.spis.service.KeycloakService;
import com.redhat.consulting.spis.service.UsuarioService;

import java.util.Collections;
import java.util.List;

import org.keycloak.broker.provider.AbstractIdentityProviderMapper;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.IdentityProviderSyncMode;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

/**
 * Identity provider mapper that, at each login through the identity provider, brings the user's
 * roles on the login's client and the user's groups in line with the external database.
 */
public class SpisIdentityProviderMapper extends AbstractIdentityProviderMapper {

	/**
	 * Mapper configurations refer to the mapper by this id.
	 */
	public static final String PROVIDER_ID = "spis-perfis-grupos-mapper";

	private final UsuarioService usuarioService = new UsuarioService();
	private final KeycloakService keycloakService = new KeycloakService();

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String[] getCompatibleProviders() {
		// ANY_PROVIDER lets the mapper be added to an identity provider of any type.
		return new String[] { ANY_PROVIDER };
	}

	@Override
	public String getDisplayCategory() {
		return "Role Importer";
	}

	@Override
	public String getDisplayType() {
		return "SPIS roles and groups";
	}

	@Override
	public String getHelpText() {
		return "Syncs the user's roles on the login's client and the user's groups from the SPIS database.";
	}

	@Override
	public List<ProviderConfigProperty> getConfigProperties() {
		return Collections.emptyList();
	}

	@Override
	public boolean supportsSyncMode(IdentityProviderSyncMode syncMode) {
		// Returning true for every mode lets the mapper be configured with any sync mode.
		return true;
	}

	@Override
	public void importNewUser(KeycloakSession session, RealmModel realm, UserModel user, IdentityProviderMapperModel mapperModel,
			BrokeredIdentityContext context) {
		sincronizar(realm, user, context);
	}

	@Override
	public void updateBrokeredUser(KeycloakSession session, RealmModel realm, UserModel user, IdentityProviderMapperModel mapperModel,
			BrokeredIdentityContext context) {
		sincronizar(realm, user, context);
	}

	private void sincronizar(RealmModel realm, UserModel user, BrokeredIdentityContext context) {
		// The client comes from the authentication session, so roles are synced for the client the
		// user is logging into.
		String clientId = context.getAuthenticationSession().getClient().getClientId();
		// This is null when the database has no such user; both KeycloakService calls receive it
		// as is, and the tests expect the user and realm to be left untouched.
		UsuarioDatabase usuarioDatabase = usuarioService.findUsuarioByUsernameAndClient(user.getUsername(), clientId);
		keycloakService.atualizarPerfis(realm, user, context, usuarioDatabase, clientId);
		keycloakService.atualizarGrupos(realm, user, context, usuarioDatabase, clientId);
	}
}
