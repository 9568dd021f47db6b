/*
 * Stand-in for the phone network (a device and a carrier's server that cannot be had here): the
 * connection that Connector.open("sms://...") returns in the emulator. A message sent to
 * sms://<this phone's number>:<port> is delivered, with its real payload, to the connection open on
 * that port in this emulator, from sms://<this phone's number>:<port>; the number is the system
 * property "sms.number" (default 5550100). A message to any other number is accepted and goes nowhere.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** The connections open on a port of this emulator, by port. */
    private final static Hashtable ports = new Hashtable();

    private String port;
    private boolean closed = false;
    private MessageListener listener;
    private final Vector received = new Vector();

    /** Opens "sms://:port" to receive on that port, or "sms://number:port" to send. */
    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        String target = name.substring("sms://".length());
        if (target.startsWith(":")) {
            c.port = target.substring(1);
            ports.put(c.port, c);
        }
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        // This stub makes only binary messages and rejects TEXT_MESSAGE, which the Wireless
        // Messaging API also accepts.
        if (!BINARY_MESSAGE.equals(type))
            throw new IllegalArgumentException(type);
        return new Sms(address, null, null);
    }

    public int numberOfSegments(Message msg) {
        // This stub always gives one segment, unlike the Wireless Messaging API, which counts the
        // segments the payload needs and gives 0 when it cannot be sent.
        return 1;
    }

    /**
     * Sends through the network: when the address's number is this phone's, the connection open on
     * the address's port receives it; a message to another number goes nowhere here.
     */
    public void send(Message msg) throws IOException {
        if (closed)
            throw new IOException("connection closed");
        String address = msg.getAddress();
        int colon = address.lastIndexOf(':');
        String targetPort = address.substring(colon + 1);
        String number = System.getProperty("sms.number", "5550100");
        byte[] payload = ((BinaryMessage) msg).getPayloadData();
        Connection target = (Connection) ports.get(targetPort);
        if (target == null || !address.substring("sms://".length(), colon).equals(number))
            return;
        String from = "sms://" + number + ":" + targetPort;
        target.deliver(new Sms(from, (byte[]) payload.clone(), new Date()));
    }

    private void deliver(Sms sms) {
        MessageListener l;
        synchronized (received) {
            received.addElement(sms);
            received.notifyAll();
            l = listener;
        }
        if (l != null)
            l.notifyIncomingMessage(this);
    }

    /** Hands over the next delivered message, waiting for one. */
    public Message receive() throws IOException {
        synchronized (received) {
            while (received.isEmpty()) {
                if (closed)
                    throw new IOException("connection closed");
                try {
                    received.wait();
                } catch (InterruptedException e) {
                    throw new IOException(e.toString());
                }
            }
            Message m = (Message) received.firstElement();
            received.removeElementAt(0);
            return m;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public void close() throws IOException {
        closed = true;
        if (port != null && ports.get(port) == this)
            ports.remove(port);
        synchronized (received) {
            received.notifyAll();
        }
    }

    /** A binary SMS: address, payload and time of sending. */
    final static class Sms implements BinaryMessage {
        private String address;
        private byte[] payload;
        private final Date timestamp;

        Sms(String address, byte[] payload, Date timestamp) {
            this.address = address;
            this.payload = payload;
            this.timestamp = timestamp;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            payload = data;
        }
    }
}
