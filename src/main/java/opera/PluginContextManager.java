/*
 * Keeps one PluginContext per document number in a static table; getContext creates and stores it
 * on first request, and deleteContext cleans it up and removes it.
 */
package opera;

import java.util.Hashtable;

public class PluginContextManager {
    private static Hashtable contexts = new Hashtable();
    
    public static void deleteContext(PluginContext c) 
    {
        synchronized (contexts) {
            c.cleanup();
            contexts.remove(new Integer(c.document_ptr));
        }
    }
    
    
    public static PluginContext getContext(int doc) 
    {
	PluginContext c = null;
        // Lookup and insertion share one lock, so concurrent callers for the same document get the
        // same instance.
        synchronized (contexts) {
            c = (PluginContext)contexts.get(new Integer(doc));
            if (c == null) {
	        c = new PluginContext(doc);
	        contexts.put(new Integer(doc), c);
            }
        }
        return c;
    }
}
