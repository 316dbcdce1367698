package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The AppletContext of one document, shared by the PluginPanels of its applets.
 * @see opera.PluginContextManager
 * @see opera.PluginPanel
 */
public class PluginContext implements AppletContext {

    /** The document key, by which PluginContextManager holds this context */
    int document_ptr;

    /** The PluginPanels of this document */
    private Vector panels = new Vector();

    /** Streams of this document, by key */
    private Hashtable streams = new Hashtable();

    /** The class loader of this document */
    private PluginClassLoader loader;

    public PluginContext(int doc) 
    {
	document_ptr = doc;
    }

    /**
     * Keeps the class loader of the document.
     */
    void setClassLoader(PluginClassLoader loader) 
    {
	this.loader = loader;
    }

    /**
     * Registers a panel of this document.
     */
    void addPanel(PluginPanel panel) 
    {
	panels.addElement(panel);
    }

    /**
     * Drops what the context holds for its document.
     */
    void cleanup() 
    {
	panels.removeAllElements();
	streams.clear();
	loader = null;
    }

    /**
     * An AppletContext method.
     * @see java.applet.AppletContext
     */
    public AudioClip getAudioClip(URL url) 
    {
	return Applet.newAudioClip(url);
    }

    /**
     * An AppletContext method.
     * @see java.applet.AppletContext
     */
    public Image getImage(URL url) 
    {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * An AppletContext method.
     * Returns the applet whose "name" parameter is name, or null.
     * @see java.applet.AppletContext
     */
    public Applet getApplet(String name) 
    {
	Enumeration e = getApplets();
	while (e.hasMoreElements()) 
	{
	    Applet a = (Applet)e.nextElement();
	    if (name.equals(a.getParameter("name"))) return a;
	}
	return null;
    }

    /**
     * An AppletContext method.
     * Enumerates the loaded applets of this document.
     * @see java.applet.AppletContext
     */
    public Enumeration getApplets() 
    {
	Vector applets = new Vector();
	synchronized (panels) 
	{
	    for (int i = 0; i < panels.size(); i++) 
	    {
		Applet a = ((PluginPanel)panels.elementAt(i)).getApplet();
		if (a != null) applets.addElement(a);
	    }
	}
	return applets.elements();
    }

    /**
     * An AppletContext method.
     * Shows the page in the browser, which here prints it.
     * @see java.applet.AppletContext
     */
    public void showDocument(URL url) 
    {
	showDocument(url, "_self");
    }

    /**
     * An AppletContext method.
     * @see java.applet.AppletContext
     */
    public void showDocument(URL url, String target) 
    {
	System.out.println("Show document " + url + " in " + target);
    }

    /**
     * An AppletContext method.
     * Sets the browser's status line, which here prints it.
     * @see java.applet.AppletContext
     */
    public void showStatus(String status) 
    {
	System.out.println("Status: " + status);
    }

    /**
     * An AppletContext method.
     * A null stream removes the key.
     * @see java.applet.AppletContext
     */
    public void setStream(String key, InputStream stream) 
    {
	if (stream == null) streams.remove(key);
	else streams.put(key, stream);
    }

    /**
     * An AppletContext method.
     * @see java.applet.AppletContext
     */
    public InputStream getStream(String key) 
    {
	return (InputStream)streams.get(key);
    }

    /**
     * An AppletContext method.
     * @see java.applet.AppletContext
     */
    public Iterator getStreamKeys() 
    {
	return streams.keySet().iterator();
    }
}
