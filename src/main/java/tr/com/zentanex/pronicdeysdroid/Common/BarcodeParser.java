package tr.com.zentanex.pronicdeysdroid.Common;

import app.model.Product;

/**
 * Reads a GS1-128 barcode into a Product, one application identifier (AI) at a time: the fixed
 * length AIs 01, 02, 11, 17 and 310d-315d (d digits after the decimal point), and the variable
 * length AIs 10, 21, 30 and 37, which end at a group separator (FNC1) or at the end of the text.
 * The printed form with the AIs in brackets, e.g. "(01)08690000000017(10)L1", is read too. Text
 * that is not a GS1-128 barcode gives a Product that answers the text itself.
 */
public class BarcodeParser {

    private static final char GROUP_SEPARATOR = '\u001D';

    public static Product parse(String barcode) {
        Product product = new Product(barcode);
        String text = barcode == null ? "" : barcode.trim();
        if (text.startsWith("]C1"))
            text = text.substring(3);
        if (text.startsWith("("))
            text = text.replace(")", "").replace('(', GROUP_SEPARATOR);

        Product parsed = new Product(barcode);
        try {
            int i = 0;
            while (i < text.length()) {
                if (text.charAt(i) == GROUP_SEPARATOR) {
                    i++;
                    continue;
                }
                String ai = text.substring(i, Math.min(i + 2, text.length()));
                int end;
                switch (ai) {
                    case "01":
                    case "02":
                        end = i + 16;
                        parsed.setEntry(ai, text.substring(i + 2, end));
                        break;
                    case "11":
                    case "17":
                        end = i + 8;
                        parsed.setEntry(ai, text.substring(i + 2, end));
                        break;
                    case "10":
                    case "21":
                    case "30":
                    case "37":
                        end = text.indexOf(GROUP_SEPARATOR, i + 2);
                        if (end < 0)
                            end = text.length();
                        if (end == i + 2)
                            return product;
                        parsed.setEntry(ai, text.substring(i + 2, end));
                        break;
                    case "31":
                        String weightAi = text.substring(i, i + 3);
                        int decimals = text.charAt(i + 3) - '0';
                        if (weightAi.compareTo("310") < 0 || weightAi.compareTo("315") > 0 || decimals < 0 || decimals > 9)
                            return product;
                        end = i + 10;
                        long digits = Long.parseLong(text.substring(i + 4, end));
                        parsed.setEntry(weightAi + "d", Double.toString(digits / Math.pow(10, decimals)));
                        break;
                    default:
                        // Not an AI that is read: the text is not a GS1-128 barcode.
                        return product;
                }
                i = end;
            }
        } catch (Exception e) {
            // Too short for its AI, or a value that does not parse.
            return product;
        }
        return parsed.isSelected() ? parsed : product;
    }
}
