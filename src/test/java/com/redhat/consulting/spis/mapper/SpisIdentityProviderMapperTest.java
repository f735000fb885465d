/*
 * Integration test of SpisIdentityProviderMapper against a real database at SPIS_DB_URL, which is
 * emptied before each test. Keycloak's realm, user, clients, roles and groups are mocked. Helpers
 * insert users, groups and roles as rows, and stream-returning mocks use thenAnswer so each read
 * gets a fresh stream. Each test calls importNewUser or updateBrokeredUser with a null session and
 * mapper model. It then verifies which roles and groups were granted, removed, joined or left.
 */
package com.redhat.consulting.spis.mapper;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.redhat.consulting.spis.util.PropertyUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleContainerModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.sessions.AuthenticationSessionModel;

/**
 * The mapper as Keycloak calls it at a login through an identity provider, with rows in the SPIS
 * test database (SPIS_DB_URL) and Keycloak's models mocked.
 */
class SpisIdentityProviderMapperTest {

	private static final String CPF = "12345678909";

	private final SpisIdentityProviderMapper mapper = new SpisIdentityProviderMapper();
	private final RealmModel realm = mock(RealmModel.class);
	private final UserModel user = mock(UserModel.class);
	/**
	 * client() stubs realm, so realm must be declared before this field. The clientId spi-app is
	 * the client that roles are synced for.
	 */
	private final ClientModel spiApp = client("spi-app");
	private final BrokeredIdentityContext context = new BrokeredIdentityContext("idp-user");

	@BeforeEach
	void prepararBaseERealm() throws SQLException {
		// CASCADE also empties the tables that reference these three, such as the link tables.
		executar("TRUNCATE usuario, perfil, grupo CASCADE");
		when(user.getUsername()).thenReturn(CPF);
		AuthenticationSessionModel authenticationSession = mock(AuthenticationSessionModel.class);
		when(authenticationSession.getClient()).thenReturn(spiApp);
		context.setAuthenticationSession(authenticationSession);
	}

	@Test
	void perfisSeguemABase() throws SQLException {
		perfilDoUsuario("consulta", "spi-app");
		perfilDoUsuario("cadastro", "spi-app");
		RoleModel consulta = role("consulta", spiApp);
		RoleModel antigo = role("antigo", spiApp);
		RoleModel cadastro = role("cadastro", spiApp);
		// In Keycloak the user holds consulta and antigo; the database holds consulta and
		// cadastro.
		when(user.getClientRoleMappingsStream(spiApp)).thenAnswer(invocation -> Stream.of(consulta, antigo));
		// getRole is not stubbed and returns null, so cadastro can only be granted as the role
		// that addRole returns.
		when(spiApp.addRole("cadastro")).thenReturn(cadastro);

		mapper.updateBrokeredUser(null, realm, user, null, context);

		// Expected result: antigo is removed, cadastro is granted and consulta is left alone.
		verify(user).deleteRoleMapping(antigo);
		verify(user, never()).deleteRoleMapping(consulta);
		verify(user).grantRole(cadastro);
		verify(user, never()).grantRole(consulta);
	}

	@Test
	void gruposEPerfisDosGruposSeguemABase() throws SQLException {
		ClientModel realmManagement = client("realm-management");
		RoleModel viewUsers = role("view-users", realmManagement);
		RoleModel relatorio = role("relatorio", spiApp);
		RoleModel edicao = role("edicao", spiApp);
		when(realmManagement.getRole("view-users")).thenReturn(viewUsers);
		when(spiApp.addRole("relatorio")).thenReturn(relatorio);
		GroupModel antigo = group("antigo");
		// In Keycloak gestores holds edicao; in the database it holds view-users of
		// realm-management.
		GroupModel gestores = group("gestores", edicao);
		GroupModel auditores = group("auditores");
		// The list is mutable so that the auditores group added by createGroup shows up in later
		// getGroupsStream reads.
		List<GroupModel> gruposDoRealm = new ArrayList<>(List.of(antigo, gestores));
		when(realm.getGroupsStream()).thenAnswer(invocation -> gruposDoRealm.stream());
		when(realm.createGroup("auditores")).thenAnswer(invocation -> {
			gruposDoRealm.add(auditores);
			return auditores;
		});
		// The user is in antigo and gestores; the database has gestores and auditores.
		when(user.getGroupsStream()).thenAnswer(invocation -> Stream.of(antigo, gestores));
		grupoDoUsuario("gestores");
		grupoDoUsuario("auditores");
		perfilDoGrupo("gestores", "view-users", "realm-management");
		perfilDoGrupo("auditores", "relatorio", "spi-app");

		mapper.importNewUser(null, realm, user, null, context);

		// Expected result: the user leaves antigo and joins auditores. The role of gestores is
		// swapped from edicao to view-users, and auditores gets relatorio.
		verify(user).leaveGroup(antigo);
		verify(user, never()).leaveGroup(gestores);
		verify(user).joinGroup(auditores);
		verify(user, never()).joinGroup(gestores);
		verify(gestores).deleteRoleMapping(edicao);
		verify(gestores).grantRole(viewUsers);
		verify(auditores).grantRole(relatorio);
	}

