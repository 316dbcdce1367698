import java.applet.Applet;
import java.awt.Graphics;

/**
 * The example applet: draws its "greeting" parameter and reports on the browser's status line.
 */
public class Hello extends Applet {

    public void start() 
    {
	showStatus("Hello started, " + getWidth() + "x" + getHeight());
    }

    public void stop() 
    {
	showStatus("Hello stopped");
    }

    public void paint(Graphics g) 
    {
	g.drawString(getParameter("greeting"), 10, getHeight() / 2);
    }
}
