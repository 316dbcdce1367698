/*
 * Exercises PluginContextManager, PluginPanel and PluginContext together by building panels from
 * attribute and parameter tables, loading applets by the class named in "code", and asserting on
 * what they report. Applet loading finishes on other threads, so tests poll, 500 times at 10 ms,
 * before asserting. Contexts are kept by document number across tests, so each test takes its own
 * number (1, 2, 10, 20, 30) and its own page directory.
 */
package opera;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * Drives the plug-in as the browser does. Each test uses a document of its own, so that it
 * has a codebase, and so a class loader and thread group, of its own.
 */
public class PluginTest {

    /** An applet that records its life, with a thread that runs until it is interrupted */
    public static class Life extends Applet {
	/**
	 * Read through getParameter("Color"); appletLife expects "blue" from the params table, not
	 * "red" from the attributes.
	 */
	String color;
	boolean stopped, destroyed;
	/**
	 * Sleeps a minute unless interrupted, so appletLife's isAlive check passes only if destroying
	 * the applet interrupts it, as release does to the class loader's thread group.
	 */
	Thread worker = new Thread() {
		public void run() {
		    try { Thread.sleep(60000); } catch (InterruptedException e) { }
		}
	    };
	public void init() { color = getParameter("Color"); worker.start(); }
	public void stop() { stopped = true; }
	public void destroy() { destroyed = true; }
    }

    /** An applet whose init fails */
    public static class Crash extends Applet {
	public void init() { throw new IllegalStateException("init failed"); }
    }

    /**
     * Takes alternating keys and values: table("a", "1") maps a to 1; an odd count throws at
     * pairs[i + 1].
     */
    private static Hashtable table(String... pairs) 
    {
	Hashtable t = new Hashtable();
	for (int i = 0; i < pairs.length; i += 2) t.put(pairs[i], pairs[i + 1]);
	return t;
    }

    /**
     * The context may be null, as in embedding; a malformed doc throws from new URL.
     */
    private static PluginPanel panel(PluginContext context, String doc, Hashtable attr, Hashtable params)
	throws Exception 
    {
	return new PluginPanel(context, attr, params, new URL(doc));
    }

    private static ThreadGroup group(PluginPanel panel) 
    {
	return panel.getClassLoader(panel.getCodeBase()).getThreadGroup();
    }

    /** Waits, five seconds at the most, for the threads of the panel's class loader to end. */
    private static void settle(PluginPanel panel) throws InterruptedException 
    {
	// Ends early once the group has no active threads; on timeout it returns without failing,
	// leaving the assertions to decide.
	for (int i = 0; i < 500 && group(panel).activeCount() > 0; i++) Thread.sleep(10);
    }

    @Test
    public void oneContextPerDocument() throws Exception 
    {
	PluginContext c = PluginContextManager.getContext(1);
	assertSame(c, PluginContextManager.getContext(1));
	assertNotSame(c, PluginContextManager.getContext(2));
	c.setStream("s", new ByteArrayInputStream(new byte[0]));
	PluginContextManager.deleteContext(c);
	// Deleting the context is expected to clear its streams through cleanup.
	assertNull(c.getStream("s"));
	assertNotSame(c, PluginContextManager.getContext(1));
    }

    @Test
    public void embedding() throws Exception 
    {
	PluginPanel p = panel(null, "file:/embed/dir/page.html",
			      table("codebase", "classes", "archive", "a.jar, b.jar"), table());
	// The relative codebase resolves against the page's directory and gains a trailing slash.
	assertEquals(new URL("file:/embed/dir/classes/"), p.getCodeBase());
	List urls = Arrays.asList(p.getClassLoader(p.getCodeBase()).getURLs());
	assertTrue(urls.contains(new URL("file:/embed/dir/classes/a.jar")));
	assertTrue(urls.contains(new URL("file:/embed/dir/classes/b.jar")));
	assertTrue(urls.contains(p.getCodeBase()));

	PluginPanel q = panel(null, "file:/embed/dir/other.html", table(), table());
	PluginPanel r = panel(null, "file:/embed/dir/page.html", table(), table());
	assertEquals(new URL("file:/embed/dir/"), q.getCodeBase());
	// Pages in one directory share a codebase, and so one class loader.
	assertSame(q.getClassLoader(q.getCodeBase()), r.getClassLoader(r.getCodeBase()));
    }

