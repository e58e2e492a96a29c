/*
 * Stand-in for the amsip SIP/media engine, which cannot be had here. SIP signalling is real and
 * handed to JAIN-SIP (REGISTER with digest challenges, INVITE/ACK/BYE/CANCEL, INFO DTMF, UDP or
 * TCP); media (audio, video, RTP DTMF, BFCP floor) is plain state with no RTP behind it.
 */
package com.beldanix.amsip;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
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
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class AmsipTask implements SipListener {

	/** What the engine reports to the application. */
	public interface EventListener {
		void onRegistration(int rid, String remoteUri, int code, String reason);

		/** An INVITE arrived; answer it with amsessionanswer(id, id, code, media). */
		void onIncomingCall(int id, String remoteUri, String displayName);

		/** A final or provisional answer to an outgoing INVITE (code 0: no answer in time). */
		void onCallAnswer(int id, int code, String reason);

		/** The far side ended (BYE) or cancelled (CANCEL) the call. */
		void onCallClosed(int id);
	}

	/** Non-zero when the last start failed, e.g. the port is taken. */
	public static int global_failure = 0;
	private static AmsipTask current;

	private final SipStack stack;
	private final SipProvider provider;
	private final ListeningPoint point;
	private final AddressFactory addresses;
	private final HeaderFactory headers;
	private final MessageFactory messages;
	private final EventListener listener;
	private final String transport;
	private String user = "ezmeetup", password = "", domain;
	private Request registration;
	private volatile CountDownLatch unregistered;
	private long cseq = 1;
	private static final AtomicInteger ids = new AtomicInteger(0);

	/** One call: its dialog, the transaction still open, and what the far side offered. */
	static class Session {
		Dialog dialog;
		ServerTransaction invite;
		ClientTransaction outgoing;
		String remoteSdp = "";
	}

	final Map<Integer, Session> sessions = Collections.synchronizedMap(new HashMap<Integer, Session>());
	int lastSession = -1;
	int bfcpToken = -1;
	private boolean bfcpStarted;

	public static AmsipTask getAmsipTask() {
		return current;
	}

	/**
	 * Starts the engine listening on port with transport ("UDP" or "TCP"); requests leave through
	 * outboundProxy ("host[:port]") when one is given. Returns null, with global_failure set, when
	 * the engine cannot start; getAmsipTask then answers the failed engine, which has no stack.
	 */
	public static synchronized AmsipTask start(String transport, int port, String outboundProxy, EventListener listener) {
		try {
			current = new AmsipTask(transport, port, outboundProxy, listener);
			global_failure = 0;
			return current;
		} catch (Exception e) {
			current = new AmsipTask(listener);
			global_failure = 1;
			return null;
		}
	}

	/** An engine whose start failed. */
	private AmsipTask(EventListener listener) {
		this.listener = listener;
		transport = null;
		stack = null;
		provider = null;
		point = null;
		addresses = null;
		headers = null;
		messages = null;
	}

	private AmsipTask(String transport, int port, String outboundProxy, EventListener listener) throws Exception {
		this.transport = "TCP".equalsIgnoreCase(transport) ? "tcp" : "udp";
		this.listener = listener;
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "amsip" + ids.incrementAndGet());
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		if (outboundProxy != null && outboundProxy.length() > 0) {
			p.setProperty("javax.sip.OUTBOUND_PROXY", withPort(outboundProxy) + "/" + this.transport);
		}
		// Made directly rather than through SipFactory, whose reflection may use another class loader.
		stack = new SipStackImpl(p);
		addresses = new AddressFactoryImpl();
		headers = new HeaderFactoryImpl();
		messages = new MessageFactoryImpl();
		try {
			point = stack.createListeningPoint(localAddress(), port, this.transport);
			provider = stack.createSipProvider(point);
			provider.addSipListener(this);
		} catch (Exception e) {
			stack.stop();
			throw e;
		}
	}

	private static String withPort(String host) {
		return host.contains(":") ? host : host + ":5060";
	}

	/** The first address of this machine that is up and not loopback, else loopback. */
	private static String localAddress() throws Exception {
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (n.isUp() && !a.isLoopbackAddress() && a instanceof Inet4Address) {
					return a.getHostAddress();
				}
			}
		}
		return "127.0.0.1";
	}

	public int getPort() {
		return point.getPort();
	}

	/** Registers user@server with password; the answer goes to onRegistration. */
	public int register(String user, String password, String server, int expires) {
		this.user = user;
		this.password = password;
		this.domain = server;
		try {
			SipURI aor = uri(user, server);
			registration = request(Request.REGISTER, uri(null, server), aor, aor, null);
			registration.addHeader(headers.createExpiresHeader(expires));
			provider.getNewClientTransaction(registration).sendRequest();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Removes the registration made by register, when there is one, and waits until the registrar
	 * has answered it (a challenge is answered first), at most the transaction timeout.
	 */
	public void unregister() {
		if (registration != null) {
			unregistered = new CountDownLatch(1);
			if (register(user, password, domain, 0) == 0) {
				try {
					unregistered.await(32, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			registration = null;
		}
	}

	/** Stops listening and closes the engine. */
	public synchronized void close() {
		provider.removeSipListener(this);
		try {
			stack.stop();
		} catch (NullPointerException listenerThreadNotYetRunning) {
			// A UDP listener stopped before its thread ran fails after closing its socket and
			// leaving the stack; stopping again stops the rest.
			stack.stop();
		}
		if (current == this) {
			current = null;
		}
	}

	/** sip:user@host[:port] on this engine's transport. */
	private SipURI uri(String user, String hostPort) throws Exception {
		String[] hp = hostPort.split(":");
		SipURI u = addresses.createSipURI(user, hp[0]);
		if (hp.length > 1) {
			u.setPort(Integer.parseInt(hp[1]));
		}
		u.setTransportParam(transport);
		return u;
	}

	private Request request(String method, SipURI target, SipURI from, SipURI to, String body) throws Exception {
		Address fromAddress = addresses.createAddress(from);
		Request r = messages.createRequest(target, method,
				provider.getNewCallId(),
				headers.createCSeqHeader(cseq++, method),
				headers.createFromHeader(fromAddress, Long.toHexString(System.nanoTime())),
				headers.createToHeader(addresses.createAddress(to), null),
				Collections.singletonList(headers.createViaHeader(point.getIPAddress(), point.getPort(), transport, null)),
				headers.createMaxForwardsHeader(70));
		r.addHeader(contact());
		if (body != null) {
			r.setContent(body, headers.createContentTypeHeader("application", "sdp"));
		}
		return r;
	}

	private ContactHeader contact() throws Exception {
		SipURI uri = addresses.createSipURI(user, point.getIPAddress());
		uri.setPort(point.getPort());
		uri.setTransportParam(transport);
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	private String sdp() {
		String ip = point.getIPAddress();
		return "v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
				+ "m=audio 40000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
				+ "m=video 40002 RTP/AVP 96\r\nb=AS:512\r\na=rtpmap:96 H264/90000\r\n"
				+ "m=application 40004 TCP/BFCP *\r\na=floorctrl:c-s\r\n";
	}

	/**
	 * Calls target, "user@host[:port]" or "host[:port]". Returns the call's id (tid, did and cid
	 * alike), or a negative number when the INVITE cannot be sent.
	 */
	public int amsessionstart(String target) {
		try {
			String[] parts = target.split("@", 2);
			SipURI to = uri(parts.length == 2 ? parts[0] : null, parts[parts.length - 1]);
			SipURI from = uri(user, domain != null ? domain : point.getIPAddress());
			Request invite = request(Request.INVITE, to, from, to, sdp());
			Session s = new Session();
			s.outgoing = provider.getNewClientTransaction(invite);
			s.dialog = s.outgoing.getDialog();
			int id = ids.incrementAndGet();
			s.outgoing.setApplicationData(id);
			sessions.put(id, s);
			lastSession = id;
			s.outgoing.sendRequest();
			return id;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Answers an incoming call: 1xx, 2xx (with an SDP answer) or a refusal. */
	public int amsessionanswer(int tid, int did, int code, int enableMedia) {
		Session s = sessions.get(did);
		if (s == null || s.invite == null) {
			return -1;
		}
		try {
			Response r = messages.createResponse(code, s.invite.getRequest());
			if (code >= 200 && code < 300) {
				r.addHeader(contact());
				r.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
			}
			if (code > 100 && ((ToHeader) r.getHeader(ToHeader.NAME)).getTag() == null) {
				((ToHeader) r.getHeader(ToHeader.NAME)).setTag(Integer.toHexString(did));
			}
			s.invite.sendResponse(r);
			if (code >= 200) {
				s.invite = null;
			}
			if (code >= 300) {
				sessions.remove(did);
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Ends a call: BYE once established, CANCEL while an outgoing call rings, or the given refusal
	 * for an incoming call not yet answered.
	 */
	public int amsessionstop(int cid, int did, int code) {
		Session s = sessions.remove(did);
		if (s == null) {
			return -1;
		}
		try {
			if (s.invite != null) {
				s.invite.sendResponse(messages.createResponse(code, s.invite.getRequest()));
			} else if (s.dialog != null && s.dialog.getState() == DialogState.CONFIRMED) {
				s.dialog.sendRequest(provider.getNewClientTransaction(s.dialog.createRequest(Request.BYE)));
			} else if (s.outgoing != null) {
				provider.getNewClientTransaction(s.outgoing.createCancel()).sendRequest();
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The engine still holds the call: not yet ended or refused. */
	public boolean amsessionexists(int did) {
		return sessions.containsKey(did);
	}

	/** Sends a DTMF digit in an INFO request of the call's dialog. */
	public int amsessionsenddtmfwithduration(int did, String dtmf, int duration) {
		Session s = sessions.get(did);
		if (s == null || s.dialog == null || s.dialog.getState() != DialogState.CONFIRMED) {
			return -1;
		}
		try {
			Request info = s.dialog.createRequest(Request.INFO);
			info.setContent("Signal=" + dtmf + "\r\nDuration=" + duration + "\r\n",
					headers.createContentTypeHeader("application", "dtmf-relay"));
			s.dialog.sendRequest(provider.getNewClientTransaction(info));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	// Media: a device and renderer; only their state is kept.
	public int amsessionhold(int did, String holdmusic) { return sessions.containsKey(did) ? 0 : -1; }
	public int amsessionoffhold(int did) { return sessions.containsKey(did) ? 0 : -1; }
	public int amsessionmute(int did) { AudioInput.muted = true; return 0; }
	public int amsessionunmute(int did) { AudioInput.muted = false; return 0; }
	public int amsessionaddvideo(int did) { return sessions.containsKey(did) ? 0 : -1; }
	public int amsessionsendrtpdtmf(int did, String dtmf) { return sessions.containsKey(did) ? 0 : -1; }
	public void setbfcpflag(int flag) { }

	/** 0 while the current call's dialog is confirmed. */
	public int amconnectdetect() {
		Session s = sessions.get(lastSession);
		return s != null && s.dialog != null && s.dialog.getState() == DialogState.CONFIRMED ? 0 : -1;
	}

	/** The b=AS of the far side's video, 0 without one. */
	public int getremotevideobitrate() {
		Session s = sessions.get(lastSession);
		if (s == null) {
			return 0;
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("m=video[^\\n]*\\n(?:[^m][^\\n]*\\n)*?b=AS:(\\d+)").matcher(s.remoteSdp);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** Succeeds when the far side's SDP offered BFCP. */
	public int startbfcpcall(int id) {
		Session s = sessions.get(lastSession);
		bfcpStarted = s != null && s.remoteSdp.contains("BFCP");
		return bfcpStarted ? 0 : -1;
	}

	public int closebfcpcall(int id) {
		bfcpStarted = false;
		bfcpToken = -1;
		return 0;
	}

	/** This side takes the floor and sends content (token 1). */
	public int showbfcpcontenthandle() {
		if (!bfcpStarted) {
			return -1;
		}
		bfcpToken = 1;
		return 0;
	}

	public int hidebfcpcontenthandle() {
		bfcpToken = -1;
		return 0;
	}

	/** 1: this side sends content; 0: the far side does; -1: nobody. */
	public int getbfcptokenid() {
		return bfcpToken;
	}

	// SipListener

	public void processRequest(RequestEvent event) {
		Request r = event.getRequest();
		try {
			ServerTransaction tx = event.getServerTransaction();
			if (tx == null && !Request.ACK.equals(r.getMethod())) {
				tx = provider.getNewServerTransaction(r);
			}
			if (Request.INVITE.equals(r.getMethod())) {
				Session s = new Session();
				s.invite = tx;
				s.dialog = tx.getDialog();
				s.remoteSdp = r.getRawContent() == null ? "" : new String(r.getRawContent());
				int id = ids.incrementAndGet();
				sessions.put(id, s);
				lastSession = id;
				Address from = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress();
				listener.onIncomingCall(id, from.getURI().toString(), from.getDisplayName());
			} else if (Request.BYE.equals(r.getMethod()) || Request.CANCEL.equals(r.getMethod())) {
				tx.sendResponse(messages.createResponse(Response.OK, r));
				int id = idOf(event.getDialog());
				Session s = sessions.remove(id);
				if (s != null && s.invite != null) {
					s.invite.sendResponse(messages.createResponse(Response.REQUEST_TERMINATED, s.invite.getRequest()));
				}
				if (id >= 0) {
					listener.onCallClosed(id);
				}
			} else if (!Request.ACK.equals(r.getMethod())) {
				tx.sendResponse(messages.createResponse(Response.OK, r));
			}
		} catch (Exception ignored) {
		}
	}

	private int idOf(Dialog dialog) {
		synchronized (sessions) {
			for (Map.Entry<Integer, Session> e : sessions.entrySet()) {
				if (e.getValue().dialog == dialog || (dialog != null && e.getValue().dialog != null
						&& dialog.getCallId().getCallId().equals(e.getValue().dialog.getCallId().getCallId()))) {
					return e.getKey();
				}
			}
		}
		return -1;
	}

	public void processResponse(ResponseEvent event) {
		Response r = event.getResponse();
		ClientTransaction tx = event.getClientTransaction();
		String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
		int code = r.getStatusCode();
		try {
			if ((code == 401 || code == 407) && tx != null && tx.getRequest().getHeader("Authorization") == null
					&& tx.getRequest().getHeader("Proxy-Authorization") == null) {
				ClientTransaction retry = authorize(r, tx);
				retry.setApplicationData(tx.getApplicationData());
				if (Request.REGISTER.equals(method)) {
					registration = retry.getRequest();
				} else {
					Session s = sessions.get(tx.getApplicationData());
					if (s != null) {
						s.outgoing = retry;
						s.dialog = retry.getDialog();
					}
				}
				retry.sendRequest();
				return;
			}
			if (Request.REGISTER.equals(method)) {
				if (code >= 200 && ((javax.sip.header.ExpiresHeader) tx.getRequest().getHeader("Expires")).getExpires() > 0) {
					listener.onRegistration(0, ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().getURI().toString(), code, r.getReasonPhrase());
				} else if (code >= 200 && unregistered != null) {
					unregistered.countDown();
				}
			} else if (Request.INVITE.equals(method) && tx != null) {
				Integer id = (Integer) tx.getApplicationData();
				Session s = sessions.get(id);
				if (s == null) {
					return;
				}
				if (code >= 200 && code < 300) {
					s.dialog = event.getDialog();
					s.remoteSdp = r.getRawContent() == null ? "" : new String(r.getRawContent());
					s.dialog.sendAck(s.dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
				} else if (code >= 300) {
					sessions.remove(id);
				}
				listener.onCallAnswer(id, code, r.getReasonPhrase());
			}
		} catch (Exception ignored) {
		}
	}

	/** The challenged request again, with digest credentials (RFC 2617) for the challenge. */
	private ClientTransaction authorize(Response r, ClientTransaction tx) throws Exception {
		boolean proxy = r.getStatusCode() == 407;
		WWWAuthenticateHeader c = (WWWAuthenticateHeader) r.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
		Request q = (Request) tx.getRequest().clone();
		q.removeHeader(ViaHeader.NAME);
		q.addHeader(headers.createViaHeader(point.getIPAddress(), point.getPort(), transport, null));
		((CSeqHeader) q.getHeader(CSeqHeader.NAME)).setSeqNumber(cseq++);
		AuthorizationHeader a = proxy ? headers.createProxyAuthorizationHeader("Digest") : headers.createAuthorizationHeader("Digest");
		a.setUsername(user);
		a.setRealm(c.getRealm());
		a.setNonce(c.getNonce());
		a.setURI(q.getRequestURI());
		a.setAlgorithm("MD5");
		String ha1 = md5(user + ":" + c.getRealm() + ":" + password);
		String ha2 = md5(q.getMethod() + ":" + q.getRequestURI());
		if (c.getQop() != null) {
			String cnonce = Long.toHexString(System.nanoTime());
			a.setQop("auth");
			a.setNonceCount(1);
			a.setCNonce(cnonce);
			a.setResponse(md5(ha1 + ":" + c.getNonce() + ":00000001:" + cnonce + ":auth:" + ha2));
		} else {
			a.setResponse(md5(ha1 + ":" + c.getNonce() + ":" + ha2));
		}
		q.addHeader(a);
		return provider.getNewClientTransaction(q);
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public void processTimeout(TimeoutEvent event) {
		ClientTransaction tx = event.getClientTransaction();
		if (tx == null) {
			return;
		}
		if (Request.REGISTER.equals(tx.getRequest().getMethod())) {
			listener.onRegistration(0, tx.getRequest().getRequestURI().toString(), 408, "Request Timeout");
		} else if (Request.INVITE.equals(tx.getRequest().getMethod()) && tx.getApplicationData() != null) {
			sessions.remove(tx.getApplicationData());
			listener.onCallAnswer((Integer) tx.getApplicationData(), 408, "Request Timeout");
		}
	}

	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
