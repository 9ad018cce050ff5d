package com.rensanor.ldapsync;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

public class LdapAgent {

    // addressing
    static final String TAG_GUID   = "id";

	// Messaging functions
	static final String FN_ADDU    = "AddUser";
	static final String FN_ADDPDL  = "AddGroup";
	static final String FN_ADDPDLN = "AddMembersToGroup";
	static final String FN_MODU    = "ModifyUser";
	static final String FN_MODPDL  = "ModifyGroup";
	static final String FN_MODPDLN = "ModifyMembersInGroup";
	static final String FN_DELU    = "DeleteUser";
	static final String FN_DELPDL  = "DeleteGroup";
	static final String FN_DELPDLN = "DeleteMembersFromGroup";
	static final String FN_LISTSERVER = "GetServersList";
	static final String FN_LISTMAILNODE = "GetMailNodesList";
	static final String FN_SETULIMITS = "ModifyUserMessageStoreLimits";
	static final String FN_GETUSERINFO = "GetUserInfo";

	// Method list : This list corresponds to the list of
	// caa waybills that the user can send. A number is allocated
	// to each of these so that the user can specify which caa
	// waybill to send that way.
	static final String [] _methods = {
		"reserved",
		FN_ADDU, FN_ADDPDL, FN_ADDPDLN,
		FN_MODU, FN_MODPDL, FN_MODPDLN,
		FN_DELU, FN_DELPDL, FN_DELPDLN,
		FN_LISTSERVER, FN_LISTMAILNODE, FN_SETULIMITS, FN_GETUSERINFO
	};

	// User agent string
	static final String USER_AGENT      = "Rensanor CAA/Ubermanager 1.0";
	static final String USER_AGENT_PROP = "User-Agent";
	static final String CONTENT_TYPE_PROP = "Content-Type";
	static final String CONTENT_TYPE    = "text/xml;charset=utf-8";

	// Return value from createSoapBodyFromLdif to indicate EOF
	static final int RESULT_EOF = -999;
	
	// Debug level 1-3
	static int debugLevel = 0;

	// Standard text usage display to System.err
	public static void usage() {
		String s = "Usage:java LdapAgent --method number --url caa_url ";
		String spaces = "                     ";

		System.err.println(s + "--dir soap_files [--keystore filename|--trustallcerts] [--debug level]");
		System.err.println(s + "--file ldif_data [--keystore filename|--trustallcerts] [--debug level] [--nosend] \\");
		System.err.println(spaces + "--id idcred --name namecred --passwd passwdcred --host mailhost --node mailnode --sync syncid");
		for (int i = 0; i < _methods.length; i++) {
			System.err.println("Method:" + _methods[i] + " number=" + i);
		}
		System.exit(2);
	}

    // Initialise parameters
    public static URL initUrl(String server, boolean trustallcert, String keyStore)
	throws Exception {

		URL url = new URL(server);  		// Parse the server url into host, port number and filename 

		if (url.getProtocol().equals("https")) {
			SecurityHelper.initializeSSL();   	// Initialize certificates and SSLSocketFactory
			if (trustallcert) {
				SecurityHelper.overrideTrust();
			} else if (keyStore != null) {
				SecurityHelper.initializeTrust(keyStore);
			}
		}
		return url;
    }

    // Send the request message to the CAA server
    public static SOAPMessage sendAndReceive(SOAPMessage request, URL url, SOAPConnection connection) throws Exception {
		return connection.call(request, url);
    }

