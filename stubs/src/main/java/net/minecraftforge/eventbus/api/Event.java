// Stand-in for the host class net.minecraftforge.eventbus.api.Event.
package net.minecraftforge.eventbus.api;


public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!net.minecraftforge.eventbus.EventBus.isCancelable(getClass())) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    /** An event's verdict for whoever posted it: deny, leave to the default, or allow. */
    public enum Result {
        DENY, DEFAULT, ALLOW;
    }
}
