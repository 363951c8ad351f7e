/*
 * Serves a fixed XML feed from a local HTTP server, points Lottery at it through a temporary JAD
 * property, and runs the MIDlet once in headless MicroEmulator. Every test shares that one MIDlet
 * and drives it through commandAction, then polls the Display until the expected screen is
 * current. Tests run in name order, so the exit test comes last, and choose first returns to the
 * list so no test depends on the screen left by the one before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Runs Lottery once in MicroEmulator, with no display, on a feed served from 127.0.0.1 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LotteryTest {

    /**
     * The tests expect "Second", the later of the second draw's two titles, to be listed. They
     * expect the fifth draw, with a tag inside its title, to give the one error entry.
     */
    static final String FEED = "<?xml version=\"1.0\"?>\n<lottery>\n"
            + "<draw><numbers>1 2</numbers><extra>x</extra><title>First</title><bonus>3</bonus></draw>\n"
            + "<draw><title>Old</title><numbers>4</numbers><title>Second</title></draw>\n"
            + "<draw><title>No numbers</title></draw>\n"
            + "<draw><numbers>5</numbers></draw>\n"
            + "<draw><title>Bad <b/></title><numbers>6</numbers></draw>\n</lottery>";

    static Lottery lottery;

    @BeforeClass
    public static void startMidlet() throws Exception {

        // Port 0 lets the system pick a free port, which is read back for the JAD.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // FEED is all ASCII, so its char length equals the byte count sent.
            exchange.sendResponseHeaders(200, FEED.length());
            exchange.getResponseBody().write(FEED.getBytes());
            exchange.close();
        });
        server.start();
        File jad = File.createTempFile("lottery", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("Lottery-URL: http://127.0.0.1:" + server.getAddress().getPort() + "/\n");
        }
        // The record store is kept in memory, and the MIDlet is loaded with the system class
        // loader.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "Lottery"});
        lottery = (Lottery) MIDletBridge.getCurrentMIDlet();
        // Three entries are the two complete draws plus the error entry.
        waitFor(() -> lottery.draws.size() == 3);
    }

    @Test
    public void backShowsTheListAgain() throws Exception {

        choose(command("mOkCommand"), 1);
        lottery.commandAction(lottery.backCmd, lottery.textBox);
        waitFor(() -> current() == lottery.draws);
    }

    @Test
    public void listShowsTheTitlesOfCompleteDrawsInOrder() throws Exception {

        assertEquals("First", lottery.draws.getString(0));
        assertEquals("Second", lottery.draws.getString(1));
        /* and keeps its commands on a resume */
        Command ok = command("mOkCommand");
        lottery.pauseApp();
        // Pausing and resuming must leave the OK command still working on the list.
        lottery.startApp();
        choose(ok, 1);
    }

    @Test
    public void malformedContentAddsOneErrorEntryAfterTheDrawsRead() throws Exception {

        choose(List.SELECT_COMMAND, 2);
        String error = lottery.textBox.getString();
        assertTrue(error, error.startsWith("java.io.IOException: "));
        // The error entry shows the same text as the TextBox, prefixed with "error: ".
        assertEquals("error: " + error, lottery.draws.getString(2));
    }

    @Test
    public void okShowsTheDrawsNumbersAndBonus() throws Exception {

        choose(command("mOkCommand"), 0);
        assertEquals("Balls\n1 2 \nBONUS\n3", lottery.textBox.getString());
        /* and does nothing on an empty list */
        lottery.draws.deleteAll();
        // With no entry selected, this call must simply return without throwing.
        lottery.commandAction(command("mOkCommand"), lottery.draws);
    }

    /* Named to run last: after it there is no MIDlet. */
    @Test
    public void thenExitDestroysTheMidlet() throws Exception {

        lottery.commandAction(command("mExitCommand"), lottery.draws);
        // A null context means the MIDlet has been destroyed.
        waitFor(() -> MIDletBridge.getMIDletContext(lottery) == null);
    }

    /** Picks entry index with c from the list, and waits for the TextBox */
    static void choose(Command c, int index) throws Exception {

        // Going back first makes the list current whatever screen the last step left.
        lottery.commandAction(lottery.backCmd, lottery.textBox);
        waitFor(() -> current() == lottery.draws);
        lottery.draws.setSelectedIndex(index, true);
        lottery.commandAction(c, lottery.draws);
        waitFor(() -> current() == lottery.textBox);
    }

    static Command command(String name) throws Exception {

        Field f = Lottery.class.getDeclaredField(name);
        // setAccessible lets the test read the field even if it is private.
        f.setAccessible(true);
        return (Command) f.get(lottery);
    }

    static Object current() {

        return Display.getDisplay(lottery).getCurrent();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {

        // This polls up to 100 times at 100 ms, about ten seconds, before the final check fails.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", done.call());
    }
}
