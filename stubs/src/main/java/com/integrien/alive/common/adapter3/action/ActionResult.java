// Stand-in of the host's action result: not the real product.
package com.integrien.alive.common.adapter3.action;

public class ActionResult {

   public enum ActionStatus {
      UNKNOWN, IN_PROGRESS, COMPLETED, FAILED, PARTIAL_SUCCESS, TIMED_OUT, CANCELLED, NO_DISPATCH, NOT_AVAILABLE
   }

   private final ActionStatus actionStatus;

   public ActionResult(ActionStatus actionStatus) {
      this.actionStatus = actionStatus;
   }

   public ActionStatus getActionStatus() {
      return actionStatus;
   }
}
