/*
 * Code and message are folded into the text as "code: msg", such as "100: ...". The code is not
 * kept as a field, so a handler can only read it back from the message.
 */
package com.dorterix.nanopage.engine.exception;

/**
 * The server refused the upload (code from its info block) or answered no JSON (code 100).
 */
public class SetWidgetSiteFailedException extends EngineException
{
   private static final long serialVersionUID = 6032185447309172214L;

   public SetWidgetSiteFailedException(int code, String msg)
   {
      super(code + ": " + msg);
   }
}