    @Test
    public void appletLife() throws Exception 
    {
	// The code name carries a ".class" suffix and a nested-class "$" name.
	PluginPanel p = panel(PluginContextManager.getContext(10), "file:/life/page.html",
			      table("code", "opera.PluginTest$Life.class", "color", "red",
				    "width", "50", "height", "40"),
			      table("color", "blue"));
	PluginFrame frame = new PluginFrame();
	frame.add(p);
	p.loadApplet();
	// loadApplet returns before the applet runs, hence the polling.
	for (int i = 0; i < 500 && !p.isActive(); i++) Thread.sleep(10);
	assertTrue(p.isActive());
	Life life = (Life)p.getApplet();
	assertEquals("blue", life.color);

	p.stopApplet();
	assertFalse(p.isActive());
	assertTrue(life.stopped);
	p.startApplet();
	assertTrue(p.isActive());

	p.resizeEmbedBox(200, 100);
	// Resizing the embed box is expected to size the enclosing frame as well.
	assertEquals(200, frame.getWidth());
	assertEquals(100, p.getHeight());
	assertEquals(200, life.getWidth());

	// Reset so that the assertion below shows destroyApplet stops the applet again before
	// destroying it.
	life.stopped = false;
	p.destroyApplet();
	settle(p);
	assertTrue(life.stopped && life.destroyed);
	assertNull(p.getApplet());
	assertFalse(life.worker.isAlive());
    }

    @Test
    public void failures() throws Exception 
    {
	PluginContext c = PluginContextManager.getContext(20);
	PluginPanel missing = panel(c, "file:/fail/page.html", table("code", "opera.NoSuchApplet"), table());
	PluginPanel crash = panel(c, "file:/fail/page.html", table("code", "opera.PluginTest$Crash"), table());
	PluginPanel percent = panel(c, "file:/fail/page.html",
				    table("code", "java.applet.Applet", "width", "100%", "height", "50%"), table());
	missing.loadApplet();
	crash.loadApplet();
	percent.loadApplet();
	// All three panels share one codebase and thread group, so this waits for every load.
	settle(crash);
	// A percentage size must not stop the applet from loading.
	assertTrue(percent.isActive());
	assertFalse(missing.isActive());
	assertNull(missing.getApplet());
	assertTrue(crash.getApplet() instanceof Crash);
	assertFalse(crash.isActive());
    }

    @Test
    public void contextServices() throws Exception 
    {
	PluginContext c = PluginContextManager.getContext(30);
	PluginPanel a = panel(c, "file:/services/page.html", table("code", "java.applet.Applet", "name", "a"), table());
	// The name comes from a parameter here and from an attribute for a; getApplet finds both.
	PluginPanel b = panel(c, "file:/services/page.html", table("code", "java.applet.Applet"), table("name", "b"));
	a.loadApplet();
	b.loadApplet();
	settle(a);
	assertSame(a.getApplet(), c.getApplet("a"));
	assertSame(b.getApplet(), c.getApplet("b"));
	assertNull(c.getApplet("c"));
	int n = 0;
	for (Enumeration e = c.getApplets(); e.hasMoreElements(); e.nextElement()) n++;
	assertEquals(2, n);

	InputStream s = new ByteArrayInputStream(new byte[1]);
	c.setStream("k", s);
	assertSame(s, c.getStream("k"));
	// "k" is the only key, so next returns it.
	assertEquals("k", c.getStreamKeys().next());
	c.setStream("k", null);
	assertFalse(c.getStreamKeys().hasNext());
    }
}
