#!/bin/bash
# Starts one of the programs on this machine (an X display is needed for the windows):
#   bash scripts/start.sh desktop [args]  restaurant program rs.nom.dev.ugo.gui.UgoDesktop,
#                                         database ugo, working folder run/desktop, ugo.jar
#   bash scripts/start.sh retail [args]   retail program rs.nom.dev.ugo.gui.Maloprodaja,
#                                         database malo, working folder run/retail, malo.jar
#   bash scripts/start.sh shadow          handheld order server rs.nom.dev.ugo.gui.UgoShadow
#                                         (HTTP 3644) beside the restaurant program's data; it
#                                         switches handheld ordering on (general.allorder_enabled)
# For each it:
# - builds target/ugo.jar when missing; starts MariaDB (scripts/mariadb.sh) and creates the
#   database ${UGO_DB_NAME} (scripts/createdb.sh) when it is missing;
# - prepares the working folder ${UGO_RUN_DIR}: the jar under the name the program restarts
#   itself and serves updates with; config_local.properties (written when missing: database,
#   VIRTUAL receipt printer writing printer_output.txt with the ESC/POS drawer, cut and font
#   bytes, main register, backup/ as the backup stick
#   that keeps the copy of the fiscal log, this machine's mysql client for backups); mysql/my.cnf,
#   the client's server address (MYSQL_HOME); fiskal.jks (scripts/fiskal-keystore.sh) and the
#   folder C:/temp, which the program's C:/temp/... paths name relative to it;
# - starts the stand-ins the program talks to, each when its port is free, and stops them when
#   the program ends: vendor web server 8085, fiscalization 8449, e-invoice provider 8086;
# then runs the program there. Extra arguments go to the program. The stand-ins stay up while an
# update's second stage and the program it starts again run in the working folder.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
case "$1" in
    desktop) MAIN=rs.nom.dev.ugo.gui.UgoDesktop; JAR=ugo.jar; FOLDER=desktop; DB_DEFAULT=ugo; TIME_PORT=3645 ;;
    shadow) MAIN=rs.nom.dev.ugo.gui.UgoShadow; JAR=ugo.jar; FOLDER=desktop; DB_DEFAULT=ugo; TIME_PORT=3645 ;;
    retail) MAIN=rs.nom.dev.ugo.gui.Maloprodaja; JAR=malo.jar; FOLDER=retail; DB_DEFAULT=malo; TIME_PORT=3646 ;;
    *) echo "usage: $0 desktop|retail|shadow [program arguments]" >&2; exit 2 ;;
esac
PROGRAM=$1
shift
RUN=${UGO_RUN_DIR:-$ROOT/run/$FOLDER}
DB=${UGO_DB_NAME:-$DB_DEFAULT}
PORT=${UGO_DB_PORT:-3306}

[ -f "$ROOT/target/ugo.jar" ] || mvn -B -q -f "$ROOT/pom.xml" -DskipTests package

bash "$ROOT/scripts/mariadb.sh"
if [ -z "$(mysql -h127.0.0.1 -P"$PORT" -uroot -N -e "SHOW DATABASES LIKE '$DB'")" ]; then
    bash "$ROOT/scripts/createdb.sh" "$DB"
fi
# The handheld server runs only while handheld ordering is on (general.allorder_enabled).
[ "$PROGRAM" != shadow ] || mysql -h127.0.0.1 -P"$PORT" -uroot "$DB" \
    -e "UPDATE settings SET value = 'yes' WHERE name = 'general.allorder_enabled'"

mkdir -p "$RUN/C:/temp" "$RUN/backup" "$RUN/mysql"
cp "$ROOT/target/ugo.jar" "$RUN/$JAR"
cd "$RUN"
# Backups and the new year's copy run db.mysqlpath's mysql and mysqldump without a server
# address: this client option file names it.
printf '[client]\nhost=127.0.0.1\nport=%s\n' "$PORT" > mysql/my.cnf
export MYSQL_HOME="$RUN/mysql" MARIADB_HOME="$RUN/mysql"
if [ ! -f config_local.properties ]; then
    cat > config_local.properties <<CONF
db.host=127.0.0.1:$PORT
db.name=$DB
db.user=root
db.pass=
db.backuppath=backup/
db.mysqlpath=$(dirname "$(command -v mysqldump)")/
kasa.broj=1
comp.broj=1
kasa.glavna=yes
kasa.default_sto=1
print_server.pos_device=VIRTUAL
print_server.pos_tcpport=4321
print_server.ladica=27 112 0 25 250
print_server.sekac=29 86 1
print_server.velika_slova=27 33 48
print_server.srednja_slova=27 33 16
print_server.normalna_slova=27 33 0
print_client.pos_host=127.0.0.1
print_client.pos_tcpport=4321
time_server.address=127.0.0.1
time_server.port=$TIME_PORT
CONF
fi
bash "$ROOT/scripts/fiskal-keystore.sh" . >/dev/null

# The program writes this file into the Java installation and restarts itself when it is
# missing; written here first (where allowed), the first start needs no restart.
COMM="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')/lib/javax.comm.properties"
[ -f "$COMM" ] || { echo "Driver=com.sun.comm.Win32Driver" > "$COMM"; } 2>/dev/null || true

PIDS=()
standin() { # class, port it serves, its arguments
    local class=$1 port=$2; shift 2
    if (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "port $port already serves, $class not started"; return 0; fi
    java -cp "$JAR" "standins.$class" "$@" > "standin-$class.log" 2>&1 &
    PIDS+=($!)
}
standin VendorServer 8085 8085
standin FiscalServer 8449 8449 fiskal.jks KEYSTORE_PASSWORD
standin ERacunServer 8086 8086
trap '[ ${#PIDS[@]} -eq 0 ] || kill "${PIDS[@]}" 2>/dev/null' EXIT
sleep 1

status=0
java -Duser.language=hr -Duser.country=HR -cp "$JAR" "$MAIN" "$@" || status=$?
# An update ends the program to run its second stage (JARUpdater), which downloads from the
# stand-ins and starts the program again: they stay up while either runs in this folder.
running() {
    local pid
    for pid in $(pgrep -f "rs.nom.dev.ugo.util.JARUpdater|java -jar ugo.jar|-cp malo.jar rs.nom.dev.ugo.gui.Maloprodaja"); do
        [ "$(readlink "/proc/$pid/cwd")" != "$PWD" ] || return 0
    done
    return 1
}
while running; do sleep 2; done
exit $status
