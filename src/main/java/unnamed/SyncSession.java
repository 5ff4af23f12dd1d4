/*
 * Keeps a session with one HTTP endpoint: the constructor checks the URL with a GET, start() runs
 * run() on its own thread, and that thread posts queued messages and dispatches the messages in
 * each reply. Messages pass through the queue inherited from PacketQueue; other threads call
 * enqueue(), and run() drains the queue under its lock on every poll. sessionId is learned from
 * the first reply and then sent with every message. close() queues a type 91 message, and the
 * thread ends once that message has been posted. A type 91 reply or a failed request disconnects
 * the chat and calls reset().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

// Polls the server over HTTP: posts the queued packets and dispatches the packets of the reply
public class SyncSession extends PacketQueue implements Runnable {
    /**
     * Five bytes written before every outgoing message and skipped on every incoming frame.
     */
    public final byte[] header = new byte[]{85, 87, 65, 80, 49};
    /**
     * Stays -1 until the first reply supplies the session id; once set, it is not replaced.
     */
    public int sessionId = -1;
    public String url = null;
    /**
     * Set by close(); makes run() stop once the logout message has gone out.
     */
    private boolean stopRequested = false;
    private boolean logoutSent = false;
    /**
     * Time of the last post; after 3000 ms without one, run() posts even when the queue is empty.
     */
    private long lastPostTime = System.currentTimeMillis();
    /**
     * Fails with IOException unless a GET to the URL returns 200; the connection is closed either
     * way.
     */
    public SyncSession(String url) throws IOException {
        this.url = url;
        this.history.clear();
        HttpConnection connection = DataWriter.openConnection(url, DataWriter.connectionMode());
        try {
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != 200) {
                throw new IOException();
            }
        } finally {
            connection.close();
        }
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * The thread does not stop at once: it keeps polling until the type 91 message is written or a
     * round makes no post.
     */
    public void close() {
        stopRequested = true;
        enqueue(new DataWriter((byte)91));
    }

    private void writeMessage(DataWriter message, DataOutputStream output) throws Exception {
        // length counts the 19 bytes of header fields (5 + 4 + 4 + 4 + 2) plus the payload, but
        // not the trailing check byte; the check byte is reset here and fed each field in the
        // order it is written.
        message.finalizeBody();
        int length = 19 + message.payload.length;
        checkByte = 0;
        output.write(header);
        updateChecksum(header);
        output.writeInt(sessionId);
        updateChecksum(sessionId);
        output.writeInt(message.sequence);
        updateChecksum(message.sequence);
        output.writeInt(length);
        updateChecksum(length);
        // Each message is sent as its own frame with a count of 1.
        output.writeShort(1);
        updateChecksum((short)1);
        output.write(message.payload);
        updateChecksum(message.payload);
        output.write(checkByte);
        if (message.type == 91) {
            logoutSent = true;
        }
    }

    /**
     * Reads one reply frame: skips the header, adopts the session id if none is known, and skips
     * the length field. It then parses count messages, tags each with the frame's sequence, and
     * skips the trailing check byte.
     */
    private DataWriter[] readMessages(DataInputStream input) throws Exception {
        input.skipBytes(5);
        int sessionId = input.readInt();
        if (this.sessionId == -1) {
            this.sessionId = sessionId;
        }

        int sequence = input.readInt();
        input.skip(4L);
        short count = input.readShort();
        DataWriter[] messages = new DataWriter[count];

        for(int i = 0; i < count; ++i) {
            messages[i] = new DataWriter(input);
            messages[i].sequence = sequence;
        }

        input.skip(1L);
        return messages;
    }

    public void run() {
        while (true) {
            HttpConnection connection = null;
            DataInputStream input = null;
            DataOutputStream output = null;
            boolean sentData = false;

            try {
                // Polls every 500 ms and posts only when messages are waiting or 3000 ms have
                // passed since the last post.
                Thread.sleep(500L);
                if (this.queue.size() != 0 || System.currentTimeMillis() - this.lastPostTime >= 3000L) {
                    sentData = false;
                    lastPostTime = System.currentTimeMillis();
                    connection = DataWriter.openConnection(url, DataWriter.connectionMode());
                    connection.setRequestMethod(HttpConnection.POST);
                    sentData = true;
                    output = new DataOutputStream(connection.openOutputStream());
                    DataWriter[] messages = null;
                    // If the queue is empty, a type 90 message with sequence 0 is sent so the post
                    // still carries a frame. The queue is copied and emptied under its lock, so
                    // other threads can keep enqueuing.
                    synchronized(queue) {
                        if (this.queue.size() == 0) {
                            DataWriter message = new DataWriter((byte)90);
                            message.setSequence(0);
                            this.enqueue(message);
                        }

                        messages = new DataWriter[this.queue.size()];
                        this.queue.copyInto(messages);
                        this.queue.setSize(0);
                    }

                    for(int i = 0; i < messages.length; ++i) {
                        this.writeMessage(messages[i], output);
                    }

                    // The request body has to be closed before the response code is read.
                    output.close();
                    output = null;
                    if (connection.getResponseCode() != 200) {
                        throw new IOException();
                    }

                    input = new DataInputStream(connection.openInputStream());

                    try {
                        // Frames are read until the stream runs out, which ends in an exception
                        // caught below.
                        while(true) {
                            DataWriter[] responses = this.readMessages(input);

                            for(int i = 0; i < responses.length; ++i) {
                                // A type 91 reply ends the session and the thread. A failure in
                                // one message is ignored, so the rest of the frame is still
                                // dispatched.
                                try {
                                    if (responses[i].type == 91) {
                                        ChatManager.disconnect();
                                        reset();
                                        return;
                                    } else {
                                        dispatch(responses[i]);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // reading stops at the end of the response
                    }
                }
            } catch (Throwable e) {
                // An IOException while not stopping disconnects and ends the thread; other errors
                // are dropped, and the loop retries after the next sleep.
                if (e instanceof IOException) {
                    try {
                        if (!this.stopRequested) {
                            ChatManager.disconnect();
                            reset();
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }

                    if (connection != null) {
                        connection.close();
                    }

                    // Exits once stopping if this round posted nothing or the logout has been
                    // written; if a post went out without the logout, the loop runs again to send
                    // it.
                    if (this.stopRequested && (!sentData || this.logoutSent)) {
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
