/*
 * Picks the handler for the running OS from the SystemUtils flags and obtains it from the
 * dependency injector. Any system that is neither Windows nor Linux gets the macOS handler.
 */
package de.gartevan.calvasync.util.os;

import de.gartevan.calvasync.di.DependencyInjector;

import org.apache.commons.lang3.SystemUtils;

public class OSInfo {
   private OSInfo() {}

   public static OSHandlerInterface getOSHandler() {
      OSHandlerInterface result;
      if (SystemUtils.IS_OS_WINDOWS) {
         result = DependencyInjector.getInstance(OSHandlerWindows.class);
      } else if (SystemUtils.IS_OS_LINUX) {
         result = DependencyInjector.getInstance(OSHandlerLinux.class);
      } else {
         result = DependencyInjector.getInstance(OSHandlerMac.class);
      }

      return result;
   }
}
