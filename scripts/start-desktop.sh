#!/bin/bash
# Starts the restaurant program (rs.nom.dev.ugo.gui.UgoDesktop) on this machine:
# - MariaDB (scripts/mariadb.sh) and the database ${UGO_DB_NAME:-ugo} (scripts/createdb.sh, only
#   when it is missing);
# - the stand-ins the program talks to, each when ugo.jar holds it and its port is free: network
#   printer 9100 (writes printer_9100.txt), vendor web server 8085, fiscalization 8449,
#   e-invoice provider 8086; they are stopped when the program ends;
# - the working folder ${UGO_RUN_DIR:-run/desktop}: ugo.jar copied from target/ (built when
#   missing), config_local.properties (written when missing: database, VIRTUAL receipt printer
#   writing printer_output.txt, main register, backup/ as the backup stick that keeps the copy of
#   the fiscal log), fiskal.jks (scripts/fiskal-keystore.sh) and the folder C:/temp, which the
#   program's C:/temp/... paths name relative to it;
# then runs java -jar ugo.jar there. Extra arguments go to the program.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RUN=${UGO_RUN_DIR:-$ROOT/run/desktop}
DB=${UGO_DB_NAME:-ugo}
PORT=${UGO_DB_PORT:-3306}

[ -f "$ROOT/target/ugo.jar" ] || mvn -B -q -f "$ROOT/pom.xml" -DskipTests package

bash "$ROOT/scripts/mariadb.sh"
if [ -z "$(mysql -h127.0.0.1 -P"$PORT" -uroot -N -e "SHOW DATABASES LIKE '$DB'")" ]; then
    bash "$ROOT/scripts/createdb.sh" "$DB"
fi

mkdir -p "$RUN/C:/temp" "$RUN/backup"
cp "$ROOT/target/ugo.jar" "$RUN/ugo.jar"
cd "$RUN"
if [ ! -f config_local.properties ]; then
    cat > config_local.properties <<EOF
db.host=127.0.0.1:$PORT
db.name=$DB
db.user=root
db.pass=
db.backuppath=backup
kasa.broj=1
comp.broj=1
kasa.glavna=yes
print_server.pos_device=VIRTUAL
print_server.pos_tcpport=4321
print_client.pos_host=127.0.0.1
print_client.pos_tcpport=4321
time_server.address=127.0.0.1
time_server.port=3645
kasa.default_sto=1
EOF
fi
[ -f "$ROOT/scripts/fiskal-keystore.sh" ] && bash "$ROOT/scripts/fiskal-keystore.sh" . >/dev/null

# The program writes this file into the Java installation and restarts itself when it is
# missing; written here first (where allowed), the first start needs no restart.
COMM="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')/lib/javax.comm.properties"
[ -f "$COMM" ] || { echo "Driver=com.sun.comm.Win32Driver" > "$COMM"; } 2>/dev/null || true

PIDS=()
STANDINS=$(jar tf ugo.jar | grep '^standins/' || true)
standin() { # class, port it serves, its arguments
    local class=$1 port=$2; shift 2
    grep -qx "standins/$class.class" <<< "$STANDINS" || { echo "stand-in $class: not in ugo.jar yet"; return 0; }
    if (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port already serves, $class not started"; return 0; fi
    java -cp ugo.jar "standins.$class" "$@" > "standin-$class.log" 2>&1 &
    PIDS+=($!)
}
standin PrinterServer 9100 printer_9100.txt 9100
standin VendorServer 8085 8085
standin FiscalServer 8449 8449 fiskal.jks KEYSTORE_PASSWORD
standin ERacunServer 8086 8086
trap '[ ${#PIDS[@]} -eq 0 ] || kill "${PIDS[@]}" 2>/dev/null' EXIT
sleep 1

java -Duser.language=hr -Duser.country=HR -jar ugo.jar "$@"
