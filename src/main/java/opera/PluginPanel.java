package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The Panel containing the Applet, placed inside a PluginFrame. 
 * This is the AppletStub that is passed to the applet.
 * @see opera.PluginContext
 * @see opera.PluginFrame
 */
public class PluginPanel extends Panel implements AppletStub, Runnable  {

    /** Applet not loaded & no classloading initiated yet */
    private final static int APPSTATE_UNKNOWN       = 0,

    /** Applet is being loaded */
        APPSTATE_LOADING        = 1,

    /** Applet is not found */
        APPSTATE_NOTFOUND       = 2,

    /** Applet is loaded but not started */
        APPSTATE_STOPPED        = 3,

    /**  Applet is running */
        APPSTATE_RUNNING        = 4,

    /** Applet crashed */
        APPSTATE_CRASHED        = 5,

    /** Applet is destroyed */
        APPSTATE_DESTROYED      = 6,

    /** Loading interrupted */
        APPSTATE_INTERRUPTED    = 7,

    /** Applet not loaded due to invalid bytecode */
        APPSTATE_CLASSFORMATERROR = 8;
        
    private int appletState = APPSTATE_UNKNOWN;
    private Applet applet;
    private PluginContext context;
    private URL codeBase;	    /* URL of codebase (dir or jar) */
    private URL docBase;	    /* URL of document       (html)  */
    private Hashtable params; 	    /* Hashtable with parameters  */
    private Hashtable attr;	    /* Hashtable with attributes */
    private PluginClassLoader loader; 
    private Thread loaderThread = null;
    private Thread destroyThread = null;

    /* one shared classloader per codebase */
    private static Hashtable classLoaders = new Hashtable();

    public PluginPanel(PluginContext context, Hashtable attr_table,
		       Hashtable params_table, URL docbase) 
    {
	try 
	{
	    setLayout(new BorderLayout());
	    this.context = context;
	    attr = attr_table;
	    params = params_table;
	
	    docBase = docbase;
	    String cb = getParameter("codebase");
	    if (cb != null) 
	    {
		// A trailing slash makes the codebase resolve as a directory. With it, "a.jar" resolves to
		// ".../classes/a.jar"; without it, the last segment is dropped.
		if (!cb.endsWith("/"))  cb += "/";
		try {
		    codeBase = new URL(docBase, cb);
		}
		catch (MalformedURLException e) { }
	    }
	    
	    if (codeBase == null) 
	    {
		String file = docBase.getFile();
		int lastDir = file.lastIndexOf('/');
		
		// Uses the document's directory, e.g. "/dir/page.html" gives "/dir/". A path already
		// ending in "/" is skipped, and the docBase fallback below covers it.
		if (lastDir >= 0 && lastDir < file.length() - 1) 
		{
		    try {
			codeBase = new URL(docBase, file.substring(0, lastDir + 1));
		    }
		    catch (MalformedURLException e) { }
		}
	    }
	    if (codeBase == null)  codeBase = docBase;
	    
	    loader = getClassLoader(codeBase);
	    // Every grab is paired with the release done by the destroy thread in run().
	    loader.grab();  /* ok, this thread/applet relies on this classloader */
	    
	    if (context != null) context.setClassLoader(loader);
	    if (context != null) context.addPanel(this);
	    
	    String archive = getParameter("archive");
	    if (archive != null) 
	    {
		StringTokenizer tokens = new StringTokenizer(archive, ",", false);
		while (tokens.hasMoreTokens()) 
		{
		    String aName = tokens.nextToken().trim();
		    try {
			loader.addJar(new URL(codeBase, aName));
		    }
		    catch (IllegalArgumentException e) {  /* bad jarfile given */  }
		}
	    }
	    loader.addJar(codeBase);
	    // This is a reference comparison. It skips the second add when codeBase fell back to
	    // docBase itself.
	    if (docBase != codeBase) loader.addJar(docBase);
	}
	catch(Exception a_e) 
	{
	    a_e.printStackTrace(System.err);
	}
    }
    
    /**
     * An AppletStub method.
     * @see java.applet.AppletStub
     */
    public void appletResize(int width, int height) 
    {
	this.setSize(width, height);
    }
    
