package com.alnorex.ezmeetup;

import java.net.DatagramSocket;
import java.util.Properties;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** A SIP registrar on 127.0.0.1 for the tests: it challenges, then accepts only the right password. */
public class SipPeer implements SipListener {

    final int port = freePort();
    private final SipStack stack;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final String password;
    volatile int registrations;

    public SipPeer(String password) throws Exception {
        this.password = password;
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "peer" + port);
        stack = new gov.nist.javax.sip.SipStackImpl(p);
        headers = new gov.nist.javax.sip.header.HeaderFactoryImpl();
        messages = new gov.nist.javax.sip.message.MessageFactoryImpl();
        ListeningPoint point = stack.createListeningPoint("127.0.0.1", port, "udp");
        SipProvider provider = stack.createSipProvider(point);
        provider.addSipListener(this);
    }

    static int freePort() {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    public void close() {
        stack.stop();
    }

    @Override
    public void processRequest(RequestEvent event) {
        try {
            Request r = event.getRequest();
            ServerTransaction tx = event.getServerTransaction() != null ? event.getServerTransaction()
                    : ((SipProvider) event.getSource()).getNewServerTransaction(r);
            if (r.getHeader("Authorization") == null) {
                Response challenge = messages.createResponse(Response.UNAUTHORIZED, r);
                javax.sip.header.WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
                www.setRealm("127.0.0.1");
                www.setNonce(Long.toHexString(System.nanoTime()));
                www.setAlgorithm("MD5");
                challenge.addHeader(www);
                tx.sendResponse(challenge);
            } else if (authentic((javax.sip.header.AuthorizationHeader) r.getHeader("Authorization"), r.getMethod())) {
                registrations++;
                tx.sendResponse(messages.createResponse(Response.OK, r));
            } else {
                tx.sendResponse(messages.createResponse(Response.FORBIDDEN, r));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean authentic(javax.sip.header.AuthorizationHeader a, String method) throws Exception {
        String ha1 = md5(a.getUsername() + ":" + a.getRealm() + ":" + password);
        String ha2 = md5(method + ":" + a.getURI());
        return md5(ha1 + ":" + a.getNonce() + ":" + ha2).equals(a.getResponse());
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    public void processResponse(ResponseEvent event) { }
    public void processTimeout(TimeoutEvent event) { }
    public void processIOException(IOExceptionEvent event) { }
    public void processTransactionTerminated(TransactionTerminatedEvent event) { }
    public void processDialogTerminated(DialogTerminatedEvent event) { }
}
