/*
 * A daemon worker thread that waits on the action monitor until Notify raises the allowed flag. It
 * then runs the stored invoker with the current parameters and keeps its return value. Afterwards
 * it clears the flag and notifies the result monitor. SetAction must come before the first Notify,
 * since run calls the stored action. Stop raises the stop flag and wakes threads waiting on the
 * result monitor.
 */
package Common;

/**
 * Runs one action at a time: Notify starts the action set by SetAction, and the result monitor
 * is notified when it is done. IsActionAllowed stays true while an action is pending or running.
 */
public class CommonThread extends Thread {

    private final Object __ActionMonitor;
    private final Object __ResultMonitor;
    private volatile boolean __IsActionAllowed;
    private volatile boolean __Stopped;
    private volatile IMethodInvoker __Action;
    private volatile Object[] __Parameters;
    private volatile Object __Result;

    public CommonThread(Object actionMonitor, Object resultMonitor) {
        __ActionMonitor = actionMonitor;
        __ResultMonitor = resultMonitor;
        setDaemon(true);
    }

    public void SetThreadName(String name) {
        setName(name);
    }

    public boolean IsActionAllowed() {
        return __IsActionAllowed;
    }

    public boolean Stopped() {
        return __Stopped;
    }

    public void Stop() {
        __Stopped = true;
        synchronized (__ResultMonitor) {
            __ResultMonitor.notifyAll();
        }
    }

    public void SetAction(IMethodInvoker action, Object[] params) {
        __Action = action;
        __Parameters = params;
    }

    /**
     * Starts the action with these parameters.
     */
    public void Notify(Object[] params) {
        synchronized (__ActionMonitor) {
            __Parameters = params;
            __Result = null;
            __IsActionAllowed = true;
            __ActionMonitor.notifyAll();
        }
    }

    public Object Result() {
        return __Result;
    }

    @Override
    public void run() {
        while (!__Stopped) {
            try {
                synchronized (__ActionMonitor) {
                    // The condition is re-checked after every wakeup, so a spurious wakeup goes
                    // back to waiting.
                    while (!__IsActionAllowed && !__Stopped) {
                        __ActionMonitor.wait();
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the thread without running a pending action.
                return;
            }
            if (__Stopped) {
                break;
            }
            try {
                // A RuntimeException is logged and leaves a null result; the finally block clears
                // the allowed flag either way, so threads waiting on the result monitor are
                // notified after every run.
                __Result = __Action.Run(__Parameters);
            } catch (RuntimeException ex) {
                AtolaLogger.WriteError(ex);
                __Result = null;
            } finally {
                synchronized (__ResultMonitor) {
                    __IsActionAllowed = false;
                    __ResultMonitor.notifyAll();
                }
            }
        }
    }
}
