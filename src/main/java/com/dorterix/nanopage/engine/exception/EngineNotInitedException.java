/*
 * An EngineException subtype holding just a message passed straight to its superclass.
 */
package com.dorterix.nanopage.engine.exception;

public class EngineNotInitedException extends EngineException
{
   private static final long serialVersionUID = -4459237523503695699L;

   public EngineNotInitedException(String msg)
   {
      super(msg);
   }
}
