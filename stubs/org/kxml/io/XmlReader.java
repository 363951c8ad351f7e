// Stand-in for kXML 1's org.kxml.io.XmlReader, which no registry serves: only the members that
// Lottery calls, with the parsing handed on to kXML 2.
package org.kxml.io;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlReader {

    /* kXML 1 codes by kXML 2 event: start document, end document, start tag, end tag, text */
    private static final int[] CODES = {0, 8, 64, 16, 128};

    public boolean relaxed;

    private final KXmlParser parser = new KXmlParser();
    private final Reader reader;
    private int type;

    public XmlReader(Reader reader) {

        this.reader = reader;
    }

    public int next() throws IOException {

        try {
            if (type == 0) {
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", relaxed);
                parser.setInput(reader);
            }
            return type = CODES[parser.next()];
        }
        catch (XmlPullParserException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Moves past whitespace-only text */
    public int skip() throws IOException {

        while (next() == 128 && parser.getText().trim().length() == 0) {
        }
        return type;
    }

    public void require(int type, String namespace, String name) throws IOException {

        if (this.type != type || (name != null && !name.equals(getName()))) {
            throw new IOException("expected " + type + " " + name + ", found "
                    + parser.getPositionDescription());
        }
    }

    public String getName() {

        return parser.getName();
    }

    /** Reads the text up to the next tag */
    public String readText() throws IOException {

        StringBuffer text = new StringBuffer();
        while (type == 128) {
            text.append(parser.getText());
            next();
        }
        return text.toString();
    }
}
