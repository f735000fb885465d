package com.redhat.consulting.spis.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group of the external database with the roles mapped to it. Groups are equal by name.
 */
public class GrupoDatabase {

	private String nomeGrupo;
	private List<PerfilDatabase> perfis = new ArrayList<>();

	public GrupoDatabase(String nomeGrupo) {
		this.nomeGrupo = nomeGrupo;
	}

	public String getNomeGrupo() {
		return nomeGrupo;
	}

	public List<PerfilDatabase> getPerfis() {
		return perfis;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GrupoDatabase)) {
			return false;
		}
		return Objects.equals(nomeGrupo, ((GrupoDatabase) obj).nomeGrupo);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(nomeGrupo);
	}
}
