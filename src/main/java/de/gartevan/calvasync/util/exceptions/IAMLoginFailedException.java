/*
 * Signals a failed login. Because it is an IOException, any handler for IOException also catches
 * it, and its constructors just pass message and cause on.
 */
package de.gartevan.calvasync.util.exceptions;

import java.io.IOException;

public class IAMLoginFailedException extends IOException {
   private static final long serialVersionUID = 1L;

   public IAMLoginFailedException(final String message) {
      super(message);
   }

   public IAMLoginFailedException(final Throwable cause) {
      super(cause);
   }

   public IAMLoginFailedException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
