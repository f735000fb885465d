/*
 * Brings a Keycloak user's client role mappings and group memberships, and the role mappings of
 * those groups, in line with the roles and groups held in a UsuarioDatabase record. Both public
 * methods read the current mappings once and then work in a fixed order. First they remove
 * mappings the database record lacks, or every mapping when its list is empty. Then they grant
 * entries it lists that are not yet mapped, creating a missing role or group in the realm first.
 * The shared find-or-create helpers return an empty Optional on any failure, and the grant is then
 * skipped.
 */
package com.redhat.consulting.spis.service;

import com.redhat.consulting.spis.model.GrupoDatabase;
import com.redhat.consulting.spis.model.PerfilDatabase;
import com.redhat.consulting.spis.model.UsuarioDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jboss.logging.Logger;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.ClientModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.ModelDuplicateException;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;

public class KeycloakService {
	    
    private static final Logger logger = Logger.getLogger(KeycloakService.class);
	
	/**
	 * Does nothing when usuarioDatabase is null. Only the user's role mappings on the client whose
	 * clientId is clientIdContexto are read. When perfisSaoIguais accepts them against that
	 * client, nothing is removed or granted.
	 */
	public void atualizarPerfis(RealmModel realm, UserModel user, BrokeredIdentityContext context, UsuarioDatabase usuarioDatabase, 
			String clientIdContexto) {
		
		logger.info("Metodo: atualizarPerfis Atualizando os perfis no RHSSO ");
		
		if(Objects.nonNull(usuarioDatabase)) {
			
			ClientModel clientContexto = buscarClientByNomeSistema(realm, clientIdContexto);
			
			List<RoleModel> perfisAssociadoAoUsuarioClientIdContextoSSO = user.getClientRoleMappingsStream(clientContexto).collect(Collectors.toList());
			
			if(usuarioDatabase.perfisSaoIguais(perfisAssociadoAoUsuarioClientIdContextoSSO, clientContexto.getClientId())) {
				logger.info("Sem necessidade de atualizacao de perfis pois nao foi realizado nenhuma nova associacao de perfis");
				
			}else {
				// Acts only when the database list is empty, while the next step acts only when it
				// is non-empty, so at most one of the two removes mappings.
				verificarSeHouveRemocaoTodosPerfisBancoExterno(user, usuarioDatabase, perfisAssociadoAoUsuarioClientIdContextoSSO);

				verificarSeHouveAlteracaoPerfisBancoExterno(user, usuarioDatabase, perfisAssociadoAoUsuarioClientIdContextoSSO, clientContexto.getClientId());

				// Compares against the list read before the removals above, not a fresh read of
				// the user's mappings.
				List<PerfilDatabase> perfisNovosParaAssociar = verificarSeHaNovosPerfisParaAssociar(usuarioDatabase, perfisAssociadoAoUsuarioClientIdContextoSSO, clientContexto.getClientId());
				
				associarPerfisNovos(realm, user, perfisNovosParaAssociar);

			}
			
		}
		
	}

	/**
	 * Each role is looked up or created and then granted. A role that could not be written gives
	 * an empty Optional, is not granted, and the loop goes on to the next one.
	 */
	private void associarPerfisNovos(RealmModel realm, UserModel user, List<PerfilDatabase> perfisNovosParaAssociar) {
		for (PerfilDatabase perfil : perfisNovosParaAssociar) {
			Optional<RoleModel> roleModel = gravarPerfil(realm, perfil);
			associarPerfilAoUsuario(user, perfil, roleModel);
		}
	}

	/**
	 * Keeps the database roles with no equal entry among the converted current mappings. For
	 * example, database {A, B} against current {A} gives [B].
	 */
	private List<PerfilDatabase> verificarSeHaNovosPerfisParaAssociar(UsuarioDatabase usuarioDatabase,
			List<RoleModel> perfisAssociadoAoUsuarioSSO, String client) {
		List<PerfilDatabase> perfisConvertidos = usuarioDatabase.conveterRoleModelToPerfil(perfisAssociadoAoUsuarioSSO, client);
		return usuarioDatabase.getPerfis()
				.stream()
				.filter(perfil-> !perfisConvertidos.contains(perfil))
				.collect(Collectors.toList());
	}

