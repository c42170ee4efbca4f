/*
 * Reads the application version from a classpath properties file and builds display and user-agent
 * strings from it. The version is fixed once in the constructor. If loading throws IOException,
 * the fallback text is used instead.
 */
package de.gartevan.calvasync.util;

import java.io.IOException;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class Version {
   private static final Logger log = Logger.getLogger(Version.class);
   private static final String VERSION_FALLBACK = "Unknown";
   private static final String CALVASYNC_VERSION = "Business Filemanager Version ";
   private static final String CALVASYNC_USER_AGENT = "doubleSlash Business Filemanager SyncClient ";

   private String version;

   @Inject
   public Version() {
      // The no-argument constructor, used by injection, reads the default resource path.
      this("/version.properties");
   }

   public Version(final String propertyFilePath) {
      final Properties properties = new Properties();
      try {
         properties.load(Version.class.getResourceAsStream(propertyFilePath));
         version = properties.getProperty("version");
      } catch (IOException e) {
         log.fatal("Unable to read version properties, using fallback.", e);
         version = VERSION_FALLBACK;
      }
   }

   public String getVersion() {
      return version;
   }

   public String getVersionText() {
      return CALVASYNC_VERSION + getVersion();
   }

   public String getUserAgent() {
      // For a version of 2.1, this returns the user-agent prefix followed by 2.1. The prefix's
      // trailing space is the separator.
      return CALVASYNC_USER_AGENT + getVersion();
   }
}