	@Test
	void perfilDeRealmJaConcedidoAoGrupoFica() throws SQLException {
		// leitor is a realm role, because its container is the realm and not a ClientModel.
		RoleModel leitor = role("leitor", realm);
		GroupModel gestores = group("gestores", leitor);
		when(realm.getGroupsStream()).thenAnswer(invocation -> Stream.of(gestores));
		when(user.getGroupsStream()).thenAnswer(invocation -> Stream.of(gestores));
		grupoDoUsuario("gestores");
		// A null sistema makes this a realm role in the database, matching leitor.
		perfilDoGrupo("gestores", "leitor", null);

		mapper.updateBrokeredUser(null, realm, user, null, context);

		// A realm role already on the group is neither removed nor granted again.
		verify(gestores, never()).deleteRoleMapping(any());
		verify(gestores, never()).grantRole(any());
	}

	@Test
	void usuarioAusenteDaBaseFicaComoEsta() {
		mapper.updateBrokeredUser(null, realm, user, null, context);

		verify(user).getUsername();
		// With no row for CPF, the mapper reads only the username and touches nothing else on the
		// user or the realm.
		verifyNoMoreInteractions(user, realm);
	}

	@Test
	void perfisIguaisNaoRemovemNemConcedem() throws SQLException {
		perfilDoUsuario("consulta", "spi-app");
		RoleModel consulta = role("consulta", spiApp);
		when(user.getClientRoleMappingsStream(spiApp)).thenAnswer(invocation -> Stream.of(consulta));

		mapper.updateBrokeredUser(null, realm, user, null, context);

		// When the database roles equal the user's roles, nothing is removed and nothing is
		// granted.
		verify(user, never()).deleteRoleMapping(any());
		verify(user, never()).grantRole(any());
	}

	private ClientModel client(String clientId) {
		ClientModel client = mock(ClientModel.class);
		when(client.getClientId()).thenReturn(clientId);
		when(client.getId()).thenReturn("id-" + clientId);
		when(realm.getClientByClientId(clientId)).thenReturn(client);
		when(realm.getClientById("id-" + clientId)).thenReturn(client);
		return client;
	}

	private static RoleModel role(String name, RoleContainerModel container) {
		RoleModel role = mock(RoleModel.class);
		when(role.getName()).thenReturn(name);
		when(role.getContainer()).thenReturn(container);
		// isClientRole is true only for a ClientModel container, just as PerfilDatabase treats a
		// null sistema as a realm role.
		when(role.isClientRole()).thenReturn(container instanceof ClientModel);
		return role;
	}

	private static GroupModel group(String name, RoleModel... roleMappings) {
		GroupModel group = mock(GroupModel.class);
		when(group.getName()).thenReturn(name);
		// thenAnswer gives a new stream on each read.
		when(group.getRoleMappingsStream()).thenAnswer(invocation -> Stream.of(roleMappings));
		return group;
	}

	private static void perfilDoUsuario(String perfil, String sistema) throws SQLException {
		// ON CONFLICT DO NOTHING skips rows that break a unique constraint, so repeated helper
		// calls can reuse the same user or role.
		executar("INSERT INTO usuario (username) VALUES (?) ON CONFLICT DO NOTHING", CPF);
		executar("INSERT INTO perfil (nome, sistema) VALUES (?, ?) ON CONFLICT DO NOTHING", perfil, sistema);
		// Rows are linked by name. With p.sistema = ?, a null sistema matches no role, so this
		// helper only suits client roles.
		executar("INSERT INTO usuario_perfil SELECT u.id, p.id FROM usuario u, perfil p"
				+ " WHERE u.username = ? AND p.nome = ? AND p.sistema = ?", CPF, perfil, sistema);
	}

	private static void grupoDoUsuario(String grupo) throws SQLException {
		executar("INSERT INTO usuario (username) VALUES (?) ON CONFLICT DO NOTHING", CPF);
		executar("INSERT INTO grupo (nome) VALUES (?) ON CONFLICT DO NOTHING", grupo);
		executar("INSERT INTO usuario_grupo SELECT u.id, g.id FROM usuario u, grupo g WHERE u.username = ? AND g.nome = ?", CPF, grupo);
	}

	private static void perfilDoGrupo(String grupo, String perfil, String sistema) throws SQLException {
		executar("INSERT INTO perfil (nome, sistema) VALUES (?, ?) ON CONFLICT DO NOTHING", perfil, sistema);
		// IS NOT DISTINCT FROM also matches a null sistema, so realm roles can be linked to
		// groups.
		executar("INSERT INTO grupo_perfil SELECT g.id, p.id FROM grupo g, perfil p"
				+ " WHERE g.nome = ? AND p.nome = ? AND p.sistema IS NOT DISTINCT FROM ?", grupo, perfil, sistema);
	}

	private static void executar(String sql, Object... valores) throws SQLException {
		// SPIS_DB_URL is read here without a fallback value.
		try (Connection connection = DriverManager.getConnection(PropertyUtils.getEnvProperty("SPIS_DB_URL"),
				PropertyUtils.getEnvProperty("SPIS_DB_USER", "spis"), PropertyUtils.getEnvProperty("SPIS_DB_PASSWORD", "spis"));
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				// JDBC parameter indexes start at 1.
				statement.setObject(i + 1, valores[i]);
			}
			statement.execute();
		}
	}
}