	private void verificarSeHouveRemocaoTodosPerfisBancoExterno(UserModel user, UsuarioDatabase usuarioDatabase,
			List<RoleModel> perfisAssociadoAoUsuarioSSO) {

		// Example: an empty database list and two mapped client roles deletes both mappings. If
		// both lists are empty, nothing happens.
		if(usuarioDatabase.getPerfis().size() == 0 && perfisAssociadoAoUsuarioSSO.size() > 0) {
			desassociarPerfilUsuario(user, perfisAssociadoAoUsuarioSSO);
		}
		
	}

	private void verificarSeHouveAlteracaoPerfisBancoExterno(UserModel user, UsuarioDatabase usuarioDatabase,
			List<RoleModel> perfisAssociadoAoUsuarioSSO, String client) {

		if(usuarioDatabase.getPerfis().size() > 0 && perfisAssociadoAoUsuarioSSO.size() > 0) {
			// A mapped role stays only if the database list contains a PerfilDatabase built from
			// its name and the context client's clientId. Any other mapping is deleted.
			List<RoleModel> perfisParaDesassociar = perfisAssociadoAoUsuarioSSO
				.stream()
				.filter(role-> ! usuarioDatabase.getPerfis().contains(new PerfilDatabase(role.getName(), client)))
				.collect(Collectors.toList());
			
			desassociarPerfilUsuario(user, perfisParaDesassociar);
		}
		
	}

	private void desassociarPerfilUsuario(UserModel user, List<RoleModel> perfisAssociadoAoUsuario) {
		for (RoleModel roleModel : perfisAssociadoAoUsuario) {
			user.deleteRoleMapping(roleModel);
		}
		
	}

	/**
	 * isClientRole picks the client named by getSistema or the realm itself. A
	 * ModelDuplicateException or any other Exception is logged and turned into an empty Optional,
	 * so one failing role does not stop the callers' loops.
	 */
	private Optional<RoleModel> gravarPerfil(RealmModel realm, PerfilDatabase perfil) {
		try {
			if(perfil.isClientRole()) {
				return Optional.ofNullable(gravarPerfilNoClient(realm, perfil));
			}else {
				return Optional.ofNullable(gravarPerfilGlobalRealm(realm, perfil));
			}
		} catch (ModelDuplicateException e) {
			logger.error("ROLE: " +  perfil.getNomePerfil() + " j\u00e1 existe no Client ou Global Role ");
		}catch(Exception e){
			logger.error("Problemas ao gravar perfil no RHSSO: " + e );
		}
		return Optional.empty();
	}

	/**
	 * Returns the existing realm role with that name, or adds it to the realm when the lookup
	 * gives null.
	 */
	private RoleModel gravarPerfilGlobalRealm(RealmModel realm, PerfilDatabase perfil) {
		if(perfilExisteNoRealm(realm, perfil)) {
			return realm.getRole(perfil.getNomePerfil());
		}else {
			return criarRoleNoRealm(realm, perfil);			
		}
		
	}

	/**
	 * The same find-or-create as for realm roles, but inside the client whose clientId is
	 * getSistema.
	 */
	private RoleModel gravarPerfilNoClient(RealmModel realm, PerfilDatabase perfil) {
		
		if(perfilExisteNoClient(realm, perfil)) {
			return realm.getClientByClientId(perfil.getSistema()).getRole(perfil.getNomePerfil());
		}else {
			return criarRoleNoClient(realm, perfil);	
		}
	}

	private void associarPerfilAoUsuario(UserModel user, PerfilDatabase perfil, Optional<RoleModel> roleModel) {
		if(roleModel.isPresent()) {
			user.grantRole(roleModel.get());
			// The client part of the message is added only when getSistema is non-null.
			logger.info("ROLE: " + perfil.getNomePerfil() + " Adicionada " + (Objects.nonNull(perfil.getSistema()) ? "no CLIENT: " + perfil.getSistema(): ""));
		}
	}

