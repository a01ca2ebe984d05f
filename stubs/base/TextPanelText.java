// Stand-in for the chat client's styled text value (the client is not part of this project).
package base;

import base.module.Protocol;

import java.awt.Color;

/** A text with its colour and font size, as a TEXTPANELTEXT protocol carries it. */
public class TextPanelText {
    public String text;
    public Color color;
    public int fontSize;

    public static TextPanelText getTextPanelText(Protocol protocol) {
        TextPanelText t = new TextPanelText();
        t.text = protocol.getString("TEXT");
        t.color = protocol.contains("COLOR") ? protocol.get("COLOR").getColor() : Color.BLACK;
        t.fontSize = protocol.getInt("FONTSIZE");
        return t;
    }
}
