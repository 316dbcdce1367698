package opera;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one codebase, shared by the applets loaded from it.
 * @see opera.PluginPanel
 */
public class PluginClassLoader extends URLClassLoader {

    /** The group in which the loader and destroy threads of its applets run */
    private ThreadGroup threadGroup;

    /** Number of applets that rely on this class loader */
    private int users = 0;

    /**
     * @param codebase the codebase this class loader serves; its search path starts empty.
     */
    public PluginClassLoader(URL codebase) 
    {
	super(new URL[0]);
	threadGroup = new ThreadGroup("applets of " + codebase);
    }

    /**
     * Adds a jar, or a directory (a URL ending in "/"), to the search path.
     */
    public void addJar(URL url) 
    {
	addURL(url);
    }

    /**
     * Returns the group in which the loader and destroy threads of its applets run.
     */
    public ThreadGroup getThreadGroup() 
    {
	return threadGroup;
    }

    /**
     * Counts one more applet that relies on this class loader.
     */
    public synchronized void grab() 
    {
	users++;
    }

    /**
     * Counts one applet less; when the last one is gone, the threads its applets left
     * running are interrupted.
     */
    public synchronized void release() 
    {
	if (--users == 0) threadGroup.interrupt();
    }
}
