package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Writes a price as a link of the text panel that sends its command when clicked. */
public class PriceLinkBuilder {
    /**
     * The style goes first as a formatting code, then the link °>SHOWN|COMMAND<° that shows the
     * prefix and the amount. A euro price comes in cents and is shown with two decimals.
     */
    public static String buildLink(int amount, String prefix, String style, String command) {
        // A euro sign anywhere in the prefix switches to cents.
        boolean euro = prefix.contains("\u20ac");
        DecimalFormat format = new DecimalFormat(euro ? "#,##0.00" : "#,##0",
                new DecimalFormatSymbols(ShopItemSprite.useUsLocale ? Locale.US : Locale.GERMANY));
        // E.g. 150 shows as 1,50 with German symbols or 1.50 with US ones; other amounts are
        // whole, like 1.000.
        String shown = euro ? format.format(amount / 100.0) : format.format(amount);
        return "\u00b0" + style + "\u00b0\u00b0>" + prefix + shown + "|" + command + "<\u00b0";
    }
}
