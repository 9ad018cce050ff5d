// Stand-in for the CAA provisioning server, which cannot be had here: it is not the real server.
// It keeps a directory in memory and answers the SOAP 1.1 CAARequestMessage that LdapAgent sends.
// Start with the JDK alone: java stubs/CaaServer.java PORT [KEYSTORE PASSWORD]
// (HTTP on the loopback address, or HTTPS with that PKCS12 key store). No credential check, no persistence.

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class CaaServer {

	// One user or group of the directory
	static class Entry {
		String type, mailNode, host;
		Map<String, String> attributes = new LinkedHashMap<>();
		Map<String, String> limits = new LinkedHashMap<>();
		Set<String> members = new LinkedHashSet<>();
	}

	// Entries by their GLOBAL-UNIQUE-ID
	static final Map<String, Entry> directory = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length > 2) {
			// HTTPS with the key of the PKCS12 key store
			char[] password = args[2].toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(args[1])) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", CaaServer::handle);
		server.start();
		System.out.println("CAA stand-in listening on " + (args.length > 2 ? "https" : "http") + "://localhost:" + args[0] + "/");
	}

	// One request: a response message, or a Fault that says why
	static void handle(HttpExchange exchange) throws IOException {
		String function = "?";
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
			Element message = first(doc.getDocumentElement(), "CAARequestMessage");
			if (message == null) throw new Exception("no CAARequestMessage");
			Element fn = first(message, "FunctionName");
			if (fn == null) throw new Exception("no FunctionName");
			function = fn.getTextContent().trim();
			Element params = first(message, function + "Parameters");
			String result;
			synchronized (directory) {
				result = perform(function, message, params == null ? doc.createElement("none") : params);
			}
			body = "<caa:CAAResponseMessage xmlns:caa=\"http://www.rensanor.com/caa\"><FunctionName>" + escape(function)
				+ "</FunctionName>" + result + "</caa:CAAResponseMessage>";
			System.out.println(function + ": ok");
		} catch (Exception e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(e.getMessage())
				+ "</faultstring></SOAP-ENV:Fault>";
			System.out.println(function + ": fault: " + e.getMessage());
		}
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	// Carry out a function on the directory
	static String perform(String function, Element message, Element params) throws Exception {
		Map<String, String> entities = new LinkedHashMap<>();
		NodeList list = params.getElementsByTagNameNS("*", "entity");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			entities.put(e.getAttribute("name"), e.getAttribute("value"));
		}
		Set<String> members = new LinkedHashSet<>();
		list = params.getElementsByTagNameNS("*", "member");
		for (int i = 0; i < list.getLength(); i++) {
			members.add(((Element) list.item(i)).getAttribute("fa"));
		}
		String id = params.getAttribute("id");

		switch (function) {
		case "AddUser":
		case "AddGroup": {
			id = entities.get("GLOBAL-UNIQUE-ID");
			if (id == null || id.isEmpty()) throw new Exception("no GLOBAL-UNIQUE-ID entity");
			if (directory.containsKey(id)) throw new Exception("entry " + id + " exists already");
			Entry entry = new Entry();
			update(entry, params, entities);
			Element host = first(message, "Host");
			entry.host = host == null ? null : host.getTextContent().trim();
			directory.put(id, entry);
			return "<Result id=\"" + escape(id) + "\">added</Result>";
		}
		case "GetServersList":
		case "GetMailNodesList": {
			boolean servers = function.equals("GetServersList");
			Set<String> names = new LinkedHashSet<>();
			for (Entry entry : directory.values()) {
				String name = servers ? entry.host : entry.mailNode;
				if (name != null) names.add(name);
			}
			StringBuilder sb = new StringBuilder();
			for (String name : names) {
				sb.append(servers ? "<Host>" + escape(name) + "</Host>" : "<mailNode name=\"" + escape(name) + "\"/>");
			}
			return sb.toString();
		}
		}

		// The other functions name an entry that must be there
		if (!function.matches("Modify(User|Group|MembersInGroup|UserMessageStoreLimits)|Delete(User|Group|MembersFromGroup)"
			+ "|AddMembersToGroup|GetUserInfo")) throw new Exception("unknown function " + function);
		Entry entry = directory.get(id);
		if (entry == null) throw new Exception("no entry " + id);
		switch (function) {
		case "ModifyUser":
		case "ModifyGroup":
			update(entry, params, entities);
			break;
		case "ModifyUserMessageStoreLimits":
			entry.limits.putAll(entities);
			break;
		case "AddMembersToGroup":
			entry.members.addAll(members);
			break;
		case "ModifyMembersInGroup":
			entry.members = members;
			break;
		case "DeleteMembersFromGroup":
			entry.members.removeAll(members);
			break;
		case "DeleteUser":
		case "DeleteGroup":
			directory.remove(id);
			break;
		case "GetUserInfo":
			return info(id, entry);
		}
		return "<Result id=\"" + escape(id) + "\">done</Result>";
	}

	// Type, mailNode and attributes that the request gives
	static void update(Entry entry, Element params, Map<String, String> entities) {
		Element user = first(params, "user");
		if (user != null) entry.type = user.getAttribute("type");
		Element node = first(params, "mailNode");
		if (node != null) entry.mailNode = node.getAttribute("name");
		entry.attributes.putAll(entities);
	}

	// An entry as GetUserInfo answers it
	static String info(String id, Entry entry) {
		StringBuilder sb = new StringBuilder("<user id=\"" + escape(id) + "\" type=\"" + escape(entry.type) + "\"/>");
		if (entry.mailNode != null) sb.append("<mailNode name=\"" + escape(entry.mailNode) + "\"/>");
		if (entry.host != null) sb.append("<Host>" + escape(entry.host) + "</Host>");
		entities(sb, "userAttributes", entry.attributes);
		sb.append("<groupAttributes>");
		for (String fa : entry.members) {
			sb.append("<member fa=\"" + escape(fa) + "\"/>");
		}
		sb.append("</groupAttributes>");
		entities(sb, "limits", entry.limits);
		return sb.toString();
	}

	// Name/value pairs as entity elements under that tag
	static void entities(StringBuilder sb, String tag, Map<String, String> values) {
		sb.append("<" + tag + ">");
		for (Map.Entry<String, String> e : values.entrySet()) {
			sb.append("<entity name=\"" + escape(e.getKey()) + "\" value=\"" + escape(e.getValue()) + "\"/>");
		}
		sb.append("</" + tag + ">");
	}

	// First element of that local name under parent, in any namespace
	static Element first(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
