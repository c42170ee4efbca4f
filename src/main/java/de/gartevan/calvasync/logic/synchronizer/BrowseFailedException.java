/*
 * Unchecked exception for a failed browse operation; each of its four constructors passes the
 * message, cause and suppression or stack-trace flags unchanged to RuntimeException, so callers
 * need no throws clause.
 */
package de.gartevan.calvasync.logic.synchronizer;

public class BrowseFailedException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public BrowseFailedException(String message)
   {
      super(message);
   }

   public BrowseFailedException(Throwable cause)
   {
      super(cause);
   }

   public BrowseFailedException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public BrowseFailedException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace)
   {
      super(message, cause, enableSuppression, writableStackTrace);
   }
}