    public void destroyApplet() 
    {
	try 
	{
	    if (loaderThread != null) 
		{
		    try {
			loaderThread.interrupt();
			// Waits for loading to finish, so the destroy thread never runs while the loader
			// thread is still setting up the applet.
			loaderThread.join();
		    }
		    catch (Exception e) { e.printStackTrace(System.err); }
		    loaderThread = null;
		}
	    if (loader != null) 
		{
		    // Destruction runs on a new thread in the loader's thread group. run() tells it apart
		    // from the loader thread by identity.
		    destroyThread = new Thread(loader.getThreadGroup(), this);
		    if (destroyThread != null) destroyThread.start();
		}
	} // try 
	 catch(Exception a_e) 
	{
	    a_e.printStackTrace(System.err);
	}
	catch(Error a_e) 
	{
	    a_e.printStackTrace(System.err);
	}
    }
    
    public Applet getApplet() 
    {
	return applet;
    }

    
    /**
     * An AppletStub method.
     * @see java.applet.AppletStub
     */
    public AppletContext getAppletContext() 
    {
	return context;
    }
    
    /*
     * Loads a classloader for a codebase.
     * Only one classloader for each separate codebase. 
     * @param codebase the codebase of which the classloader is required.
     */
    PluginClassLoader getClassLoader(URL codeBase) 
    {
	PluginClassLoader loader = null;
	synchronized (classLoaders) 
	{
	    loader = (PluginClassLoader)classLoaders.get(codeBase);
	    if (loader == null) 
		{
		    loader = new PluginClassLoader(codeBase);
		    classLoaders.put(codeBase, loader);
		}
	}
	return loader;
    }
    
    /**
     * An AppletStub method.
     * @see java.applet.AppletStub
     */
    public URL getCodeBase() 
    {
	return (codeBase);
    }
    
    /**
     * An AppletStub method.
     * @see java.applet.AppletStub
     */
    public URL getDocumentBase() 
    {
	return (docBase);
    }
    
    /**
     * Returns the height parameter, as specified by the &lt;EMBED&gt; tag.
     */
    private int getHeightParam() 
    {
	int h = 10;
	
	if (attr != null) 
	{
	    String height = (String)attr.get("height");  
	    // A missing value, or a percentage, which the browser resolves through resizeEmbedBox,
	    // keeps the default of 10.
	    if (height != null && !height.endsWith("%")) h = new Integer(height).intValue();
	}
	return h;
    }
 
    /**
     * An AppletStub method.
     * Returns parameters, as specified by the &lt;EMBED&gt; tag.
     * @see java.applet.AppletStub
     */
    public String getParameter(String a_name) 
    {
	// Names are lowercased, so table keys must be lowercase. Params take precedence over
	// attributes of the same name.
	String name = a_name.toLowerCase();
	String retval = (String)params.get(name);
	if (retval == null) retval = (String)attr.get(name);
	return retval;
    }
    
    /**
     * Returns the width parameter, as specified by the &lt;EMBED&gt; tag.
     */
    private int getWidthParam() 
    {
	int w = 10;
	if (attr != null) {
	    String width = (String)attr.get("width");
	    if (width != null && !width.endsWith("%")) w = new Integer(width).intValue();
	}
	return w;
    }
 
    public boolean isActive() 
    {
	return appletState == APPSTATE_RUNNING;
    }
    
    public void loadApplet() 
    {
	try 
	{
	    loaderThread = new Thread(loader.getThreadGroup(), this);
	    loaderThread.start();
	}
	catch (Exception e) {
	    e.printStackTrace(System.err);
	}
    }
 
    public void paint(Graphics g) 
    {
	try 
	{
	    if (appletState != APPSTATE_UNKNOWN && appletState != APPSTATE_RUNNING) 
	    {
		FontMetrics fm = g.getFontMetrics();
		String str;
		switch (appletState) 
		{
		case APPSTATE_LOADING: str = "Loading applet...";      break;
		case APPSTATE_NOTFOUND:str = "Applet not found.";      break;
		case APPSTATE_STOPPED: str = "Applet loaded.";         break;
		case APPSTATE_CRASHED: str = "Applet crashed.";        break;
		case APPSTATE_DESTROYED: str = "Applet destroyed.";    break;
		case APPSTATE_INTERRUPTED: str = "Loading interrupted."; break;
		case APPSTATE_CLASSFORMATERROR: str = "Invalid bytecode."; break;
		default: str = "";
		}
		// Centres the text horizontally. It is clamped to 0 when the text is wider than the panel.
		int x = (getWidth() - fm.stringWidth(str)) / 2;
		if (x < 0) x = 0;
		g.drawString(str, x, getHeight() / 2);
	    }
	} // try 
	 catch(Exception a_e) 
	{
	    a_e.printStackTrace(System.err);
	}
    }
    
