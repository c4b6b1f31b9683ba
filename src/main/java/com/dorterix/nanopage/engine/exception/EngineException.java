/*
 * Being checked, it forces callers to declare or catch it. The two-argument constructor keeps the
 * underlying failure as the cause for stack traces.
 */
package com.dorterix.nanopage.engine.exception;

/**
 * Checked base of the engine's exceptions.
 */
public class EngineException extends Exception
{
   private static final long serialVersionUID = 3306527617925315347L;

   public EngineException(String msg)
   {
      super(msg);
   }

   public EngineException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
