/*
 * Base for diagnostic checks whose getStatus builds a labelled, prioritised MessageInfo, or null
 * when the check does not apply.
 */
package app.diagnostics;

import app.dialog.ContextHolderBase;
import app.log.MessageInfo;

import android.content.Context;

import java.util.ArrayList;

public abstract class HealthCheck extends ContextHolderBase {
   public abstract MessageInfo getStatus();

   public HealthCheck(Context context) {
      super(context);
      new ArrayList();
   }
}