    /**
     * @param w new width of applet panel and applet.
     * @param h new height of applet panel and applet.
     */
    void resizeEmbedBox(int w, int h) 
    {
	PluginFrame frame = (PluginFrame)this.getParent();
	
	if (frame != null) frame.setSize(w, h);
	
	setSize(w, h);
	if (applet != null )
	    {
		applet.setSize(w, h);
	    }
	this.validate();
	
	// Stores the new size so that later getWidthParam/getHeightParam calls, such as in
	// startApplet, keep it.
	attr.put("width",  String.valueOf(w));
	attr.put("height", String.valueOf(h));
    }
 
    public void run() 
    {
	// One run() serves both the destroy thread and the loader thread.
	if (Thread.currentThread() == destroyThread) 
	{
	    if (applet != null) 
		{
		    if (appletState == APPSTATE_RUNNING) stopApplet();
		    applet.destroy();
		    applet = null;
		    appletState = APPSTATE_DESTROYED;
		}
	    if (loader != null) 
		{
		    loader.release();
		    loader = null;
		}
	    destroyThread = null;
	}
	else 
	{
	    try 
	    {
		String jclass = (String)attr.get("code");
		if (jclass != null) 
		{
		    /* strip a trailing ".class" from the code attribute */
		    String name = jclass.endsWith(".class") ? jclass.substring(0, jclass.length()-6) : jclass;
		    appletState = APPSTATE_LOADING;
		    repaint();	
		    Class cls = loader.loadClass(name);
		    
		    if (cls != null) 
		    {
			applet =(Applet)cls.newInstance();
			if (applet != null) 
			{
			    appletState = APPSTATE_STOPPED;
			    repaint();	
						
			    applet.setStub(this);
			    // Kept hidden until startApplet makes it visible after start().
			    applet.setVisible(false);
			    add("Center", applet);

			    validate();
			    setSize(getWidthParam(), getHeightParam());
			    applet.resize(getWidthParam(), getHeightParam());

			    context.showStatus("Initializing applet.");
			    try 
			    {
				applet.init();
			        validate();
				startApplet();
			    }
			    catch (Exception a_e) 
			    {
				a_e.printStackTrace(System.err);
				appletState = APPSTATE_CRASHED;
				repaint();
			    }
			}
			else 
			{
			    appletState = APPSTATE_NOTFOUND;
			    repaint();
			}
		    } // cls != null
		    else 
		    {
			appletState = APPSTATE_NOTFOUND;
			repaint();
		    }
		}
		loaderThread = null;
	    } // try 
	    catch (ClassNotFoundException e) 
	    {
		appletState = APPSTATE_NOTFOUND;
		repaint();
		loaderThread = null;
	    }
 	    catch (Exception e) 
	    {
		appletState = APPSTATE_CRASHED;
		repaint();
 		e.printStackTrace(System.err);
		loaderThread = null;
	    }
 	    catch (ClassFormatError e) 
	    {
		appletState = APPSTATE_CLASSFORMATERROR;
		repaint();
 		e.printStackTrace(System.err);
	    }
 	    catch (Error e) 
	    {
		appletState = APPSTATE_CRASHED;
		repaint();
 		e.printStackTrace(System.err);
		loaderThread = null;
	    }
	}
    }
    
    /**
     * Starts the applet.
     */
    public void startApplet() 
    {
	try 
	{
	    if (applet != null && appletState == APPSTATE_STOPPED) 
		{
		    applet.resize(getWidthParam(), getHeightParam());
		    applet.start();
		    appletState = APPSTATE_RUNNING;
		    applet.validate();
		    applet.setVisible(true);
		        
		    context.showStatus("Applet started.");
		}
	} // try 
	 catch(Exception a_e) 
	{
	    a_e.printStackTrace(System.err);
	    // A failure after start() succeeded leaves the state as running.
	    if (appletState != APPSTATE_RUNNING) 
		{
		    appletState = APPSTATE_CRASHED;
		    repaint();
		}
	}
    }
 
    /**
     * Stops the applet.
     */
    public void stopApplet() 
    {
	if (applet != null && appletState == APPSTATE_RUNNING) 
	{
	    try 
	    {
		applet.stop();
	    }
	    catch (Exception a_e) 
	    {
		a_e.printStackTrace(System.err);
	    }
	    // The state becomes stopped even if stop() threw.
	    appletState = APPSTATE_STOPPED;
	}
    }
}