	private boolean perfilExisteNoRealm(RealmModel realm, PerfilDatabase perfil) {
		return realm.getRole(perfil.getNomePerfil()) !=null;
	}
	
	private boolean perfilExisteNoClient(RealmModel realm, PerfilDatabase perfil) {
		return realm.getClientByClientId(perfil.getSistema()).getRole(perfil.getNomePerfil()) !=null;
	}

	private RoleModel criarRoleNoClient(RealmModel realm, PerfilDatabase perfil) {
		return realm.getClientByClientId(perfil.getSistema()).addRole(perfil.getNomePerfil());
	}

	private RoleModel criarRoleNoRealm(RealmModel realm, PerfilDatabase perfil) {
		return realm.addRole(perfil.getNomePerfil());
	}

	/**
	 * Group membership is synced first. Group role mappings are synced last, so groups created
	 * while joining can already be found by name. The same remove-all, remove-partial, add-new
	 * order as atualizarPerfis is used, without an equality short-cut.
	 */
	public void atualizarGrupos(RealmModel realm, UserModel user, BrokeredIdentityContext context, UsuarioDatabase usuarioDatabase, 
			String clientIdContexto) {

		logger.info("Metodo: atualizarGrupos Atualizando os grupos no RHSSO ");
		
		if(Objects.nonNull(usuarioDatabase)) {
			List<GroupModel> gruposAssociadoAoUsuarioSSO = user.getGroupsStream().collect(Collectors.toList());
			
			verificarSeHouveDesassociacaoTodosGruposBancoExterno(user, usuarioDatabase, gruposAssociadoAoUsuarioSSO);
			
			verificarSeHouveAlteracaoGruposBancoExterno(user, usuarioDatabase, gruposAssociadoAoUsuarioSSO);
			
			List<GrupoDatabase> gruposNovosParaAssociar = verificarSeHaNovosGruposParaAssociar(usuarioDatabase, gruposAssociadoAoUsuarioSSO);
			
			associarGruposNovos(realm, user, gruposNovosParaAssociar);
			
			verificarAlteracoesNosPerfisDosGrupos(realm, usuarioDatabase);

		}
	}

	/**
	 * Covers only the groups listed in the database record. Each is looked up in the realm by name
	 * and its own role mappings, realm and client, are synced in three steps.
	 */
	private void verificarAlteracoesNosPerfisDosGrupos(RealmModel realm, UsuarioDatabase usuarioDatabase) {
		for (GrupoDatabase grupoDatabase : usuarioDatabase.getGrupos()) {
			GroupModel groupRHSSSO = buscarGrupoRHSSO(realm, grupoDatabase.getNomeGrupo());
			verificarSeHouveDesassociacaoTodosPerfisNoGrupoBancoExterno(realm, grupoDatabase, groupRHSSSO);
			
			verificarSeHouveAlteracaoPerfisNosGrupoBancoExterno(realm, grupoDatabase, groupRHSSSO);
			
			verificarSeHaNovosPerfisParaAssociarGrupo(usuarioDatabase, grupoDatabase, groupRHSSSO, realm);
		}
	}

	private void verificarSeHaNovosPerfisParaAssociarGrupo(UsuarioDatabase usuarioDatabase, GrupoDatabase grupoDatabase,
			GroupModel groupRHSSSO, RealmModel realm) {
		List<PerfilDatabase> perfisConvertidos = new ArrayList<>();
		// Each group client role is converted with the clientId of its container, resolved
		// through realm.getClientById; a realm role has no clientId.
		for (RoleModel rolemodel : groupRHSSSO.getRoleMappingsStream().collect(Collectors.toList())) {
			// Converts every mapped role, not only those of one client, so a group can hold client
			// roles of several clients.
			perfisConvertidos.add(usuarioDatabase.conveterRoleModelToPerfil(rolemodel, rolemodel.isClientRole() ? buscarClientByIdClientRHSSO(realm, rolemodel.getContainer().getId()).getClientId() : null));
		}
		// Database roles with no equal converted mapping are granted to the group, after being
		// found or created like user roles.
		List<PerfilDatabase> perfisParaAssociarGrupo = grupoDatabase.getPerfis()
				.stream()
				.filter(perfil-> !perfisConvertidos.contains(perfil))
				.collect(Collectors.toList());
		
		associarPerfisNoGrupo(perfisParaAssociarGrupo, groupRHSSSO, realm);
	}
	
