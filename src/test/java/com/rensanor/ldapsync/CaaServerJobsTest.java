/*
 * Runs the built jar against one CaaServer process, started on a free loopback port before the
 * first test and destroyed after the last. Its in-memory directory is therefore shared by every
 * test in the class and keeps what earlier tests added. Tests write LDIF or a prepared SOAP file
 * into a temp directory and send it with a --method number. They then read the stored entry back
 * through method 13, GetUserInfo, to see what the server holds. Each test uses its own
 * GLOBAL-UNIQUE-IDs, so the order the tests run in does not change what they find.
 */
package com.rensanor.ldapsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs that send to the CAA stand-in over HTTP
class CaaServerJobsTest {
	static Process server;
	static String url;

	/**
	 * JUnit gives each test a fresh directory, so the in.ldif and SOAP files one test writes are
	 * gone for the next.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void start() throws Exception {
		int port = Jobs.freePort();
		server = Jobs.server(port);
		url = "http://localhost:" + port + "/";
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	/**
	 * Fails the test unless the jar exits 0; the output is the assertion message, so a failure
	 * shows what the program printed.
	 */
	Jobs.Result send(int method, String ldif, String debug) throws Exception {
		Jobs.Result r = Jobs.ldif(tmp, ldif, "--method", "" + method, "--url", url, "--debug", debug);
		assertEquals(0, r.code(), r.out());
		return r;
	}

	Jobs.Result send(int method, String ldif) throws Exception {
		return send(method, ldif, "0");
	}

	// GetUserInfo of the stand-in for this id, ending with that exit code
	String info(String id, int code) throws Exception {
		// A prepared SOAP file sent with --dir, so no LDIF is involved; 13 is the number the usage
		// text gives for GetUserInfo.
		Jobs.Result r = Jobs.dir(tmp, "GetUserInfo", "<GetUserInfoParameters id=\"" + id + "\"/>", "--method", "13", "--url", url);
		assertEquals(code, r.code(), r.out());
		return r.out();
	}

	String info(String id) throws Exception {
		return info(id, 0);
	}

	@Test
	void eachMethodChangesTheDirectory() throws Exception {
		// Method 1 sends AddUser. u-ann has omMailbox true and is stored as a MAIL user on node1,
		// while u-bob has none and is expected as an INTERNET user on the nd node and mh host that
		// Jobs.ldif passes.
		Jobs.Result r = send(1, "GLOBAL-UNIQUE-ID: u-ann\nomMailbox: true\nomMailnode: node1\ncn: Ann\n\nGLOBAL-UNIQUE-ID: u-bob\ncn: Bob\n");
		LdapAgentTest.has(r.out(), "2 entries passed");
		LdapAgentTest.has(info("u-bob"), "<user id=\"u-bob\" type=\"INTERNET\"/>", "<mailNode name=\"nd\"/>", "<Host>mh</Host>");
		// Method 4 changes u-ann's node and cn, and method 12 turns rensanorLimitMailboxSize into
		// the ms limit that GetUserInfo lists under limits.
		send(4, "GLOBAL-UNIQUE-ID: u-ann\nomMailbox: true\nomMailnode: node2\ncn: Ann Lee\n");
		send(12, "GLOBAL-UNIQUE-ID: u-ann\nrensanorLimitMailboxSize: 100\n");
		LdapAgentTest.has(info("u-ann"), "<mailNode name=\"node2\"/>", "value=\"Ann Lee\"", "<limits>", "name=\"ms\" value=\"100\"");

		// The -unchanged- and -added- suffixes are member flags; the server's member list is
		// expected to hold the addresses without them.
		String group = "GLOBAL-UNIQUE-ID: g-team\nomMailbox: true\nomMailnode: node1\ncn: team\n"
			+ "omMemberForeignAddr: a@x\nomMemberForeignAddr: b@x-unchanged-\nomMemberForeignAddr: c@x-added-\n";
		send(2, group);
		// The group add stores attributes but no members, so the members come from method 3, which
		// the test expects to add the unflagged a@x and the -added- c@x but not the -unchanged-
		// b@x.
		send(3, group);
		LdapAgentTest.has(info("g-team"), "<member fa=\"a@x\"/>", "<member fa=\"c@x\"/>");
		// Method 6 replaces the whole member set with the -added- and -unchanged- members, so b@x
		// and c@x remain and a@x is gone; method 5 then adds the description.
		send(6, group);
		send(5, "GLOBAL-UNIQUE-ID: g-team\ndescription: staff\n");
		String info = info("g-team");
		LdapAgentTest.has(info, "<member fa=\"b@x\"/>", "<member fa=\"c@x\"/>", "value=\"staff\"");
		assertFalse(info.contains("a@x"), info);
		// Method 9 removes only the -deleted- member b@x, leaving c@x.
		send(9, "GLOBAL-UNIQUE-ID: g-team\nomMailbox: true\nomMemberForeignAddr: b@x-deleted-\n");
		info = info("g-team");
		assertFalse(info.contains("b@x"), info);

		// Once both entries are deleted, GetUserInfo is answered with a Fault naming the id, which
		// the jar reports with exit code 2.
		send(7, "GLOBAL-UNIQUE-ID: u-ann\n");
		send(8, "GLOBAL-UNIQUE-ID: g-team\n");
		for (String id : new String[] { "u-ann", "g-team" }) {
			LdapAgentTest.has(info(id, 2), "<faultstring>no entry " + id + "</faultstring>");
		}
	}

