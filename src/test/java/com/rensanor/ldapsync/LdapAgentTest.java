/*
 * Tests the program without a server in two ways. One runs the jar with bad arguments, with
 * --nosend, or with a password on standard input, and checks its exit code and output. The other
 * calls LdapAgent.createSoapBodyFromLdif directly and checks the serialized request. The exit
 * codes expected are 0 when all entries pass, 1 when entries were warned, and 2 when entries
 * failed or arguments were wrong.
 */
package com.rensanor.ldapsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Jobs without a server: usage, --nosend, the LDIF to SOAP rules and the entry errors
class LdapAgentTest {
	/**
	 * Ann exercises a comment line, a value folded onto a continuation line, an empty value and a
	 * limit attribute; Bob has no omMailbox and gives two values in the base64 :: form.
	 */
	static final String USERS = "# two users\n"
		+ "dn: cn=Ann,o=rensanor\nobjectClass: person\nGLOBAL-UNIQUE-ID: u-ann\nomMailbox: true\nomMailnode: node1\n"
		+ "ADMIN: yes\nSENDER: no\ndescription: a long line\n  folded\ntitle:\nrensanorLimitMailboxSize: 100\n\n"
		+ "dn: cn=Bob,o=ext\nGLOBAL-UNIQUE-ID:: Ym9iLWlk\ncn:: SsO2cmc=\nomMailnode: node9\n";
	/**
	 * omMailbox is rensanor instead of true and the node is under rensanorMailnode; the members
	 * carry the -added-, -deleted- and -unchanged- flags, and the base64 one has none.
	 */
	static final String GROUP = "dn: cn=team\nGLOBAL-UNIQUE-ID: g-team\nomMailbox: rensanor\nrensanorMailnode: node1\n"
		+ "omMemberForeignAddr: a@x-added-\nomMemberForeignAddr: b@x-deleted-\n"
		+ "omMemberForeignAddr: c@x-unchanged-\nomMemberForeignAddr:: ZEB4\n";

	@TempDir
	Path tmp;

	// One entry of the LDIF text as createSoapBodyFromLdif makes it: its result, then the request
	static String soap(String method, String ldif, String node) throws Exception {
		SOAPMessage request = MessageFactory.newInstance().createMessage();
		// The values after the file name match what Jobs.ldif passes as --id, --name, --passwd,
		// --host and --sync, with the node as a parameter.
		int result = LdapAgent.createSoapBodyFromLdif(new BufferedReader(new StringReader(ldif)),
			request, method, "in.ldif", "admin", "admin", "secret", "mh", node, "s");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		request.writeTo(out);
		return result + " " + out.toString("UTF-8");
	}

