/*
 * Tests PlusProcedure.run on a LocalSession backed by a fresh in-memory H2 database, with a
 * temporary folder as the stage. Each test passes an expression, with or without parameters, and
 * inspects the collected rows: values, table rows, file paths, or the code row of a failure.
 * Scripts are reached through the stage, a local path and a local HTTP server.
 */
package com.quatafen.lib.snowflake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.expression.Function;
import com.snowflake.snowpark_java.LocalSession;
import com.snowflake.snowpark_java.Row;
import com.snowflake.snowpark_java.types.Variant;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlusProcedureTest {
	/**
	 * A1 is the first parameter times 10, A2 adds the second and is returned, so parameters 2 and
	 * 3 give 23.
	 */
	private static final String SCRIPT = "=?1*10\n=A1+?2\nreturn A2\n";

	/** A custom function (test splfunctions.properties) querying the database the test config auto-connects. */
	public static class AutoQuery extends Function {
		public Object calculate(Object[] args, Context ctx) {
			// Looks up the session named "auto" in the context, so the test config must
			// auto-connect a database under that name.
			return new DBObject(ctx.getDBSessionMap().get("auto")).query((String) args[0]);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LocalSession session;
	private File stage;

	@Before
	public void setUp() throws Exception {
		// The second argument is the stage root, so "@stage/..." paths resolve inside the
		// temporary folder.
		session = new LocalSession("jdbc:h2:mem:proc;DB_CLOSE_DELAY=-1", tmp.getRoot().getPath());
		try (Statement st = session.jdbcConnection().createStatement()) {
			// The in-memory database outlives each test, so T is dropped first to start every test
			// with exactly two rows.
			st.execute("drop table if exists T; create table T(ID int, NAME varchar(10));"
					+ "insert into T values (1, 'a'), (2, 'b')");
		}
		stage = tmp.newFolder("stage");
		Files.writeString(new File(stage, "calc.spl").toPath(), SCRIPT);
		Files.writeString(new File(stage, "data.txt").toPath(), "x\ty\n");
	}

	private Row[] run(String exp, Object... params) {
		PlusProcedure proc = new PlusProcedure();
		// With no parameters, run is called with the two-argument form.
		return (params.length == 0 ? proc.run(session, exp) : proc.run(session, exp, new Variant(params))).collect();
	}

	@Test
	public void sqlGivesTheTableRows() {
		Row[] rows = run("=select ID, NAME from T order by ID");
		assertEquals(2, rows.length);
		assertEquals("b", rows[1].getString(1));
	}

	@Test
	public void expressionsGiveTheirValue() {
		assertEquals(3, run("=1+2")[0].get(0));
		assertEquals(42, run("=?*?", 6, 7)[0].get(0));
		// A sequence result gives one row per member. null stays null, and the third member
		// compares as the string "3".
		Row[] rows = run("=[1,null,3]");
		assertEquals(3, rows.length);
		assertNull(rows[1].get(0));
		assertEquals("3", rows[2].get(0));
	}

	@Test
	public void scriptsRunFromTheStageOverHttpAndLocally() throws Exception {
		assertEquals(23, run("@stage/calc.spl", 2, 3)[0].get(0));
		assertEquals(23, run("=" + new File(stage, "calc.spl").getPath(), 2, 3)[0].get(0));
		// Port 0 picks a free port, and the handler sends the script for any path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, SCRIPT.length());
			ex.getResponseBody().write(SCRIPT.getBytes());
			ex.close();
		});
		server.start();
		try {
			assertEquals(23, run("http://127.0.0.1:" + server.getAddress().getPort() + "/calc.spl", 2, 3)[0].get(0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void stageFileGivesItsLocalCopy() throws Exception {
		// Both rows carry a path: the first ends with the file name, and the second names a file
		// holding the stage file's text.
		Row[] rows = run("@stage/data.txt");
		assertEquals(2, rows.length);
		assertTrue(rows[0].getString(0).endsWith("data.txt"));
		assertEquals("x\ty\n", Files.readString(new File(rows[1].getString(0)).toPath()));
	}

	@Test
	public void squeryAndSconnectUseTheSession() {
		// The parameter 2 fills Squery's ? placeholder; H2 returns count(*) as a Long.
		Row[] rows = run("=Squery(\"select NAME from T where ID=?\")", 2);
		assertEquals(1, rows.length);
		assertEquals("b", rows[0].get(0));
		assertEquals(2L, run("=Sconnect().query(\"select count(*) from T\")")[0].get(0));
	}

	@Test
	public void scriptsUseTheAutoConnectedDatabases() {
		assertEquals(2L, run("=autoQuery(\"select count(*) from T\")")[0].get(0));
	}

	@Test
	public void dirAndDuDescribeTheFolder() {
		// dir gives one row per file in sorted order; du's first column is the absolute path.
		Row[] rows = run("=dir(\"" + stage.getPath() + "\")");
		assertEquals("calc.spl", rows[0].get(0));
		assertEquals(2, rows.length);
		assertEquals(stage.getAbsolutePath(), run("=du(\"" + stage.getPath() + "\")")[0].get(0));
	}

	@Test
	public void getParameterParsesJsonArrays() {
		// Here 2.5 stays a BigDecimal, and text that is not JSON gives null.
		assertArrayEquals(new Object[] { 1, "a", new BigDecimal("2.5") }, new PlusProcedure().getParameter("[1,\"a\",2.5]"));
		assertNull(new PlusProcedure().getParameter("not json"));
	}

	@Test
	public void failingExpressionGivesCode122() {
		// A failing expression gives a row with code 122 and the expression text instead of
		// throwing.
		Row row = run("=nosuch(1)")[0];
		assertEquals(122, row.get(0));
		assertEquals("=nosuch(1)", row.get(1));
	}
}
