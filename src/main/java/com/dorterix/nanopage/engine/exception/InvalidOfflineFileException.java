/*
 * EngineException subtype that takes only a message and adds no fields of its own.
 */
package com.dorterix.nanopage.engine.exception;

public class InvalidOfflineFileException extends EngineException
{
   private static final long serialVersionUID = -7121065400235663584L;

   public InvalidOfflineFileException(String msg)
   {
      super(msg);
   }
}
