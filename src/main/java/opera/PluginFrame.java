package opera;

import java.awt.Frame;

/**
 * The window that holds one PluginPanel.
 * @see opera.PluginPanel
 */
public class PluginFrame extends Frame {
}
