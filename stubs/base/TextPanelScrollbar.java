// Stand-in for the chat client's text panel scrollbar (the client is not part of this project).
package base;

import javax.swing.JScrollBar;

/** The scrollbar of a TextPanel; its value is the first line shown. */
public class TextPanelScrollbar {
    private final JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL);

    public JScrollBar getComponent() {
        return bar;
    }

    public int getValue() {
        return bar.getValue();
    }

    public void setOrientation(int orientation) {
        bar.setOrientation(orientation);
    }
}
