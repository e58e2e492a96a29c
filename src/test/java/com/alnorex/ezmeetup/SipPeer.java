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

/**
 * A SIP peer on 127.0.0.1 for the tests: a registrar that challenges and accepts only the right
 * password, and a phone that answers INVITEs, hangs up, and calls or cancels.
 */
public class SipPeer implements SipListener {

    /**
     * Chosen once, before the constructor body runs, so the stack name, listening point, Via and
     * Contact headers all use the same port.
     */
    final int port = freePort();
    private final SipStack stack;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final String password;
    /** Bindings held: an accepted REGISTER adds one, an accepted one with Expires 0 removes them all. */
    volatile int registrations;
    /** Methods received and final codes received, in order. */
    final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /** The answer this phone gives an INVITE; 0 leaves it ringing. */
    volatile int answer = 200;
    /** The b=AS of the video this phone answers with; 64 makes the call audio-only. */
    volatile int videoBitrate = 64;
    private SipProvider provider;
    private javax.sip.ClientTransaction outgoing;
    private javax.sip.Dialog dialog;

    public SipPeer(String password) throws Exception {
        this.password = password;
        Properties p = new Properties();
        // Each stack is named after its port, so two peers in one JVM get separate stacks.
        p.setProperty("javax.sip.STACK_NAME", "peer" + port);
        stack = new gov.nist.javax.sip.SipStackImpl(p);
        headers = new gov.nist.javax.sip.header.HeaderFactoryImpl();
        messages = new gov.nist.javax.sip.message.MessageFactoryImpl();
        ListeningPoint point = stack.createListeningPoint("127.0.0.1", port, "udp");
        provider = stack.createSipProvider(point);
        provider.addSipListener(this);
    }

