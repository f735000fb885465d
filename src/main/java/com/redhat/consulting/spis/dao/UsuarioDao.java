/*
 * Loads one user from a JDBC database, opening a new connection per lookup.
 * findUsuarioByUsernameAndClient runs three queries in order on that one connection. It reads the
 * user id first, then the user's direct roles filtered by client, then the group rows, which it
 * folds into groups that each carry their role list. Any SQLException is rethrown as
 * IllegalStateException naming the username.
 */
package com.redhat.consulting.spis.dao;

import com.redhat.consulting.spis.model.GrupoDatabase;
import com.redhat.consulting.spis.model.PerfilDatabase;
import com.redhat.consulting.spis.model.UsuarioDatabase;
import com.redhat.consulting.spis.util.PropertyUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads users, groups and roles from the external database (schema: spis-schema.sql). The
 * connection comes from SPIS_DB_URL, SPIS_DB_USER and SPIS_DB_PASSWORD.
 */
public class UsuarioDao {

	private static final String SQL_USUARIO = "SELECT id FROM usuario WHERE username = ?";

	private static final String SQL_PERFIS = "SELECT p.nome, p.sistema FROM perfil p"
			+ " JOIN usuario_perfil up ON up.perfil_id = p.id WHERE up.usuario_id = ? AND p.sistema = ?";

	/**
	 * The LEFT JOINs keep a group that has no roles as one row with null role columns. Ordering by
	 * group name keeps each group's rows together.
	 */
	private static final String SQL_GRUPOS = "SELECT g.nome, p.nome, p.sistema FROM usuario_grupo ug"
			+ " JOIN grupo g ON g.id = ug.grupo_id"
			+ " LEFT JOIN grupo_perfil gp ON gp.grupo_id = g.id"
			+ " LEFT JOIN perfil p ON p.id = gp.perfil_id"
			+ " WHERE ug.usuario_id = ? ORDER BY g.nome, p.nome";

	/**
	 * The user's roles on the client filtroClientId, its groups and each group's roles; null when
	 * the database has no such user.
	 */
	public UsuarioDatabase findUsuarioByUsernameAndClient(String filtroUsername, String filtroClientId) {
		try (Connection connection = getConnection()) {
			Long idUsuario = buscarIdUsuario(connection, filtroUsername);
			// An unknown username gives null rather than an empty user, so callers can tell a user
			// who is not in the database from one with no roles.
			if (idUsuario == null) {
				return null;
			}
			UsuarioDatabase usuario = new UsuarioDatabase();
			try (PreparedStatement statement = connection.prepareStatement(SQL_PERFIS)) {
				statement.setLong(1, idUsuario);
				// Only roles whose sistema equals the client id match. A role with a null sistema
				// (a realm role) never satisfies p.sistema = ?, so it is not read here.
				statement.setString(2, filtroClientId);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						usuario.getPerfis().add(new PerfilDatabase(rs.getString(1), rs.getString(2)));
					}
				}
			}
			// LinkedHashMap merges the several rows of one group and keeps the groups in the
			// query's name order.
			Map<String, GrupoDatabase> grupos = new LinkedHashMap<>();
			try (PreparedStatement statement = connection.prepareStatement(SQL_GRUPOS)) {
				statement.setLong(1, idUsuario);
				try (ResultSet rs = statement.executeQuery()) {
					while (rs.next()) {
						// Example: rows (auditores, relatorio, spi-app), (gestores, edicao,
						// spi-app) and (gestores, view-users, realm-management) give two groups,
						// with gestores holding two roles.
						GrupoDatabase grupo = grupos.computeIfAbsent(rs.getString(1), GrupoDatabase::new);
						// A null role name marks a group that has no roles; the group is still
						// kept, with an empty list.
						if (rs.getString(2) != null) {
							grupo.getPerfis().add(new PerfilDatabase(rs.getString(2), rs.getString(3)));
						}
					}
				}
			}
			usuario.getGrupos().addAll(grupos.values());
			return usuario;
		} catch (SQLException e) {
			throw new IllegalStateException("Erro ao consultar o usuario " + filtroUsername + " na base externa", e);
		}
	}

	private Long buscarIdUsuario(Connection connection, String username) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(SQL_USUARIO)) {
			statement.setString(1, username);
			try (ResultSet rs = statement.executeQuery()) {
				// Only the first matching row's id is read; no row gives null.
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/**
	 * Each call opens a new connection, which the caller closes through try-with-resources; the
	 * second arguments are the fallback values passed to PropertyUtils.
	 */
	private Connection getConnection() throws SQLException {
		return DriverManager.getConnection(
				PropertyUtils.getEnvProperty("SPIS_DB_URL", "jdbc:postgresql://localhost:5432/spis"),
				PropertyUtils.getEnvProperty("SPIS_DB_USER", "spis"),
				PropertyUtils.getEnvProperty("SPIS_DB_PASSWORD", "spis"));
	}
}
