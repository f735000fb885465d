package com.redhat.consulting.spis.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.keycloak.models.GroupModel;
import org.keycloak.models.RoleModel;

/**
 * A user of the external database: its roles on one client and its groups.
 */
public class UsuarioDatabase {

	private List<PerfilDatabase> perfis = new ArrayList<>();
	private List<GrupoDatabase> grupos = new ArrayList<>();

	public List<PerfilDatabase> getPerfis() {
		return perfis;
	}

	public List<GrupoDatabase> getGrupos() {
		return grupos;
	}

	/**
	 * True when the roles given, read as roles of the client clientId, are the database roles.
	 */
	public boolean perfisSaoIguais(List<RoleModel> roles, String clientId) {
		return new HashSet<>(conveterRoleModelToPerfil(roles, clientId)).equals(new HashSet<>(perfis));
	}

	public List<PerfilDatabase> conveterRoleModelToPerfil(List<RoleModel> roles, String clientId) {
		return roles.stream().map(role -> conveterRoleModelToPerfil(role, clientId)).collect(Collectors.toList());
	}

	public PerfilDatabase conveterRoleModelToPerfil(RoleModel role, String clientId) {
		return new PerfilDatabase(role.getName(), clientId);
	}

	public List<GrupoDatabase> conveterGroupModelToGrupo(List<GroupModel> groups) {
		return groups.stream().map(group -> new GrupoDatabase(group.getName())).collect(Collectors.toList());
	}
}