	private void associarPerfisNoGrupo(List<PerfilDatabase> perfisParaAssociarGrupo, GroupModel groupRHSSSO,
			RealmModel realm) {
		
		for (PerfilDatabase perfilDatabase : perfisParaAssociarGrupo) {
			Optional<RoleModel> perfilAssociar = gravarPerfil(realm, perfilDatabase);
			
			if(perfilAssociar.isPresent()) {
				groupRHSSSO.grantRole(perfilAssociar.get());
			}
		}
		
	}

	private void verificarSeHouveDesassociacaoTodosPerfisNoGrupoBancoExterno(RealmModel realm,
			GrupoDatabase grupoDatabase, GroupModel groupRHSSSO) {
		
		// The stream is collected only to count the mappings.
		if(grupoDatabase.getPerfis().size() == 0 && groupRHSSSO.getRoleMappingsStream().collect(Collectors.toList()).size() > 0) {
			desassociarPerfilGrupo(realm, groupRHSSSO);
		}
		
	}

	private void desassociarPerfilGrupo(RealmModel realm, GroupModel groupRHSSSO) {
		// Collecting first means the deletes run over a fixed list rather than over the stream
		// being read.
		groupRHSSSO.getRoleMappingsStream().collect(Collectors.toList()).forEach(role-> groupRHSSSO.deleteRoleMapping(role));
	}
	
	private void verificarSeHouveAlteracaoPerfisNosGrupoBancoExterno(RealmModel realm, GrupoDatabase grupoDatabase,
			GroupModel groupRHSSSO) {
		
		if(grupoDatabase.getPerfis().size() > 0 && groupRHSSSO.getRoleMappingsStream().collect(Collectors.toList()).size() > 0) {
			// A mapping is removed when the database group has no role with the same name and
			// container clientId (none for a realm role).
			List<RoleModel> perfisParaDesassociar = groupRHSSSO.getRoleMappingsStream()
			.filter(role->!grupoDatabase.getPerfis().contains(new PerfilDatabase(role.getName(), role.isClientRole() ? buscarClientByIdClientRHSSO(realm, role.getContainer().getId()).getClientId() : null)))
			.collect(Collectors.toList());
			
			desassociarPerfisDoGrupo(groupRHSSSO, perfisParaDesassociar);
		}
		
	}

	private void verificarSeHouveDesassociacaoTodosGruposBancoExterno(UserModel user, UsuarioDatabase usuarioDatabase,
			List<GroupModel> gruposAssociadoAoUsuarioSSO) {

		// Example: no database groups and three current groups makes the user leave all three.
		if(usuarioDatabase.getGrupos().size() == 0 && gruposAssociadoAoUsuarioSSO.size() > 0) {
			desassociarGrupoUsuario(user, gruposAssociadoAoUsuarioSSO);
		}
		
	}
	
	private void desassociarGrupoUsuario(UserModel user, List<GroupModel> gruposAssociadoAoUsuarioSSO) {
		for (GroupModel groupModel : gruposAssociadoAoUsuarioSSO) {
			user.leaveGroup(groupModel);
		}
		
	}

	private void verificarSeHouveAlteracaoGruposBancoExterno(UserModel user, UsuarioDatabase usuarioDatabase,
			List<GroupModel> gruposAssociadoAoUsuarioSSO) {
		
		// Groups are matched by name alone, through a GrupoDatabase built from the group name. Any
		// current group not in the database list is left.
		if(usuarioDatabase.getGrupos().size() > 0 && gruposAssociadoAoUsuarioSSO.size() > 0) {
			List<GroupModel> gruposParaDesassociar = gruposAssociadoAoUsuarioSSO
			.stream()
			.filter(group->!usuarioDatabase.getGrupos().contains(new GrupoDatabase(group.getName())))
			.collect(Collectors.toList());
			
			desassociarGrupoUsuario(user, gruposParaDesassociar);
		}
		
	}
	
