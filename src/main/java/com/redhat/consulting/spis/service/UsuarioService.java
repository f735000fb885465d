package com.redhat.consulting.spis.service;

import com.redhat.consulting.spis.dao.UsuarioDao;
import com.redhat.consulting.spis.model.UsuarioDatabase;

/**
 * Holds one UsuarioDao per service instance, created with the service.
 */
public class UsuarioService {

	private UsuarioDao usuarioDao = new UsuarioDao();
	
	/**
	 * Realiza a consulta na base externa onde os usuarios/grupos/perfis estao cadastrados
	 * @param filtroUsername
	 * @param filtroClientId
	 * @return UsuarioDatabase com os grupos e perfis associados ao usuario
	 */
	public UsuarioDatabase findUsuarioByUsernameAndClient(String filtroUsername, String filtroClientId) {
		// Delegates the lookup unchanged to the DAO.
		return usuarioDao.findUsuarioByUsernameAndClient(filtroUsername, filtroClientId);
	}
	
}
