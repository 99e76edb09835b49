#!/bin/bash
# Instala (como root, con los paquetes de Debian) y arranca MariaDB en 127.0.0.1, con la base y el
# usuario que usa la prueba de Conectividad.obtenerConexionBaseMySql.
set -e
if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS telcos_pruebas;
CREATE USER IF NOT EXISTS 'telcos'@'%' IDENTIFIED BY 'telcos_clave';
GRANT ALL ON telcos_pruebas.* TO 'telcos'@'%';"
