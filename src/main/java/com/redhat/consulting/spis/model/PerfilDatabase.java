package com.redhat.consulting.spis.model;

import java.util.Objects;

/**
 * A role of the external database. A role with a sistema is a client role of the client whose
 * clientId is the sistema; a role without one is a realm role.
 */
public class PerfilDatabase {

	private String nomePerfil;
	private String sistema;

	public PerfilDatabase(String nomePerfil, String sistema) {
		this.nomePerfil = nomePerfil;
		this.sistema = sistema;
	}

	public String getNomePerfil() {
		return nomePerfil;
	}

	public String getSistema() {
		return sistema;
	}

	public boolean isClientRole() {
		return Objects.nonNull(sistema);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PerfilDatabase)) {
			return false;
		}
		PerfilDatabase other = (PerfilDatabase) obj;
		return Objects.equals(nomePerfil, other.nomePerfil) && Objects.equals(sistema, other.sistema);
	}

	@Override
	public int hashCode() {
		return Objects.hash(nomePerfil, sistema);
	}
}
