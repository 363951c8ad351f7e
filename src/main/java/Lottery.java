/*
 * Downloads an XML list of lottery draws over HTTP on a background thread, shows one list entry
 * per draw, and displays a draw's numbers and bonus in a text box when it is chosen. ReadThread
 * appends to the results vector and the draws list in pairs, so list index i matches vector
 * element i, and commandAction depends on that. startApp sets up the display, commands and
 * listeners before starting the thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.kxml.io.XmlReader;

public class Lottery extends MIDlet implements CommandListener {

    /**
     * Used only when the Lottery-URL application property is not set.
     */
    static final String URL =
            "http://203.0.113.10/midlets/lottery.xml";
    private Command mExitCommand;
    private Command mOkCommand;

    /**
     * Detail strings, one per entry in draws and in the same order.
     */
    Vector results = new Vector();
    List draws = new List("Lottery", List.IMPLICIT);
    TextBox textBox = new TextBox("","",256,0);
    Display display;
    Command backCmd = new Command("Back", Command.BACK, 0);

    public void startApp() {

        display = Display.getDisplay(this);
        display.setCurrent(draws);

        // Resumed after pauseApp: the rest is set up already.
        if (mExitCommand != null) {
            return;
        }
        mExitCommand = new Command("Exit", Command.EXIT, 0);
        mOkCommand = new Command("Ok", Command.OK, 0);

        draws.addCommand(mExitCommand);
        draws.addCommand(mOkCommand);

        draws.setCommandListener(this);

        textBox.setCommandListener(this);
        textBox.addCommand(backCmd);

        // This runs only on the first startApp, so resuming does not load the data again.
        new ReadThread(this).start();
    }


    public void pauseApp() {
    }

    public void commandAction(Command c, Displayable s) {

        // An empty list, as while loading, has no selected index.
        if ((c == List.SELECT_COMMAND || c == mOkCommand) && draws.getSelectedIndex() >= 0) {
            int index = draws.getSelectedIndex();
            // The list index can be used on results because every list append is paired with a
            // results append.
            textBox.setString((String)results.elementAt(index));
            display.setCurrent(textBox);
        }
        else if (c == backCmd) {
            display.setCurrent(draws);
        }
        else if (c == mExitCommand) {
            notifyDestroyed();
        }
    }

    public void destroyApp (boolean unconditional) {
    }

    static class ReadThread extends Thread {

        private final Lottery owner;

        ReadThread(Lottery owner) {

            this.owner = owner;
        }

        public void run() {

            try {

                /* get a connection to the URL, or to the Lottery-URL setting where it is set */
                String url = owner.getAppProperty("Lottery-URL");
                HttpConnection c = (HttpConnection) Connector.open(url != null ? url : URL);
                /* grab the data as an inputstream */
                InputStream is = c.openInputStream();
                /* create a reader */
                XmlReader r = new XmlReader(new InputStreamReader(is));
                r.relaxed = true;
                /* skip over the headers */
                r.skip();
                /* 64 = start tag, 16 = end tag, 8 = end of document */
                r.require(64, null, "lottery");
                /* read each draw */
                while (r.skip() != 16) {
                    readDraw(r);
                }
                r.require(16, null, "lottery");
                r.skip();
                r.require(8, null, null);
            }
            catch (Exception e) {
                e.printStackTrace();
                // A failure adds one entry to both results and draws, so indices stay matched; any
                // draws read before the failure stay listed.
                owner.results.addElement(e.toString());
                owner.draws.append("error: " + e, null);
            }
        }

        /** Called to read a single draw from the xml document */
        void readDraw(XmlReader r) throws IOException {

            r.require(64, null, "draw");

            String balls = null;
            String bonus = null;
            String title = null;

            // Reads each child element of the draw; names other than title, numbers and bonus are
            // read and then ignored.
            while (r.skip() != 16) {
                r.require(64, null, null);

                String name = r.getName();
                r.next();
                String value = r.readText();

                if (name.equals("title")) {
                    title = value;
                } else if (name.equals("numbers")) {
                    balls = value;
                } else if (name.equals("bonus")) {
                    bonus = value;
                }
                r.require(16, null, name);
            }
            r.require(16, null, "draw");
            // A draw without numbers or a title is dropped; a missing bonus is still shown, so
            // numbers "1 2 3" with no bonus become "Balls\n1 2 3 \nBONUS\nnull".
            if (balls == null || title == null) {
                return;
            }
            owner.results.addElement("Balls\n" + balls + " \n" + "BONUS\n" + bonus);
            owner.draws.append(title, null);
        }                
    }
}
