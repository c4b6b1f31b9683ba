/*
 * Carries only a message, passed unchanged to the EngineException constructor.
 */
package com.dorterix.nanopage.engine.exception;

/**
 * To stop downloading process
 */
public class AbortDownloadException extends EngineException
{
   public AbortDownloadException(String msg)
   {
      super(msg);
   }
}
