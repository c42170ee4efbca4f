#!/usr/bin/env bash
# Stand-in for the real CMIS server: starts the OpenCMIS InMemory server (fetched by Maven) in
# Jetty on 127.0.0.1 in the background, waits until it answers and creates /home/<user> and
# /workspace. Settings: CMIS_STUB_PORT (default 8080), CMIS_STUB_TLS_PORT (default 8443),
# CMIS_STUB_USER (default test), CMIS_STUB_PASSWORD (default test; any other password gets HTTP
# 401). Browser binding URLs: http://127.0.0.1:<port>/cmis/browser and
# https://127.0.0.1:<tls port>/cmis/browser (self-signed; its certificate is in
# work/truststore.p12, password changeit), repository A1. The server status is the number in
# work/status, read on each request (3, live, while the file does not exist; 2 is maintenance).
# Stop it with stubs/cmis-server/stop.sh.
set -euo pipefail

HERE="$(cd "$(dirname "$0")" && pwd)"
WORK="$HERE/work"
PORT="${CMIS_STUB_PORT:-8080}"
TLS_PORT="${CMIS_STUB_TLS_PORT:-8443}"
USER_NAME="${CMIS_STUB_USER:-test}"
PASSWORD="${CMIS_STUB_PASSWORD:-test}"
URL="http://127.0.0.1:$PORT/cmis/browser"
JETTY_VERSION=9.4.56.v20240826
WAR="$WORK/lib/chemistry-opencmis-server-inmemory-1.1.0.war"
RUNNER="$WORK/lib/jetty-runner-$JETTY_VERSION.jar"
# Jars the InMemory server needs on Java 17 (removed from the JDK).
JAVA17_JARS="javax.xml.ws:jaxws-api:2.3.1 javax.jws:javax.jws-api:1.1 javax.xml.bind:jaxb-api:2.3.1
 javax.activation:activation:1.1.1 javax.annotation:javax.annotation-api:1.3.2
 javax.xml.soap:javax.xml.soap-api:1.4.0 com.sun.xml.messaging.saaj:saaj-impl:1.5.3"

answers() {
    curl -sf -u "$USER_NAME:$PASSWORD" "$URL" 2>/dev/null | grep -q '"A1"'
}

fetch() {
    (cd "$WORK" && mvn -B -q -Dstyle.color=never dependency:copy -Dartifact="$1" -DoutputDirectory="$WORK/lib" >/dev/null)
}

create_folder() {
    # $1 = parent path below the root ("" for the root), $2 = name; an existing folder is kept.
    curl -s -o /dev/null -u "$USER_NAME:$PASSWORD" "$URL/A1/root$1" \
        --data-urlencode "cmisaction=createFolder" \
        --data-urlencode "propertyId[0]=cmis:objectTypeId" --data-urlencode "propertyValue[0]=cmis:folder" \
        --data-urlencode "propertyId[1]=cmis:name" --data-urlencode "propertyValue[1]=$2"
}

mkdir -p "$WORK/lib" "$WORK/classes"

if ! answers; then
    [ -f "$WAR" ] || fetch org.apache.chemistry.opencmis:chemistry-opencmis-server-inmemory:1.1.0:war
    [ -f "$RUNNER" ] || fetch "org.eclipse.jetty:jetty-runner:$JETTY_VERSION"
    EXTRA_JARS=()
    for artifact in $JAVA17_JARS; do
        IFS=: read -r group name version <<< "$artifact"
        [ -f "$WORK/lib/$name-$version.jar" ] || fetch "$artifact"
        EXTRA_JARS+=(--jar "$WORK/lib/$name-$version.jar")
    done

    # Compile the service factory against the war's own jars.
    SOURCE="$HERE/src/stub/cmis/ChecksumServiceFactory.java"
    if [ "$SOURCE" -nt "$WORK/classes/stub/cmis/ChecksumServiceFactory.class" ]; then
        rm -rf "$WORK/war"
        mkdir -p "$WORK/war"
        (cd "$WORK/war" && jar xf "$WAR" WEB-INF/lib)
        javac -nowarn -d "$WORK/classes" -cp "$WORK/war/WEB-INF/lib/*" \
            "$SOURCE"
    fi
    cp "$HERE/stub-repository.properties" "$WORK/classes/"

    # A self-signed certificate for 127.0.0.1; the client trusts it through work/truststore.p12.
    if [ ! -f "$WORK/truststore.p12" ]; then
        rm -f "$WORK/keystore.p12"
        keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
            -ext SAN=ip:127.0.0.1 -keystore "$WORK/keystore.p12" -storetype PKCS12 -storepass changeit
        keytool -exportcert -alias stub -keystore "$WORK/keystore.p12" -storepass changeit -file "$WORK/stub.crt"
        keytool -importcert -noprompt -alias stub -file "$WORK/stub.crt" -keystore "$WORK/truststore.p12" \
            -storetype PKCS12 -storepass changeit
    fi

    nohup java --add-opens java.base/java.lang=ALL-UNNAMED \
        -Dstub.war="$WAR" -Dstub.classes="$WORK/classes/" -Dstub.keystore="$WORK/keystore.p12" \
        -Dstub.port="$PORT" -Dstub.tlsport="$TLS_PORT" \
        -Dstub.user="$USER_NAME" -Dstub.password="$PASSWORD" -Dstub.statusfile="$WORK/status" \
        -jar "$RUNNER" "${EXTRA_JARS[@]}" --config "$HERE/stub-connectors.xml" \
        "$HERE/stub-context.xml" > "$WORK/jetty.log" 2>&1 &
    echo $! > "$WORK/server.pid"

    for _ in $(seq 1 120); do
        answers && break
        if ! kill -0 "$(cat "$WORK/server.pid")" 2>/dev/null; then
            echo "CMIS stand-in exited, see $WORK/jetty.log" >&2
            exit 1
        fi
        sleep 1
    done
    answers || { echo "CMIS stand-in does not answer on $URL, see $WORK/jetty.log" >&2; exit 1; }
fi

create_folder "" home
create_folder /home "$USER_NAME"
create_folder "" workspace
echo "CMIS stand-in running: $URL and https://127.0.0.1:$TLS_PORT/cmis/browser (repository A1, user $USER_NAME)"