	static void has(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text.contains(part), "missing " + part + " in " + text);
		}
	}

	@Test
	void wrongArgumentsPrintUsage() throws Exception {
		Path ldif = tmp.resolve("in.ldif");
		// Each case lacks or breaks one thing: no --file or --dir, method 14 beyond the 13 listed,
		// no --url, both --dir and --file, or no input option beside --debug.
		List<String[]> cases = List.of(
			new String[] { "--method", "1", "--url", "http://localhost:1/" },
			new String[] { "--method", "14", "--url", "http://localhost:1/", "--dir", "." },
			new String[] { "--method", "1", "--dir", ".", "--debug", "0" },
			new String[] { "--method", "1", "--url", "http://localhost:1/", "--dir", ".", "--file", ldif.toString() },
			new String[] { "--method", "1", "--url", "http://localhost:1/", "--debug", "0" });
		for (String[] args : cases) {
			Jobs.Result r = Jobs.run(args);
			assertEquals(2, r.code(), String.join(" ", args));
			has(r.out(), "Usage:java LdapAgent", "Method:GetUserInfo number=13");
		}
	}

	@Test
	void nosendPrintsEachRequestMaskedAndWarns() throws Exception {
		// A version line heads the file, and more than one blank line may part the entries
		Jobs.Result r = Jobs.ldif(tmp, "version: 1\n\n" + USERS.replace("\n\n", "\n\n\n"), "--method", "1",
			"--url", "http://localhost:1/", "--nosend", "--debug", "1");
		assertEquals(1, r.code(), r.out());
		// With --nosend each request is printed instead of sent, with the password masked; nothing
		// passes and both entries are warned.
		has(r.out(), "<FunctionName>AddUser</FunctionName>", "passwd=\"****\"", "0 entries passed", "2 entries warned");
		assertFalse(r.out().contains("secret"), r.out());
		// A --dir run with --nosend is expected to warn with code 1000 and exit 1.
		r = Jobs.dir(tmp, "GetServersList", "", "--method", "10", "--url", "http://localhost:1/", "--nosend");
		assertEquals(1, r.code(), r.out());
		has(r.out(), "warning 1000");
	}

	@Test
	void passwordIsAskedOnStandardInput() throws Exception {
		Path ldif = Files.writeString(tmp.resolve("in.ldif"), USERS);
		// Without --passwd the prompt reads the typed line from standard input, and that password
		// is masked in the printed request too.
		Jobs.Result r = Jobs.run("typed\n", List.of("--method", "1", "--url", "http://localhost:1/", "--file", ldif.toString(),
			"--id", "admin", "--name", "admin", "--host", "mh", "--node", "nd", "--sync", "s", "--nosend", "--debug", "1"));
		assertEquals(1, r.code(), r.out());
		has(r.out(), "Enter CAA Password:", "passwd=\"****\"", "2 entries warned");
	}

	@Test
	void entriesWithoutIdOrMailnodeFail() throws Exception {
		// The first entry has no GLOBAL-UNIQUE-ID and the second is a mailbox without omMailnode,
		// even with --node given. Both fail, with codes 1005 and 1002, and their requests are
		// still printed.
		String ldif = "dn: cn=noid\ncn: noid\n\ndn: cn=nonode\nGLOBAL-UNIQUE-ID: u-nonode\nomMailbox: true\n";
		Jobs.Result r = Jobs.ldif(tmp, ldif, "--method", "1", "--url", "http://localhost:1/", "--nosend");
		assertEquals(2, r.code(), r.out());
		has(r.out(), "error 1005", "error 1002", "<user type=\"MAIL\"/>", "<entity name=\"cn\" value=\"noid\"/>", "2 entries failed");
	}

	@Test
	void addUserFromLdif() throws Exception {
		// The expected order is GLOBAL-UNIQUE-ID, description, title, then ADMIN and SENDER,
		// though those two come earlier in the LDIF. The folded description becomes "a long line
		// folded" and the empty title an empty value. dn, objectClass, the om attributes and the
		// limit are left out.
		String ann = soap("AddUser", USERS, "nd");
		has(ann, "0 ", "<AddUserParameters><user type=\"MAIL\"/><mailNode name=\"node1\"/><userAttributes>"
			+ "<entity name=\"GLOBAL-UNIQUE-ID\" value=\"u-ann\"/><entity name=\"description\" value=\"a long line folded\"/>"
			+ "<entity name=\"title\" value=\"\"/><entity name=\"ADMIN\" value=\"yes\"/><entity name=\"SENDER\" value=\"no\"/></userAttributes>");
		// A MAIL user gets no RensanorServers header, and AddUser does not send the mailbox size
		// limit.
		assertFalse(ann.contains("RensanorServers") || ann.contains("value=\"100\""), ann);
		String bob = USERS.substring(USERS.indexOf("dn: cn=Bob"));
		// Bob has no omMailbox, so the request expected is an INTERNET user with mh as
		// RensanorServers host and the --node value nd instead of his node9. The base64
		// GLOBAL-UNIQUE-ID stays as written, while the base64 cn is decoded.
		has(soap("AddUser", bob, "nd"), "0 ", "<RensanorServers><Host>mh</Host></RensanorServers><AddUserParameters>"
			+ "<user type=\"INTERNET\"/><mailNode name=\"nd\"/><userAttributes><entity name=\"GLOBAL-UNIQUE-ID\" value=\"Ym9iLWlk\"/>"
			+ "<entity name=\"cn\" value=\"J\u00f6rg\"/></userAttributes>");
		// A --node that starts with @ keeps an external entry's own mailnode
		has(soap("AddUser", bob, "@/nd"), "<mailNode name=\"node9\"/>");
	}

	@Test
	void memberFlagsChosenPerMethod() throws Exception {
		// Flags pick the members per method and are stripped from the address. AddMembersToGroup
		// takes -added- and unflagged members, ModifyMembersInGroup takes -added- and -unchanged-,
		// and DeleteMembersFromGroup takes only -deleted-.
		has(soap("AddMembersToGroup", GROUP, "nd"), "0 ", "<AddMembersToGroupParameters id=\"g-team\">"
			+ "<member fa=\"a@x\"/><member fa=\"d@x\"/></AddMembersToGroupParameters>");
		has(soap("ModifyMembersInGroup", GROUP, "nd"), "0 ", "<ModifyMembersInGroupParameters id=\"g-team\">"
			+ "<member fa=\"a@x\"/><member fa=\"c@x\"/></ModifyMembersInGroupParameters>");
		has(soap("DeleteMembersFromGroup", GROUP, "nd"), "0 ", "<DeleteMembersFromGroupParameters id=\"g-team\">"
			+ "<member fa=\"b@x\"/></DeleteMembersFromGroupParameters>");
		// No member for the method, or an external group: a warning
		String empty = "dn: cn=empty\nGLOBAL-UNIQUE-ID: g-empty\nomMailbox: true\nomMailnode: node1\n";
		// The warning number differs per method: 1004 for add, 2004 for modify and 3004 for
		// delete; the 1001 below marks the group without omMailbox.
		assertTrue(soap("AddMembersToGroup", empty, "nd").startsWith("1004 "));
		assertTrue(soap("ModifyMembersInGroup", empty, "nd").startsWith("2004 "));
		assertTrue(soap("DeleteMembersFromGroup", empty, "nd").startsWith("3004 "));
		assertTrue(soap("AddMembersToGroup", "GLOBAL-UNIQUE-ID: g-ext\nomMemberForeignAddr: a@x\n", "nd").startsWith("1001 "));
	}

	@Test
	void otherMethodsAddressTheEntryById() throws Exception {
		// indexOf finds the blank line after Ann's entry and +1 keeps its last newline, so ann
		// holds only the comment line and Ann's entry.
		String ann = USERS.substring(0, USERS.indexOf("\n\n") + 1);
		has(soap("AddGroup", GROUP, "nd"), "0 ", "<AddGroupParameters><user type=\"MAIL\"/><mailNode name=\"node1\"/>");
		// The modify methods name the entry in an id attribute; ModifyUser still sends the type,
		// node and attributes such as ADMIN.
		has(soap("ModifyUser", ann, "nd"), "0 ", "<ModifyUserParameters id=\"u-ann\"><user type=\"MAIL\"/><mailNode name=\"node1\"/>",
			"<entity name=\"ADMIN\" value=\"yes\"/>");
		// ModifyGroup on the same entry is expected to send only userAttributes, with no type or
		// node, and to leave ADMIN out.
		String group = soap("ModifyGroup", ann, "nd");
		has(group, "0 ", "<ModifyGroupParameters id=\"u-ann\"><userAttributes><entity name=\"GLOBAL-UNIQUE-ID\" value=\"u-ann\"/>");
		assertFalse(group.contains("ADMIN"), group);
		has(soap("DeleteUser", ann, "nd"), "0 ", "<DeleteUserParameters id=\"u-ann\"/>");
		has(soap("DeleteGroup", GROUP, "nd"), "0 ", "<DeleteGroupParameters id=\"g-team\"/>");
		// The four rensanorLimit attributes are expected as ms, ss, rs and us, in that order, and
		// as the only attributes of the request.
		has(soap("ModifyUserMessageStoreLimits", ann + "rensanorLimitOutboundMail: 5\nrensanorLimitInboundMail: 6\n"
			+ "rensanorLimitNotifyUser: 7\n", "nd"), "0 ", "<ModifyUserMessageStoreLimitsParameters id=\"u-ann\"><userAttributes>"
			+ "<entity name=\"ms\" value=\"100\"/><entity name=\"ss\" value=\"5\"/><entity name=\"rs\" value=\"6\"/>"
			+ "<entity name=\"us\" value=\"7\"/></userAttributes>");
	}
}
