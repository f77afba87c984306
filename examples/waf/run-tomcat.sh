#!/usr/bin/env bash
# Starts the Tomcat 9 distribution (from Maven Central) with the example shop (examples/waf/webapp) behind WAFFilter,
# configured from examples/waf/conf, on port PORT (default 8080). Start the malware scanner stand-in beside it.
# FILTER=com.zoho.waf.internal.SecurityFilter puts the maker's variant in WAFFilter's place; WAF_PROPERTIES (a waf.properties
# file, such as examples/waf/remote/waf.properties) gives the configuration source in place of the LOCAL one.
set -euo pipefail
cd "$(dirname "$0")/../.."
PORT=${PORT:-8080}
FILTER=${FILTER:-com.zoho.waf.plugin.servlet.WAFFilter}
TOMCAT=9.0.98
mvn -B -q package -DskipTests dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
mvn -B -q dependency:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT:tar.gz -DoutputDirectory=target/tomcat-dist
rm -rf target/tomcat && mkdir -p target/tomcat
tar -xzf target/tomcat-dist/tomcat-$TOMCAT.tar.gz -C target/tomcat --strip-components=1
rm -rf target/tomcat/webapps/*
app=target/tomcat/webapps/ROOT
cp -r examples/waf/webapp $app
mkdir -p $app/WEB-INF/lib
cp target/security-*.jar target/lib/*.jar $app/WEB-INF/lib/
sed -i "s#@WAF_CONF@#$PWD/examples/waf/conf#; s#com.zoho.waf.plugin.servlet.WAFFilter#$FILTER#" $app/WEB-INF/web.xml
if [ -n "${WAF_PROPERTIES:-}" ]; then
  sed -i "s#<param-name>waf.config.source</param-name><param-value>LOCAL</param-value>#<param-name>waf.properties.file</param-name><param-value>$PWD/$WAF_PROPERTIES</param-value>#" $app/WEB-INF/web.xml
fi
# the example's users: ann may edit her profile (role editor), bob may not
sed -i 's#</tomcat-users>#<user username="ann" password="ann-secret" roles="editor"/><user username="bob" password="bob-secret" roles=""/></tomcat-users>#' target/tomcat/conf/tomcat-users.xml
sed -i "s/port=\"8080\"/port=\"$PORT\"/; s/port=\"8005\"/port=\"-1\"/" target/tomcat/conf/server.xml
exec target/tomcat/bin/catalina.sh run
