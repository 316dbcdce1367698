/*
 * A stand-in for the browser that hosts the plug-in, which is native code that can't be had
 * here: it opens one page, runs its applets as the browser does and drives them from standard
 * input.
 */
package opera;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: Browser PAGE, then one command a line: stop, start, resize W H, quit.
 */
public class Browser {

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
							  Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

    /** The size of the window that shows the page, of which a percentage size is taken */
    private static final int WINDOW_WIDTH = 800, WINDOW_HEIGHT = 600;

    /**
     * Returns a size of the embed box in pixels, given in pixels or as a percentage of the window's.
     */
    private static int pixels(String size, int window) 
    {
	if (size.endsWith("%")) return window * Integer.parseInt(size.substring(0, size.length() - 1)) / 100;
	return Integer.parseInt(size);
    }

    /**
     * Returns the attributes of a tag, names lowercased.
     */
    private static Hashtable attributes(String tag) 
    {
	Hashtable table = new Hashtable();
	Matcher m = ATTRIBUTE.matcher(tag);
	while (m.find()) 
	{
	    String value = m.group(2);
	    if (value.startsWith("\"") || value.startsWith("'")) value = value.substring(1, value.length() - 1);
	    table.put(m.group(1).toLowerCase(), value);
	}
	return table;
    }

    public static void main(String[] args) throws Exception 
    {
	File page = new File(args[0]);
	URL doc = page.toURI().toURL();
	PluginContext context = PluginContextManager.getContext(page.getCanonicalPath().hashCode());
	Vector panels = new Vector();

	Matcher m = APPLET.matcher(new String(Files.readAllBytes(page.toPath())));
	while (m.find()) 
	{
	    Hashtable attr = attributes(m.group(1));
	    Hashtable params = new Hashtable();
	    Matcher p = PARAM.matcher(m.group(2));
	    while (p.find()) 
	    {
		Hashtable param = attributes(p.group(1));
		params.put(((String)param.get("name")).toLowerCase(), param.get("value"));
	    }
	    PluginPanel panel = new PluginPanel(context, attr, params, doc);
	    PluginFrame frame = new PluginFrame();
	    frame.add(panel);
	    panel.resizeEmbedBox(pixels((String)attr.get("width"), WINDOW_WIDTH),
				 pixels((String)attr.get("height"), WINDOW_HEIGHT));
	    frame.setVisible(true);
	    panel.loadApplet();
	    panels.addElement(panel);
	}

	// Like a page that waits for its applets: commands are read once each one runs, or after
	// five seconds.
	for (int i = 0; i < panels.size(); i++) 
	{
	    for (int t = 0; t < 50 && !((PluginPanel)panels.elementAt(i)).isActive(); t++) Thread.sleep(100);
	}
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while ((line = in.readLine()) != null && !line.trim().equals("quit")) 
	{
	    String[] words = line.trim().split("\\s+");
	    for (int i = 0; i < panels.size(); i++) 
	    {
		PluginPanel panel = (PluginPanel)panels.elementAt(i);
		if (words[0].equals("stop")) panel.stopApplet();
		else if (words[0].equals("start")) panel.startApplet();
		else if (words[0].equals("resize"))
		    panel.resizeEmbedBox(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
	    }
	}
	for (int i = 0; i < panels.size(); i++) 
	{
	    PluginPanel panel = (PluginPanel)panels.elementAt(i);
	    panel.destroyApplet();
	    ((PluginFrame)panel.getParent()).dispose();
	}
	PluginContextManager.deleteContext(context);
    }
}
