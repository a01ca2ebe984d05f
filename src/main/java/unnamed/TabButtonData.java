package unnamed;

/** A header button as the shop header protocol describes it. */
public class TabButtonData {
    public final byte tabId;
    public final String text;
    /**
     * A byte, the type TabSprite's constructor takes for its font size.
     */
    public final byte fontSize;
    public final boolean selected;

    public TabButtonData(byte tabId, String text, byte fontSize, boolean selected) {
        this.tabId = tabId;
        this.text = text;
        this.fontSize = fontSize;
        this.selected = selected;
    }
}
