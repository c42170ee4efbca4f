/*
 * Sets up JVM-wide infrastructure. It installs a default SSL socket factory for every
 * HttpsURLConnection and rebuilds the log4j configuration so that the root logger writes to the
 * console. Both methods are static and change global state, so they only affect connections and
 * loggers used after they run.
 */
package de.gartevan.calvasync.util;

import de.gartevan.calvasync.CalvaSyncApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class StarterUtil {
   private static final Logger log = Logger.getLogger(StarterUtil.class);

   public static final String PARAM_LOGTOCONSOLE = "logToConsole";

   private StarterUtil() {
      // private
   }

   /**
    * Installiert eine SSL-Socket-Factory mit der Standard-Zertifikatsprüfung der Plattform
    */
   public static void createAndInstallTrustManager() {

      // A null context means that creating it failed and the error is already logged, so the
      // existing default factory is left in place.
      SSLContext sc = getSSLContext();
      if (sc != null) {
         HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      }
   }

   protected static SSLContext getSSLContext() {
      SSLContext sc = null;
      try {
         sc = SSLContext.getInstance("SSL");
         // Null key and trust managers make the context fall back to the default managers of the
         // installed providers, so server certificates are checked against the platform's default
         // trust store.
         sc.init(null, null, new SecureRandom());
      } catch (GeneralSecurityException e) {
         log.error("SSL error", e);
      }
      return sc;
   }

   public static void setLogAppenderToStdout() {
      Properties props = new Properties();
      try (InputStream configStream = CalvaSyncApplication.class.getResourceAsStream("/log4j.properties")) {
         props.load(configStream);
      } catch (IOException e) {
         // If loading fails, the properties stay empty or partly loaded, and only the root logger
         // override below is applied.
         log.error("Could not load configuration file ", e);
      }

      // This replaces whatever root logger the file defines: the level becomes INFO and output
      // goes to the appender named stdout, which the loaded properties are expected to define.
      props.setProperty("log4j.rootLogger", "INFO, stdout");

      // Resetting first drops the loggers and appenders of any earlier configuration before the
      // merged properties are applied.
      LogManager.resetConfiguration();
      PropertyConfigurator.configure(props);
   }
}
