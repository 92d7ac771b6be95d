package modelobjects.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  This map does not hold on to the values used by put().
 *  Entries whose values have been garbage collected are removed
 *  when the map is next changed or cleaned.
 */
public class WeakValueMap extends HashMap {

    /**
     * Adds a <key,value> pair to this map.
     * The relation between "value" and this map is a weak reference.
     * This map does not maintain a strong reference to value once inserted.
     * If the value is garbage collected, its entry is removed
     * the next time the map is changed or cleaned.
     */
    public Object put(Object key, Object value) {
        // Collected entries are purged before the change. The returned previous value is null if
        // it was already collected.
        processRefQueue();
        // The wrapper holds the key strongly until its entry is purged.
        WeakValue entry = (WeakValue)super.put( key, new WeakValue(value, refQueue, key) ) ;
        return entry == null ? null : entry.get();
    }

    /**
     * Adds every mapping of m through put(), so each value is held weakly.
     */
    public void putAll(Map m) {
        for( Iterator ii = m.keySet().iterator(); ii.hasNext() ; ) {
            Object key = ii.next() ;
            put( key, m.get(key) ) ;
        }
    }

    /**
     * Get a value for a key.
     */
    public Object get(Object key) {
        // There is no purge here. A collected value reads as null while its key is still present
        // and still counted by size.
        WeakValue entry = (WeakValue)super.get(key);
        return entry == null ? null : entry.get();
    }

    /**
     * Remove a <key,value> entry
     */
    public Object remove(Object key) {
        processRefQueue();
        WeakValue entry = (WeakValue)super.remove(key);
        return entry == null ? null : entry.get();
    }

    public boolean containsValue(Object v) {
        for( Iterator ii = values().iterator(); ii.hasNext() ; ) {
            // values() yields the wrappers, so a collected value compares as null.
            // containsValue(null) is therefore true once any value is gone.
            Object value = ((WeakValue) ii.next()).get() ;
            if ( v == value || (value != null && value.equals(v)) ) {
                return true ;
            }
        }
        return false ;
    }

    /**
     * Note: a value whose toString() prints this map recurses without end.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer() ;
        buf.append("{") ;
        boolean first = true ;
        for( Iterator entries = entrySet().iterator() ; entries.hasNext() ; ) {
            Map.Entry entry = (Map.Entry) entries.next() ;
            Object key = entry.getKey() ;
            Object value = ((WeakValue) entry.getValue()).get();
            if ( first ) {
                first = false ;
            }
            else {
                buf.append(", ") ;
            }
            buf.append( key + "=" + value ) ;
        }
        buf.append("}") ;
        return buf.toString() ;
	
    }

    /**
     * Removes garbage collected values from this map.
     */
    public void clean() {
        processRefQueue();
    }

    private void processRefQueue() {
        WeakValue entry ;
        while ( (entry = (WeakValue) refQueue.poll() ) != null ) {
            // Only drop the entry if the key still maps to the collected value
            if ( super.get( entry.key ) == entry ) {
                // This remove polls the queue again; the outer loop then picks up whatever is
                // left.
                remove( entry.key ) ;
            }
            // Releases the key so a dequeued wrapper no longer keeps it alive.
            entry.key = null ;
        }
    }

    /**
     * Remembers its key so a dequeued reference can find its entry.
     */
    private static class WeakValue extends WeakReference {
        WeakValue( Object value, ReferenceQueue queue, Object key) {
            super(value,queue);
            this.key = key ;
        }
        Object key;
    }

    private ReferenceQueue refQueue = new ReferenceQueue();

}