	private List<GrupoDatabase> verificarSeHaNovosGruposParaAssociar(UsuarioDatabase usuarioDatabase,
			List<GroupModel> gruposAssociadoAoUsuarioSSO) {
		// The new groups are the database groups with no equal entry among the converted current
		// groups.
		List<GrupoDatabase> gruposConvertidos = usuarioDatabase.conveterGroupModelToGrupo(gruposAssociadoAoUsuarioSSO);
		return usuarioDatabase.getGrupos()
				.stream()
				.filter(grupo-> !gruposConvertidos.contains(grupo))
				.collect(Collectors.toList());
	}

	private void associarGruposNovos(RealmModel realm, UserModel user, List<GrupoDatabase> gruposNovosParaAssociar) {
	
		for (GrupoDatabase grupo : gruposNovosParaAssociar) {
			Optional<GroupModel> groupModel = gravarGrupo(realm, grupo);
			associarGrupoAoUsuario(user, groupModel);
		}
		
	}
	
	/**
	 * A group found by name is reused, otherwise it is created. Either exception type is logged
	 * and gives an empty Optional, so the caller skips the join.
	 */
	private Optional<GroupModel> gravarGrupo(RealmModel realm, GrupoDatabase grupo) {
		
		try {
			if(grupoExisteRHSSO(realm, grupo)) {
				return Optional.ofNullable(buscarGrupoRHSSO(realm, grupo.getNomeGrupo()));
			}else {
				return Optional.ofNullable(criarGroup(realm, grupo));			
			}
		} catch (ModelDuplicateException e) {
			logger.error("Group: " +  grupo.getNomeGrupo() + " j\u00e1 existe ");
		}catch(Exception e){
			logger.error("Problemas ao gravar grupo no RHSSO: " + e );
		}
		return Optional.empty();
	}

	private boolean grupoExisteRHSSO(RealmModel realm, GrupoDatabase grupo) {
		return buscarGrupoRHSSO(realm, grupo.getNomeGrupo()) !=null;
	}

	private GroupModel buscarGrupoRHSSO(RealmModel realm, String nomeGrupo) {
		// Scans the realm's groups and takes the first with exactly that name, or null when none
		// matches.
		Optional<GroupModel> grupoRHSSO = realm.getGroupsStream().filter(grupo -> grupo.getName().equals(nomeGrupo)).findFirst();
		return grupoRHSSO.isPresent() ? grupoRHSSO.get() : null;
	}

	private GroupModel criarGroup(RealmModel realm, GrupoDatabase grupo) {
		return realm.createGroup(grupo.getNomeGrupo());
	}

	private void associarGrupoAoUsuario(UserModel user, Optional<GroupModel> groupModel) {
		if(groupModel.isPresent()) {
			user.joinGroup(groupModel.get());
			logger.info("GROUP: " + groupModel.get().getName()  + " Adicionado ");
		}
	}
	
	/**
	 * Looks the client up by its public clientId.
	 */
	private ClientModel buscarClientByNomeSistema(RealmModel realm, String clientId) {
		return realm.getClientByClientId(clientId);
	}

	/**
	 * Takes the client's internal id, as returned by a client role's container getId, not its
	 * public clientId.
	 */
	private ClientModel buscarClientByIdClientRHSSO(RealmModel realm, String idClientRHSSO) {
		return realm.getClientById(idClientRHSSO);
	}

	private void desassociarPerfisDoGrupo(GroupModel groupRHSSSO, List<RoleModel> perfisParaDesassociar) {
		// Deletes only the given mappings. Other group mappings stay.
		perfisParaDesassociar.stream().forEach(role-> groupRHSSSO.deleteRoleMapping(role));		
	}

	public static void main(String[] args) {
	}
	

}
