/*
 * EngineException subtype with a single message constructor and no additional state.
 */
package com.dorterix.nanopage.engine.exception;

public class NoServerAvailableException extends EngineException
{
   private static final long serialVersionUID = 4120416642761360984L;

   public NoServerAvailableException(String msg)
   {
      super(msg);
   }
}
