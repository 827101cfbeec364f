# MariaDB for the flowsheet database: Debian packages, started without systemd.
set -e
# Run as root from the project root: installs and starts MariaDB, creates the database and loads the schema.
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
mariadb-admin ping >/dev/null 2>&1 || (setsid mysqld_safe >/tmp/mariadb.log 2>&1 &)
for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
# Database and user named in src/main/resources/ovid-database.properties.
mariadb -e "CREATE DATABASE IF NOT EXISTS flowsheet;
  CREATE USER IF NOT EXISTS 'flowsheet'@'localhost' IDENTIFIED BY 'flowsheet';
  GRANT ALL PRIVILEGES ON flowsheet.* TO 'flowsheet'@'localhost';"
mariadb flowsheet < src/main/resources/schema.sql

