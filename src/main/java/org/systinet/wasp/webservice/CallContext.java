package org.systinet.wasp.webservice;

import java.util.HashMap;
import java.util.Map;

/**
 * Data that belongs to one call.
 */
public class CallContext {
    /**
     * One mutable map per context; entries such as the validation config are put here.
     */
    private Map contextData = new HashMap();

    public Map getContextData() {
        // Returns the live map, so changes are seen by everyone holding this context.
        return contextData;
    }
}
