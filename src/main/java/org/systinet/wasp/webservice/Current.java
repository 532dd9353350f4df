package org.systinet.wasp.webservice;

/**
 * The call context of the current thread.
 */
public class Current {
    /**
     * Per thread: a context set on one thread is not seen by others, including threads it starts.
     */
    private static ThreadLocal callContext = new ThreadLocal();

    public static CallContext getCallContext() {
        // Null when this thread has no context set.
        return (CallContext)callContext.get();
    }

    /**
     * Installs the call context for this thread; null removes it.
     */
    public static void setCallContext(CallContext context) {
        callContext.set(context);
    }
}
