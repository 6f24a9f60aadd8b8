// Stand-in for the platform's message push to browser pages: a message sent to a page is printed on standard output
// and kept in memory (sent()) for the page to fetch.
package kd.bos.msgjet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MsgSendFactory {

    public interface MsgSender {
        void send(String pageId, String message);
    }

    private static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return (pageId, message) -> {
            System.out.println("push to page " + pageId + ": " + message);
            SENT.add(new String[] {pageId, message});
        };
    }

    /** The messages sent so far, each {pageId, message}. */
    public static List<String[]> sent() {
        return SENT;
    }
}
