/*
 * Maps long handles to objects in a static concurrent map, which keeps each object reachable for
 * native callbacks until its handle is deleted.
 */
package ca.soldator.androidble;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reference table for callbacks from native code: each handle keeps its object reachable until
 * it is deleted.
 */
public class BleBridge {
    private static final AtomicLong sNextRef = new AtomicLong();
    private static final Map<Long, Object> sRefs = new ConcurrentHashMap<>();

    /**
     * @param object object to keep
     * @return new non-zero reference
     */
    public static long BleCommunicationAdaptor_NewGlobalRef(Object object) {
        // The counter is incremented before use, so handles start at 1 and 0 is never issued; the
        // same object passed twice gets two handles.
        long ref = sNextRef.incrementAndGet();
        sRefs.put(ref, object);
        return ref;
    }

    /**
     * @param ref reference to release
     */
    public static void BleCommunicationAdaptor_DeleteGlobalRef(long ref) {
        sRefs.remove(ref);
    }
}
