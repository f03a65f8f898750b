/*
 * Converts a string to presentation forms one character at a time, looking only at the neighbour
 * on each side. isolatedForm finds a letter's isolated code point among the FORMS pairs. Convert
 * adds an offset of 0 to 3 to it, so the layout of the table decides which form comes out.
 * Characters with no entry are copied unchanged and stop joining.
 */
package ralleren.ncs;

/**
 * Shapes Persian/Arabic text for display: each letter takes its presentation form (isolated,
 * final, initial or medial) by whether its neighbours join it. Other characters, hamza
 * (which joins nothing) among them, pass unchanged.
 */
public class Farsi {

    /** Each letter followed by its isolated form; its final, initial and medial forms come next in that order. */
    private static final String FORMS = "\u0622\uFE81\u0623\uFE83\u0624\uFE85\u0625\uFE87\u0626\uFE89"
            + "\u0627\uFE8D\u0628\uFE8F\u0629\uFE93\u062A\uFE95\u062B\uFE99\u062C\uFE9D\u062D\uFEA1\u062E\uFEA5"
            + "\u062F\uFEA9\u0630\uFEAB\u0631\uFEAD\u0632\uFEAF\u0633\uFEB1\u0634\uFEB5\u0635\uFEB9\u0636\uFEBD"
            + "\u0637\uFEC1\u0638\uFEC5\u0639\uFEC9\u063A\uFECD\u0641\uFED1\u0642\uFED5\u0643\uFED9\u0644\uFEDD"
            + "\u0645\uFEE1\u0646\uFEE5\u0647\uFEE9\u0648\uFEED\u0649\uFEEF\u064A\uFEF1\u067E\uFB56\u0686\uFB7A"
            + "\u0698\uFB8A\u06A9\uFB8E\u06AF\uFB92\u06CC\uFBFC";

    /** Letters that join the letter after them (the others take only isolated and final forms); tatweel joins both ways. */
    private static final String JOINS_NEXT = "\u0626\u0628\u062A\u062B\u062C\u062D\u062E\u0633\u0634\u0635\u0636\u0637"
            + "\u0638\u0639\u063A\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u064A\u067E\u0686\u06A9\u06AF\u06CC\u0640";

    public static String Convert(String text) {
        StringBuilder shaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            int isolated = isolatedForm(text.charAt(i));
            if (isolated < 0) {
                shaped.append(text.charAt(i));
                continue;
            }
            // A letter joins the one before it when that character joins forward. Tatweel does
            // too, since it is in JOINS_NEXT.
            boolean joinsPrevious = i > 0 && JOINS_NEXT.indexOf(text.charAt(i - 1)) >= 0;
            // A letter joins forward only if it can join forward, another character follows, and
            // that character is a shapeable letter or tatweel. A space or a Latin letter after it
            // leaves it unjoined on that side.
            boolean joinsNext = JOINS_NEXT.indexOf(text.charAt(i)) >= 0 && i + 1 < text.length()
                    && (isolatedForm(text.charAt(i + 1)) >= 0 || text.charAt(i + 1) == '\u0640');
            // Example: in pe-ye-kaf, pe joins only forward and gets offset 2 (initial), ye joins
            // both ways and gets 3 (medial), and kaf joins only back and gets 1 (final).
            shaped.append((char) (isolated + (joinsPrevious ? (joinsNext ? 3 : 1) : (joinsNext ? 2 : 0))));
        }
        return shaped.toString();
    }

    /**
     * Linear scan over the even indexes of FORMS. It returns an int so that -1 can mean the
     * character has no entry.
     */
    private static int isolatedForm(char letter) {
        for (int i = 0; i < FORMS.length(); i += 2) {
            if (FORMS.charAt(i) == letter)
                return FORMS.charAt(i + 1);
        }
        return -1;
    }
}