	public static void main(String[] args) {
		String url, id, name, password, ldif, dir, host, node, sync, keystore;
		url = id = password = name = ldif = dir = host = node = sync = keystore =null;
		boolean send = true;
		boolean trustallcert = false;
		int methodNumber = 0;

		// Check for caa auth parameters
		if (args.length < 6) usage();

		// User passed parameters
		for (int i = 0; i < args.length; i ++) {
		    // Debug
			if (args[i].startsWith("--debug")) {
				debugLevel = Integer.parseInt(args[i+1]);
			}
		    // Function number
			if (args[i].startsWith("--method")) {
				try {
					methodNumber = Integer.parseInt(args[i+1]);
					if (methodNumber < 0 || methodNumber >= _methods.length) {
						usage();
					}
				} catch (Exception e) {
					e.printStackTrace();
					usage();
				}
		    // Caa url
			} else if (args[i].startsWith("--url")) {
			    url = args[i+1];
		    // Sdo directory
			} else if (args[i].startsWith("--dir")) {
				dir = args[i+1];
		    // Ldif file
			} else if (args[i].startsWith("--file")) {
			    ldif = args[i+1];
		    // Caa auth id parm
			} else if (args[i].startsWith("--id")) {
				id = args[i+1];
		    // Caa auth name parm
			} else if (args[i].startsWith("--name")) {
				name = args[i+1];
		    // Caa auth password parm (need to input this later)
			} else if (args[i].startsWith("--passwd")) {
				password = args[i+1];
		    // Caa hostname parm
			} else if (args[i].startsWith("--host")) {
				host = args[i+1];
		    // Caa mailnode parm
			} else if (args[i].startsWith("--node")) {
				node = args[i+1];
		    // Caa sync hook parm
			} else if (args[i].startsWith("--sync")) {
				sync = args[i+1];
		    // Don't send request
			} else if (args[i].startsWith("--nosend")) {
				send = false;
		    // Keystore with trusted certificates
			} else if (args[i].startsWith("--keystore")) {
			    keystore = args[i+1];
		    // Trust all certificates
			} else if (args[i].startsWith("--trustallcerts")) {
			    trustallcert = true;
			}
		}

		// Method and CAA server parm check (method 0 is reserved)
		if (methodNumber == 0 || url == null || (dir == null && ldif == null) || (dir != null && ldif != null)) {
			usage();
		}

		if (ldif != null) {
		    // CAA password required - request from user if not specified on commandline
			if (password == null) {
				System.err.print("Enter CAA Password: ");
				try {
					password = new BufferedReader(new InputStreamReader(System.in)).readLine();
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(2);
				}
			}
			// CAA authentication credentials required - on commandline
			if (id == null || name == null || password == null || host == null || node == null || sync == null) {
				usage();
			}
		}

		// Keystore usage is mutually exclusive with trust all certificates
		if (keystore != null) {
			if (trustallcert) {
				System.err.println("Cannot specify both --keystore and --trustallcerts.");
				usage();
			}
			// Keystore check
			File f = new File(keystore);
			if (!f.exists()) {
				System.err.println("Keystore file '" + keystore + "' does not exist or is not readable.");
				System.exit(2);
			}
		}

		try {
		    // Create SOAP SSL connection to CAA URL
	        URL caaurl = initUrl(url, trustallcert, keystore);
			SOAPConnectionFactory sf = SOAPConnectionFactory.newInstance();
			SOAPConnection con = sf.createConnection();

			// User-specified SDO method
			if (dir != null) {
				MimeHeaders headers = new MimeHeaders();
				headers.addHeader(USER_AGENT_PROP, USER_AGENT);
				headers.addHeader(CONTENT_TYPE_PROP, CONTENT_TYPE);

				// Create soap message from SDO
				MessageFactory mf = MessageFactory.newInstance("SOAP 1.1 Protocol");
				String str = dir + File.separatorChar +  _methods[methodNumber] + ".xml";
				SOAPMessage request = mf.createMessage(headers, new FileInputStream(str));

				if (!send) {
					debug(0, "warning 1000: Suppress sending request due to --nosend option");
					System.exit(1);
				}
 
				// Send SOAP message
				System.out.println("--------> Sending SOAP Request to Ubermanager@" + url + " for method:" + _methods[methodNumber]);
				dumpMessage(request, System.out);
				SOAPMessage response = sendAndReceive(request, caaurl, con);
				System.out.println("--------> Received SOAP Response from Ubermanager@" + url);
				dumpMessage(response, System.out);
				int result = checkSoapResponse(response);
				if (result < 0) {
					System.exit(2);
				} else if (result > 0) {
					System.exit(1);
				} else {
					System.exit(0);
				}
			}

			// Create a reader to read the contents of the ldif file
			File file = new File(ldif);
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);

			MessageFactory mf = MessageFactory.newInstance("SOAP 1.1 Protocol");
			int result = 0;
			int rc0 = 0;
			int rc1 = 0;
			int rc2 = 0;
			for (;;) {
			    // Create SOAP request from ldif entry
				SOAPMessage request = mf.createMessage();
				String method = _methods[methodNumber];
				result = createSoapBodyFromLdif(br, request, method, ldif, id, name, password, host, node, sync);

				// EOF ends processing
				if (result == RESULT_EOF) {
					break;
				}
				if (debugLevel > 0 || (result < 0)) {
					debug(0, ">>>>>>>>SOAP Request");
					dumpMessage(request, System.out);
				}
				
				if (result < 0) {
					rc2++;
					continue;
				} else if (result > 0) {
					rc1++;
					continue;
				}

				if (!send) {
					debug(0, "warning 1000: Suppress sending request due to --nosend option");
					rc1++;
					continue;
				}

				// Send SOAP message
				System.out.println("--------> Sending SOAP Request to Ubermanager@" + url + " for method:" + method);
				SOAPMessage response = sendAndReceive(request, caaurl, con);
				System.out.println("--------> Received SOAP Response from Ubermanager@" + url);
				result = checkSoapResponse(response);
				if (debugLevel == 0 && result < 0) {
					// Dump request as well
					debug(0, ">>>>>>>>SOAP Request");
					dumpMessage(request, System.out);
				}
				if (debugLevel > 0 || (result < 0)) {
					debug(0, ">>>>>>>>SOAP Response");
					dumpMessage(response, System.out);
				}

				if (result < 0) {
					rc2++;
					continue;
				} else if (result > 0) {
					rc1++;
					continue;
				}
				rc0++;
				continue;
			}
			br.close();
			fr.close();

			System.out.print(rc0); System.out.println(" entries passed");
			System.out.print(rc2); System.out.println(" entries failed");
			System.out.print(rc1); System.out.println(" entries warned");
			System.exit((rc2 > 0) ? 2 : (rc1 > 0) ? 1 : 0);

		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(2);
		}
	}

	// Check response
	public static int checkSoapResponse(SOAPMessage response) throws Exception {
		int result = 0;
		if (response.getSOAPBody().hasFault()) {
			debug(0, "error: Response contains failure report");
			result = -1;
		}
		return result;
    }

	// Base64 to avoid problems with 0 or '=' in authentication token
	public static String base64EncodeTicket(String tickstring) {
		try {
			byte[] tickbytes = tickstring.getBytes();
			return new String(Base64.encode(tickbytes), "US-ASCII");
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException
				("panic: US-ASCII isn't a supported character set");
		}
	}
	public static byte [] base64DecodeString(String s) throws Exception {
		try {
			return Base64.decode(s.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException x) {
			throw new RuntimeException
				("panic: US-ASCII isn't a supported character set");
		}
	}

	// Debug helpers
	static void debug(int threshold, String msg) {
		if (threshold <= debugLevel) {
			System.err.println(msg);
		}
	}
	static void debug(int threshold, String msg, int i) {
		if (threshold <= debugLevel) {
			System.err.print(msg);System.err.println(i);
		}
	}
	static void debug(int threshold, String msg, char c) {
		if (threshold <= debugLevel) {
			System.err.print(msg);System.err.println(c);
		}
	}

	// Ldif file contents
	public static int createSoapBodyFromLdif( BufferedReader br,
				   SOAPMessage request,
				   String method,
				   String ldif,
				   String id,
				   String name,
				   String password,
				   String chost,
				   String cnode,
				   String sync)
	    throws Exception {

		// Return code
		int result = 0;

		// Fetch saaj soap factory
		SOAPFactory sf = SOAPFactory.newInstance();

		// <CAARequestMessage xmlns="rensanor-caa"> </CAARequestMessage>
		Name name_ns = sf.createName("CAARequestMessage", "rensanor-caa", "http://www.rensanor.com/caa");
		SOAPBodyElement caarequest = request.getSOAPBody().addBodyElement(name_ns);

		// <ServiceType>rensanor.res</ServiceType>
		caarequest.addChildElement(sf.createElement("ServiceType").addTextNode("rensanor.res"));

			// <Credentials id=""><Identity name="" passwd=""/></Credentials>
			SOAPElement creds = caarequest.addChildElement(
				sf.createElement("Credentials"));
			creds.addAttribute(sf.createName("id"), id);
			SOAPElement identity = creds.addChildElement(
				sf.createElement("Identity"));
			identity.addAttribute(sf.createName("name"), name);
			identity.addAttribute(sf.createName("passwd"), password);

		// <FunctionName>method</FunctionName>
		caarequest.addChildElement(sf.createElement("FunctionName").addTextNode(method));

		// Init parm values not dependent on method
		String mailbox = null;
		String mailnode = null;
		String mailhost = chost;
		String usertype = "INTERNET";
		String tag_guid = null;

		// Three basic types of entities
		SOAPElement attrs = sf.createElement("userAttributes");
		SOAPElement members = sf.createElement("groupAttributes");
		SOAPElement flags = sf.createElement("flagAttributes");

		// Start reading the contents of a Ldif configuration file
		StringBuffer lastline = new StringBuffer(); 
		String nextline;
		String line = br.readLine();

		// Skip the blank lines between entries and the version line that may head the file
		while (line != null && (line.length() == 0 || line.startsWith("version:"))) {
			line = br.readLine();
		}

		// EOF?
		if (line == null) {
			return RESULT_EOF;
		}

		while (line != null && line.length() > 0) {
			// Read the next line, since a line may have data split on two rows
			nextline = br.readLine();
			if (nextline == null) {
				// EOF
				lastline.append(line);
				line = null;
			} else {
				debug(3, "last=" + line);

				// Append the previous line.
				lastline.append(line);
				line = nextline;
				debug(3, "line=" + line);

				if (line.startsWith(" ")) {
					// Next line contains data for previous line so read the next line again
					line = line.substring(1);
					continue;
				}
			}
			// Previous line contains COMPLETE data
			String cont = lastline.toString();
			lastline.setLength(0);
			debug(2, "cont=" + cont);
			// Ignore comments
			if (cont.startsWith("#")) {
				// Ignore
				continue;
			}

			// omMemberForeignAddress : 'member@email.address-attribute'
			int flag = 0;
			boolean ismem = cont.startsWith("omMemberForeignAddr:");
			if (ismem) {
				if (cont.endsWith("-added-")) {
					flag = 1;
					cont = cont.substring(0, cont.lastIndexOf("-added-"));
				} else if (cont.endsWith("-deleted-")) {
					flag = 2;
					cont = cont.substring(0, cont.lastIndexOf("-deleted-"));
				} else if (cont.endsWith("-unchanged-")) {
					flag = 3;
					cont = cont.substring(0, cont.lastIndexOf("-unchanged-"));
				}
			}

			// Most LDAP supported attribute values can be represented as, US-ASCII,
			// and don't have a leading or trailing space. To support all this, just
			// base64-encode the attribute value, and use two leading colons to indicate
			// that this is now base64-encoded
			// GLOBAL-UNIQUE-ID is used as the index for messaging functions
			int idx;
			boolean bb64 = true;

			idx = cont.indexOf(':');
			int valoffset = idx + 2;
			// Not base64?
			if (!cont.startsWith("::", idx)) {
				valoffset = idx + 1;
				bb64 = false;
			}
			String attr = cont.substring(0, idx);
			// The value may be empty, and the spaces before it are not part of it
			String raw = cont.substring(valoffset).stripLeading();
			debug(3, attr + "=" + raw);

			// Internally, this 'special' attribute is base64 encoded
			if (bb64) {
				if (attr.equalsIgnoreCase("GLOBAL-UNIQUE-ID")) {
					bb64 = false;
				}
			}

			// Decode;translate data values (default; or base64- encoded)
			String val = processLdifValue(raw, bb64);

			// Ignore objectclass and object DN
			if (attr.equalsIgnoreCase("dn")      ||
				attr.equalsIgnoreCase("objectClass")) {
				continue;
			}

			// The mailhost and mailnode depends on whether we're using omme or rensanor
			if (attr.equalsIgnoreCase("omMailnode") || attr.equalsIgnoreCase("rensanorMailnode")) {
				mailnode = val;
				continue;
			} else if (attr.equalsIgnoreCase("omMailhost")) {
				mailhost = val;
				continue;
			} else if (attr.equalsIgnoreCase("omMailbox") || attr.equalsIgnoreCase("rensanorRensanorObject")) {
				mailbox = val;
				continue;
			} else if (attr.equalsIgnoreCase("GLOBAL-UNIQUE-ID")) {
				tag_guid = val;
			}

			// External group member list
			if (ismem) {
				boolean bmod, bdel, badd;
				badd = method.equals(FN_ADDPDLN);
				bmod = method.equals(FN_MODPDLN);
				bdel = method.equals(FN_DELPDLN);

				if ((badd && (flag == 0 || flag == 1)) ||
					(bmod && (flag == 1 || flag == 3)) ||
					(bdel && (flag == 2))) {
					SOAPElement mem = members.addChildElement(
						sf.createElement("member"));
					mem.addAttribute(sf.createName("fa"), val);
				}
				continue;
			}

			// Flag attributes are collected separately
			if (attr.equalsIgnoreCase("EXTAUTH")       ||
				attr.equalsIgnoreCase("ADMIN")         ||
				attr.equalsIgnoreCase("MBOXADMIN")     ||
				attr.equalsIgnoreCase("ACCOUNT_STATUS")||
				attr.equalsIgnoreCase("ACTIVESYNC")    ||
				attr.equalsIgnoreCase("CAN_USE_SWA")   ||
				attr.equalsIgnoreCase("SENDER")        ) {
				SOAPElement entity = flags.addChildElement(sf.createElement("entity"));
				entity.addAttribute(sf.createName("name"), attr);
				entity.addAttribute(sf.createName("value"), val);
				continue;
			}

			// User store limits
			String message_store_limit_values[] = {
				"rensanorLimitMailboxSize",
				"rensanorLimitOutboundMail",
				"rensanorLimitInboundMail",
				"rensanorLimitNotifyUser",
				null
			};
			String message_store_limit_names[] ={
				"ms",
				"ss",
				"rs",
				"us",
				null
			};
			boolean set = true;

			for (int j = 0; set && message_store_limit_values[j] != null; j++) {
				if (attr.equalsIgnoreCase(message_store_limit_values[j])) {
					attr = message_store_limit_names[j];
					set = false;
				}
			}

			// Store limits go only with ModifyUserMessageStoreLimits, other attributes only with the other methods
			set = !set;
			if ((set  && method.equals(FN_SETULIMITS)) ||
				(!set && !method.equals(FN_SETULIMITS))) {
				SOAPElement entity = attrs.addChildElement(sf.createElement("entity"));
				entity.addAttribute(sf.createName("name"), attr);
				entity.addAttribute(sf.createName("value"), val);
			}
		}

		if (mailbox != null) {
			if (mailbox.equalsIgnoreCase("true") ||
				mailbox.equalsIgnoreCase("rensanor")) {
				usertype = "MAIL";
				mailhost = null;
				if (method.equals(FN_ADDU) || method.equals(FN_MODU)) {
					// Append flag attributes.
					for (Iterator k = flags.getChildElements(); k.hasNext();) {
						attrs.addChildElement((SOAPElement)k.next());
					}
				}
			} else {
				// Specify mailnode for external users ?
				if (!cnode.startsWith("@")) {
					mailnode = null;
				}
			}
	    } else {
			// Specify mailnode for external users ?
			if (!cnode.startsWith("@")) {
				mailnode = null;
			}
		}

		// External users default to the mailnode given on the command line
		if (mailnode == null && usertype.equals("INTERNET")) {
			mailnode = cnode;
			// May be a deliminator
			if (mailnode.startsWith("@")) mailnode = mailnode.substring(1);
			// May be another deliminator
			if (mailnode.startsWith("/")) mailnode = mailnode.substring(1);
		}

		// <... Parameters>
		SOAPElement caaparam = sf.createElement(method + "Parameters");

		if (method.equals(FN_ADDU)) {
			if (usertype.equals("INTERNET") && mailhost != null) {
				// <RensanorServers> 
				SOAPElement sscaa = caarequest.addChildElement(
							sf.createElement("RensanorServers"));
						// <Host></Host>
						sscaa.addChildElement(
							sf.createElement("Host").addTextNode(mailhost));
			}
			result = createAddUserParms(caaparam, usertype, mailnode, attrs, sf);
		} else if (method.equals(FN_ADDPDL)) {
			if (usertype.equals("INTERNET") && mailhost != null) {
				// <RensanorServers> 
				SOAPElement sscaa = caarequest.addChildElement(
							sf.createElement("RensanorServers"));
						// <Host></Host>
						sscaa.addChildElement(
							sf.createElement("Host").addTextNode(mailhost));
			}
			result = createAddGroupParms(caaparam, usertype, mailnode, attrs, sf);
		} else if (method.equals(FN_ADDPDLN)) {
			result = createAddMembersToGroupParms(caaparam, tag_guid, members, usertype, sf);
		} else if (method.equals(FN_MODU)) {
			result = createModifyUserParms(caaparam, tag_guid, usertype, mailnode, attrs, sf);
		} else if (method.equals(FN_MODPDL)) {
			result = createModifyGroupParms(caaparam, tag_guid, mailnode, attrs, sf);
		} else if (method.equals(FN_MODPDLN)) {
			result = createModifyMembersInGroupParms(caaparam, tag_guid, members, usertype, sf);
		} else if (method.equals(FN_DELU)) {
			result = createDeleteUserParms(caaparam, tag_guid, sf);
		} else if (method.equals(FN_DELPDL)) {
			result = createDeleteGroupParms(caaparam, tag_guid, sf);
		} else if (method.equals(FN_DELPDLN)) {
			result = createDeleteMembersFromGroupParms(caaparam, tag_guid, members, usertype, sf);
		} else if (method.equals(FN_SETULIMITS)) {
			result = createModifyUserMessageStoreLimitsParms(caaparam, tag_guid, attrs, sf);
		}

		// <... Parameters>
		caarequest.addChildElement(caaparam);
		if (tag_guid == null || tag_guid.equals("")) {
			// The global unique id must be specified succesfully and cannot be null
			debug(0, "error 1005: Entry must have a valid global unique id");
			result = -1005;
		}

		return result;
	}

	/**
	 * Decode;translate data values (default; or base64- encoded)
	 */
	public static String processLdifValue(String raw, boolean bb64)
	    throws Exception {

		final StringBuffer sb = new StringBuffer();
		if (!bb64) {
			// map 1:1
			int len = raw.length();
			for (int i = 0; i < len; i++) {
				sb.append(raw.charAt(i));
			}
		} else {
			// Decode base64 using utf8 encoding
			byte [] base64 = base64DecodeString(raw);
			sb.append(new String(base64, 0, base64.length, "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Add organizational unit parms
	 */
	public static int addOrgUnits(SOAPElement caaparam, String value, SOAPFactory sf)
	    throws Exception {

		for (int i = 1; i <= 4; i++) {
			String ou = "";
			if (value != null) {
				int idx = value.indexOf(',');
				if (idx > 0) {
					ou = value.substring(0, idx);
					value = value.substring(idx + 1);
				} else {
					ou = value;
					value = null;
				}
			}
			debug(1, "value=" + ou);
			SOAPElement entity = caaparam.addChildElement(sf.createElement("entity"));
			entity.addAttribute(sf.createName("name"),  "OU" + String.valueOf(i));
			entity.addAttribute(sf.createName("value"), ou);
		}

		return 0;
	}

	// AddUser parms
	public static int createAddUserParms(
		SOAPElement caaparam,
		String usertype,
		String mailnode,
		SOAPElement attrs,
		SOAPFactory sf) throws Exception {

		// <user type=""/>
		SOAPElement usercaa = caaparam.addChildElement(sf.createElement("user"));
		usercaa.addAttribute(sf.createName("type"), usertype);

		// <mailNode name=""></mailNode>
		if (mailnode == null) {
			// A rensanor user must have a local mailbox ie. mailnode specified
			debug(0, "error 1002: Rensanor user must have local mailnode");
			return -1002;
		}
		SOAPElement caamail = caaparam.addChildElement(sf.createElement("mailNode"));
		caamail.addAttribute(sf.createName("name"), mailnode);

		// <userAttributes> various entity name/value pairs from the ldif file.
		caaparam.addChildElement(attrs);
		return 0;
	}

	// AddGroup parms
	public static int createAddGroupParms(
		SOAPElement caaparam,
		String usertype,
		String mailnode,
		SOAPElement attrs,
		SOAPFactory sf) throws Exception {

		// <user type=""/>
		SOAPElement usercaa = caaparam.addChildElement(sf.createElement("user"));
		usercaa.addAttribute(sf.createName("type"), usertype);

		// <mailNode name=""></mailNode>
		if (mailnode == null) {
			// A rensanor group must have a local mailbox ie. mailnode specified
			debug(0, "error 1003: Rensanor group must have local mailnode");
			return -1003;
		}

		// <mailNode name=""></mailNode>
		SOAPElement caamail = caaparam.addChildElement(sf.createElement("mailNode"));
		caamail.addAttribute(sf.createName("name"), mailnode);

		// <userAttributes> various entity name/value pairs from the ldif file.
		caaparam.addChildElement(attrs);

		return 0;
	}

	// AddMembersToGroup parms
	public static int createAddMembersToGroupParms(SOAPElement caaparam, String tag_guid, SOAPElement members, String usertype, SOAPFactory sf) 
		throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);

		if (usertype.equals("INTERNET")) {
			debug(1, "event 1001: External group does not allow member");
			return 1001;
		}

		Iterator i = members.getChildElements(); 
		if (!i.hasNext()) {
			debug(1, "event 1004: Request must contain at least one member");
			return 1004;
		}

		for (Iterator itr = members.getChildElements();itr.hasNext();) {
			caaparam.addChildElement((SOAPElement)itr.next());
		}

		return 0;
	}

	// ModifyUser parms
	public static int createModifyUserParms(
		SOAPElement caaparam,
		String tag_guid,
		String usertype,
		String mailnode,
		SOAPElement attrs,
		SOAPFactory sf) throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);

		// <user type=""/>
		SOAPElement usercaa = caaparam.addChildElement(sf.createElement("user"));
		usercaa.addAttribute(sf.createName("type"), usertype);

		// <mailNode name=""></mailNode>
		if (mailnode == null) {
			// A rensanor user must always have a local mailbox ie. mailnode specified
			debug(0, "error 1006: the user must always have a mailnode");
			return -1006;
		}
		SOAPElement caamail = caaparam.addChildElement(sf.createElement("mailNode"));
		caamail.addAttribute(sf.createName("name"), mailnode);

		// <userAttributes> various entity name/value pairs from the ldif file.
		caaparam.addChildElement(attrs);

		return 0;
	}

	// ModifyGroup parms
	public static int createModifyGroupParms(
		SOAPElement caaparam,
		String tag_guid,
		String mailnode,
		SOAPElement attrs,
		SOAPFactory sf) throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);

		caaparam.addChildElement(attrs);
		return 0;
	}

	// ModifyMembersInGroup parms
	public static int createModifyMembersInGroupParms(SOAPElement caaparam, String tag_guid, SOAPElement members, String usertype, SOAPFactory sf) 
		throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);

		if (usertype.equals("INTERNET")) {
			debug(0, "warning 2001: External group does not allow member");
			return 2001;
		}

		Iterator i = members.getChildElements(); 
		if (!i.hasNext()) {
			debug(0, "warning 2004: Request must contain at least one member");
			return 2004;
		}

		for (Iterator itr = members.getChildElements();itr.hasNext();) {
			caaparam.addChildElement((SOAPElement)itr.next());
		}

		return 0;
	}

	// DeleteUser parms
	public static int createDeleteUserParms(
		SOAPElement caaparam,
		String tag_guid,
		SOAPFactory sf)
	    throws Exception {
		// id="..."
		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);
		return 0;
	}

	// DeleteGroup parms
	public static int createDeleteGroupParms(SOAPElement caaparam, String tag_guid, SOAPFactory sf)
	    throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);

		return 0;
	}

	// DeleteMembersFromGroup parms
	public static int createDeleteMembersFromGroupParms(SOAPElement caaparam, String tag_guid, SOAPElement members, String usertype, SOAPFactory sf) 
		throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);

		if (usertype.equals("INTERNET")) {
			debug(0, "warning 3001: External group does not allow member");
			return 3001;
		}

		Iterator i = members.getChildElements(); 
		if (!i.hasNext()) {
			debug(0, "warning 3004: Request must contain at least one member");
			return 3004;
		}

		for (Iterator itr = members.getChildElements();itr.hasNext();) {
			caaparam.addChildElement((SOAPElement)itr.next());
		}

		return 0;
	}

	// ModifyUserMessageStoreLimits parms
	public static int createModifyUserMessageStoreLimitsParms(SOAPElement caaparam, String tag_guid, SOAPElement attrs, SOAPFactory sf)
	    throws Exception {

		caaparam.addAttribute(sf.createName(TAG_GUID), tag_guid);
		caaparam.addChildElement(attrs);

		return 0;
	}

	// Display the soap message
	public static void dumpMessage(SOAPMessage message, OutputStream out) {
		SOAPPart soapPart = message.getSOAPPart();

		OutputFormat format = new OutputFormat(soapPart);
		format.setIndent(4);
		StringWriter strw = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(strw, format);

		try {
			strw.write("SOAP part:\n");
			serializer.serialize(soapPart);

		} catch (IOException e) {
			strw.write("Document could not be serialized!");
		}

		// write out each attachment with its mime type and mime headers
		// along with the attachment's content
		Iterator iter = message.getAttachments();

		int count = 1;
		while (iter.hasNext()) {
			strw.write("Attachment part " + count + ":\n");
			AttachmentPart ap = (AttachmentPart) iter.next();

			try {
				// get all mime headers for this attachment
				Iterator mimeHeaders = ap.getAllMimeHeaders();
				while (mimeHeaders.hasNext()) {
					MimeHeader header = (MimeHeader) mimeHeaders.next();
					strw.write(header.getName() + ": " + header.getValue() + "\n");
				}

				// write out the content of the attachment
				strw.write(ap.getContent().toString());
			} catch (Exception e) {
				strw.write("SOAPException occurred accessing attachments");
			}

			count++;
		}

		try {
			// Mask credentials before printing
			out.write(strw.toString().replaceAll("passwd=\"[^\"]*\"", "passwd=\"****\"").getBytes());
		} catch (IOException e) {
			System.out.println("Could not write anything to StringWriter!");
		}
	}
}
