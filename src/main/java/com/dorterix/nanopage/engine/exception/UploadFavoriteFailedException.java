/*
 * The numeric code exists only inside the message text, "code: msg", since no field stores it.
 * Callers wanting the code must parse that text.
 */
package com.dorterix.nanopage.engine.exception;

/**
 * The server refused the upload (code from its info block) or answered no JSON (code 100).
 */
public class UploadFavoriteFailedException extends EngineException
{
   private static final long serialVersionUID = -2815630957219377402L;

   public UploadFavoriteFailedException(int code, String msg)
   {
      super(code + ": " + msg);
   }
}
