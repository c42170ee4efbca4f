/*
 * Keeps one static Guice injector, created with no modules when the class loads; loadModules
 * replaces it wholesale, and getInstance always asks whichever injector is current.
 */
package de.gartevan.calvasync.di;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

public final class DependencyInjector {
  private static Injector instance = Guice.createInjector();

  private DependencyInjector() {}

  public static <T> T getInstance(Class<T> type) {
    return instance.getInstance(type);
  }

  public static void loadModules(Module... modules) {
    instance = Guice.createInjector(modules);
  }
}
