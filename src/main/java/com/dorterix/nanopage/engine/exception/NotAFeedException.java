/*
 * Subtype of InvalidServerResponseException, so handlers for that type also catch it, and it
 * accepts an optional cause.
 */
package com.dorterix.nanopage.engine.exception;

public class NotAFeedException extends InvalidServerResponseException
{
   private static final long serialVersionUID = 3909212769463879899L;

   public NotAFeedException(String msg)
   {
      super(msg);
   }

   public NotAFeedException(String msg, Throwable e)
   {
      super(msg, e);
   }
}