    /**
     * Binding port 0 makes the OS pick an unused UDP port; the socket is closed again so the
     * caller can bind that number.
     */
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
            // A request outside an existing transaction has none attached, so one is created here
            // to send the response through.
            ServerTransaction tx = event.getServerTransaction() != null ? event.getServerTransaction()
                    : ((SipProvider) event.getSource()).getNewServerTransaction(r);
            seen.add(r.getMethod());
            // An ACK is recorded in seen but gets no response, as SIP sends no reply to ACK.
            if (r.getMethod().equals(Request.ACK)) {
                return;
            }
            if (r.getMethod().equals(Request.INVITE)) {
                // 180 Ringing always goes out first; with answer at 0 the INVITE stays in that
                // state, so the other side can test cancelling a ringing call.
                tx.sendResponse(messages.createResponse(Response.RINGING, r));
                if (answer > 0) {
                    Response ok = messages.createResponse(answer, r);
                    ((javax.sip.header.ToHeader) ok.getHeader("To")).setTag("peer");
                    ok.addHeader(headers.createContactHeader(new gov.nist.javax.sip.address.AddressFactoryImpl().createAddress("sip:peer@" + address())));
                    // The SDP offers video with b=AS taken from videoBitrate and a BFCP
                    // application line; for example, the default 64 makes the call audio-only.
                    ok.setContent("v=0\r\nm=video 5000 RTP/AVP 96\r\nb=AS:" + videoBitrate + "\r\nm=application 5002 TCP/BFCP *\r\n",
                            headers.createContentTypeHeader("application", "sdp"));
                    tx.sendResponse(ok);
                    // Kept so hangUp can send a BYE on the call this peer answered.
                    dialog = tx.getDialog();
                }
                return;
            }
            // Every method except INVITE, ACK and REGISTER (BYE and CANCEL, for example) is simply
            // accepted with 200.
            if (!r.getMethod().equals(Request.REGISTER)) {
                tx.sendResponse(messages.createResponse(Response.OK, r));
                return;
            }
            if (r.getHeader("Authorization") == null) {
                Response challenge = messages.createResponse(Response.UNAUTHORIZED, r);
                javax.sip.header.WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
                www.setRealm("127.0.0.1");
                // The nonce is the current nanoTime in hex; authentic() does not compare it with
                // the one issued, only uses it in the hash.
                www.setNonce(Long.toHexString(System.nanoTime()));
                www.setAlgorithm("MD5");
                challenge.addHeader(www);
                tx.sendResponse(challenge);
            } else if (authentic((javax.sip.header.AuthorizationHeader) r.getHeader("Authorization"), r.getMethod())) {
                // An Expires above 0 adds a binding; Expires 0 resets the count, so two
                // registrations followed by one unregister leave 0.
                registrations = ((javax.sip.header.ExpiresHeader) r.getHeader("Expires")).getExpires() > 0 ? registrations + 1 : 0;
                tx.sendResponse(messages.createResponse(Response.OK, r));
            } else {
                tx.sendResponse(messages.createResponse(Response.FORBIDDEN, r));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean authentic(javax.sip.header.AuthorizationHeader a, String method) throws Exception {
        // Digest without qop: the response must equal MD5(HA1:nonce:HA2), where HA1 hashes user,
        // realm and this peer's password and HA2 hashes method and URI.
        String ha1 = md5(a.getUsername() + ":" + a.getRealm() + ":" + password);
        String ha2 = md5(method + ":" + a.getURI());
        return md5(ha1 + ":" + a.getNonce() + ":" + ha2).equals(a.getResponse());
    }

    private static String md5(String text) throws Exception {
        // BigInteger with sign 1 keeps the digest positive, and %032x pads it back to 32 hex
        // digits when the top byte is small, e.g. a leading 0x0a would otherwise lose its zero.
        return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** Calls target ("sip:user@host:port") with an SDP offer. */
    public void call(String target) throws Exception {
        gov.nist.javax.sip.address.AddressFactoryImpl addresses = new gov.nist.javax.sip.address.AddressFactoryImpl();
        javax.sip.address.URI to = addresses.createURI(target);
        // The INVITE carries CSeq 1, a From tag "c1", a To with no tag (the callee adds one), a
        // Via naming this peer's port and Max-Forwards 70.
        Request invite = messages.createRequest(to, Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress("sip:carol@" + address()), "c1"),
                headers.createToHeader(addresses.createAddress(to), null),
                java.util.Collections.singletonList(headers.createViaHeader("127.0.0.1", port, "udp", null)),
                headers.createMaxForwardsHeader(70));
        invite.addHeader(headers.createContactHeader(addresses.createAddress("sip:carol@" + address())));
        invite.setContent("v=0\r\nm=audio 5004 RTP/AVP 0\r\n", headers.createContentTypeHeader("application", "sdp"));
        // The client transaction is kept because cancel() builds its CANCEL from it.
        outgoing = provider.getNewClientTransaction(invite);
        outgoing.sendRequest();
    }

    /**
     * Requires a prior call(); the CANCEL matches that INVITE and goes out in its own client
     * transaction.
     */
    public void cancel() throws Exception {
        provider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
    }

    /** Ends the answered call with a BYE. */
    public void hangUp() throws Exception {
        // Uses whichever dialog was stored last, from answering an INVITE or from a 200 to this
        // peer's own call.
        dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
    }

    public void processResponse(ResponseEvent event) {
        try {
            Response r = event.getResponse();
            javax.sip.header.CSeqHeader cseq = (javax.sip.header.CSeqHeader) r.getHeader("CSeq");
            // Only final responses are recorded, as their status code in text, so seen mixes
            // method names with entries such as "200".
            if (r.getStatusCode() >= 200) {
                seen.add(String.valueOf(r.getStatusCode()));
            }
            // A 2xx to an INVITE must be acknowledged by the caller; the ACK reuses the INVITE's
            // CSeq number, and the dialog is kept for hangUp.
            if (cseq.getMethod().equals(Request.INVITE) && r.getStatusCode() == 200) {
                dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Timeouts, I/O errors and terminations are ignored; tests notice them only through what seen
     * lacks.
     */
    public void processTimeout(TimeoutEvent event) { }
    public void processIOException(IOExceptionEvent event) { }
    public void processTransactionTerminated(TransactionTerminatedEvent event) { }
    public void processDialogTerminated(DialogTerminatedEvent event) { }
}
