// Stand-in for the platform's message push to browser pages: a message sent to a page is logged and kept in memory
// (sent()) for the page to fetch.
package kd.bos.msgjet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MsgSendFactory {

    public interface MsgSender {
        void send(String pageId, String message);
    }

    private static final Log LOG = LogFactory.getLog(MsgSendFactory.class);
    private static final List<String[]> SENT = new CopyOnWriteArrayList<>();

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return (pageId, message) -> {
            LOG.info("push to page " + pageId + ": " + message);
            SENT.add(new String[] {pageId, message});
        };
    }

    /** The messages sent so far, each {pageId, message}. */
    public static List<String[]> sent() {
        return SENT;
    }
}
