#!/bin/bash
# Starts the retail program (rs.nom.dev.ugo.gui.Maloprodaja) on this machine:
# - MariaDB (scripts/mariadb.sh) and the database ${UGO_DB_NAME:-malo} (scripts/createdb.sh, only
#   when it is missing);
# - the stand-ins the program talks to, each when the jar holds it and its port is free: vendor
#   web server 8085 (licence check, which always refuses, web reports, updates), fiscalization
#   8449, e-invoice provider 8086; they are stopped when the program ends;
# - the working folder ${UGO_RUN_DIR:-run/retail}: target/ugo.jar (built when missing) copied as
#   malo.jar, the name the program restarts itself and serves updates with;
#   config_local.properties (written when missing: database, VIRTUAL receipt printer writing
#   printer_output.txt, main register, backups to backup/ with this machine's mysql client);
#   mysql/my.cnf, the client's server address (MYSQL_HOME); fiskal.jks
#   (scripts/fiskal-keystore.sh) and the folder C:/temp, which the program's C:/temp/... paths
#   name relative to it;
# then runs java -cp malo.jar rs.nom.dev.ugo.gui.Maloprodaja there. The seed operator's PIN is 1234.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${UGO_RUN_DIR:-$ROOT/run/retail}
DB=${UGO_DB_NAME:-malo}
PORT=${UGO_DB_PORT:-3306}

[ -f "$ROOT/target/ugo.jar" ] || mvn -B -q -f "$ROOT/pom.xml" -DskipTests package

bash "$ROOT/scripts/mariadb.sh"
if [ -z "$(mysql -h127.0.0.1 -P"$PORT" -uroot -N -e "SHOW DATABASES LIKE '$DB'")" ]; then
    bash "$ROOT/scripts/createdb.sh" "$DB"
fi

mkdir -p "$RUN/C:/temp" "$RUN/backup" "$RUN/mysql"
cp "$ROOT/target/ugo.jar" "$RUN/malo.jar"
cd "$RUN"
# Backups and the new year's copy run db.mysqlpath's mysql and mysqldump without a server
# address: this client option file names it.
printf '[client]\nhost=127.0.0.1\nport=%s\n' "$PORT" > mysql/my.cnf
export MYSQL_HOME="$RUN/mysql" MARIADB_HOME="$RUN/mysql"
if [ ! -f config_local.properties ]; then
    # kr=1: receipts carry their QR code the ESC/POS way, as DBUpdater's step 365 marks every
    # computer of an older database (a new database starts past that step).
    cat > config_local.properties <<CONF
db.host=127.0.0.1:$PORT
db.name=$DB
db.user=root
db.pass=
db.backuppath=backup/
kasa.broj=1
comp.broj=1
kasa.glavna=yes
kr=1
db.mysqlpath=$(dirname "$(command -v mysqldump)")/
print_server.pos_device=VIRTUAL
print_server.pos_tcpport=4321
print_client.pos_host=127.0.0.1
print_client.pos_tcpport=4321
time_server.address=127.0.0.1
time_server.port=3646
CONF
fi
[ -f "$ROOT/scripts/fiskal-keystore.sh" ] && bash "$ROOT/scripts/fiskal-keystore.sh" . >/dev/null

# The program writes this file into the Java installation and restarts itself when it is
# missing; written here first (where allowed), the first start needs no restart.
COMM="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')/lib/javax.comm.properties"
[ -f "$COMM" ] || { echo "Driver=com.sun.comm.Win32Driver" > "$COMM"; } 2>/dev/null || true

PIDS=()
STANDINS=$(jar tf malo.jar | grep '^standins/' || true)
standin() { # class, port it serves, its arguments
    local class=$1 port=$2; shift 2
    grep -qx "standins/$class.class" <<< "$STANDINS" || { echo "stand-in $class: not in the jar"; return 0; }
    if (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port already serves, $class not started"; return 0; fi
    java -cp malo.jar "standins.$class" "$@" > "standin-$class.log" 2>&1 &
    PIDS+=($!)
}
standin VendorServer 8085 8085
standin FiscalServer 8449 8449 fiskal.jks KEYSTORE_PASSWORD
standin ERacunServer 8086 8086
trap '[ ${#PIDS[@]} -eq 0 ] || kill "${PIDS[@]}" 2>/dev/null' EXIT
sleep 1

java -cp malo.jar rs.nom.dev.ugo.gui.Maloprodaja "$@"
