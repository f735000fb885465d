-- Schema of the external database read by UsuarioDao (PostgreSQL).
-- A perfil with a sistema is a client role of the client whose clientId is the sistema;
-- a perfil without one is a realm role.
CREATE TABLE IF NOT EXISTS usuario (
    id SERIAL PRIMARY KEY,
    username VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS perfil (
    id SERIAL PRIMARY KEY,
    nome VARCHAR(255) NOT NULL,
    sistema VARCHAR(255),
    UNIQUE (nome, sistema)
);

CREATE TABLE IF NOT EXISTS grupo (
    id SERIAL PRIMARY KEY,
    nome VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS usuario_perfil (
    usuario_id INTEGER NOT NULL REFERENCES usuario (id) ON DELETE CASCADE,
    perfil_id INTEGER NOT NULL REFERENCES perfil (id) ON DELETE CASCADE,
    PRIMARY KEY (usuario_id, perfil_id)
);

CREATE TABLE IF NOT EXISTS usuario_grupo (
    usuario_id INTEGER NOT NULL REFERENCES usuario (id) ON DELETE CASCADE,
    grupo_id INTEGER NOT NULL REFERENCES grupo (id) ON DELETE CASCADE,
    PRIMARY KEY (usuario_id, grupo_id)
);

CREATE TABLE IF NOT EXISTS grupo_perfil (
    grupo_id INTEGER NOT NULL REFERENCES grupo (id) ON DELETE CASCADE,
    perfil_id INTEGER NOT NULL REFERENCES perfil (id) ON DELETE CASCADE,
    PRIMARY KEY (grupo_id, perfil_id)
);
