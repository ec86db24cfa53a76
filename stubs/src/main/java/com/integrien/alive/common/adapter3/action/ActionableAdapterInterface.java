// Stand-in of the host's contract for adapters that run actions: not the real product.
package com.integrien.alive.common.adapter3.action;

public interface ActionableAdapterInterface {

   ActionResult onAction(ActionParam actionParam);

   /** Asked again while a result is IN_PROGRESS. */
   ActionResult checkActionStatus(ActionResult actionResult, ActionParam actionParam);
}