	@Test
	void faultCountsAsFailed() throws Exception {
		// Modifying an id never added makes the server answer with a Fault; the test expects exit
		// 2, the entry counted as failed, and the request and response printed even though no
		// --debug is given.
		Jobs.Result r = Jobs.ldif(tmp, "GLOBAL-UNIQUE-ID: u-never\ncn: x\n", "--method", "4", "--url", url);
		assertEquals(2, r.code(), r.out());
		LdapAgentTest.has(r.out(), ">>>>>>>>SOAP Request", "<ModifyUserParameters id=\"u-never\">", ">>>>>>>>SOAP Response",
			"<faultstring>no entry u-never</faultstring>", "1 entries failed");
	}

	@Test
	void preparedSoapFilesAreSent() throws Exception {
		// The test expects u-dir2's own omMailhost, h-dir, rather than the --host value mh to
		// reach the server as its host, so GetServersList lists it.
		send(1, "GLOBAL-UNIQUE-ID: u-dir1\nomMailbox: true\nomMailnode: n-dir\n\nGLOBAL-UNIQUE-ID: u-dir2\nomMailhost: h-dir\n");
		Jobs.Result r = Jobs.dir(tmp, "GetServersList", "<GetServersListParameters/>", "--method", "10", "--url", url);
		assertEquals(0, r.code(), r.out());
		LdapAgentTest.has(r.out(), "for method:GetServersList", "<GetServersListParameters/>", "<Host>h-dir</Host>");
		// The prepared file carries the password in its Credentials, and the printed request must
		// not show it.
		assertFalse(r.out().contains("secret"), r.out());
		r = Jobs.dir(tmp, "GetMailNodesList", "<GetMailNodesListParameters/>", "--method", "11", "--url", url);
		assertEquals(0, r.code(), r.out());
		LdapAgentTest.has(r.out(), "<mailNode name=\"n-dir\"/>");
		LdapAgentTest.has(info("u-dir1"), "<GetUserInfoParameters id=\"u-dir1\"/>", "<user id=\"u-dir1\" type=\"MAIL\"/>");
	}

	@Test
	void debugLevelsPrintRequestsResponsesAndTrace() throws Exception {
		// At debug level 3 the output is also expected to hold trace lines for the LDIF content
		// (cont=cn: x) and the attribute (cn=x); level 1 prints only the request and response.
		String trace = send(1, "GLOBAL-UNIQUE-ID: u-debug3\ncn: x\n", "3").out();
		LdapAgentTest.has(trace, ">>>>>>>>SOAP Request", ">>>>>>>>SOAP Response", "<Result id=\"u-debug3\">", "cont=cn: x", "cn=x");
		String one = send(1, "GLOBAL-UNIQUE-ID: u-debug1\ncn: x\n", "1").out();
		LdapAgentTest.has(one, ">>>>>>>>SOAP Request", ">>>>>>>>SOAP Response");
		assertFalse(one.contains("cont="), one);
	}
}
