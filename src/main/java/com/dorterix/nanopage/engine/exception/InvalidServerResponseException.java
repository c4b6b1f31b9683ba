/*
 * EngineException subtype that can be built from a message alone or from a message and an
 * underlying cause.
 */
package com.dorterix.nanopage.engine.exception;

public class InvalidServerResponseException extends EngineException
{
   private static final long serialVersionUID = -5270641813060396029L;

   public InvalidServerResponseException(String msg)
   {
      super(msg);
   }

   public InvalidServerResponseException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
