/*
 * Drives TableIndexer against a local PostgreSQL database named test. The CONFIG system property
 * points at a temporary folder holding database.props. The schema step creates the table and
 * deletes rows keyed "test.%", so each run starts without them. stored() reads a row directly to
 * check what getNextIndex and createNewIndex left behind.
 */
package com.hp.mx.core.utilities;

import com.hp.mx.database.DatabaseManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Against the PostgreSQL server of this machine (database test on 127.0.0.1:5432).
 */
class TableIndexerTest {
	@TempDir
	static Path config;
	static final String DATABASE = "url=jdbc:postgresql://127.0.0.1:5432/test\nuser=postgres\n";

	@BeforeAll
	static void schema() throws Exception {
		// CONFIG must point at the folder before the first database call, and database.props is
		// written there.
		System.setProperty("CONFIG", config.toString());
		Files.writeString(config.resolve("database.props"), DATABASE);
		// The table definition comes from the tableIndexes.sql resource on the test class path.
		String schema = new String(TableIndexer.class.getResourceAsStream("/tableIndexes.sql").readAllBytes());
		try (Connection con = DatabaseManager.getDefaultDatabase().getConnection("test")) {
			con.createStatement().execute(schema);
			// Deletes only the rows of this test's keys, leaving other indexes in the shared table
			// untouched.
			PreparedStatement delete = con.prepareStatement("DELETE FROM tableIndexes WHERE indexKey LIKE ?");
			delete.setString(1, "test.%");
			delete.executeUpdate();
		}
	}

	static int stored(String key) throws Exception {
		try (Connection con = DatabaseManager.getDefaultDatabase().getConnection("test")) {
			PreparedStatement select = con.prepareStatement("SELECT indexValue FROM tableIndexes WHERE indexKey = ?");
			select.setString(1, key);
			ResultSet rs = select.executeQuery();
			// Gives -1 when no row exists for the key.
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	@Test
	void nextIndexCountsFromTheTableAndRaisesToTheMinimum() throws Exception {
		// Each call on test.a returns the stored value and leaves one more, so after two calls the
		// row holds 3. With minimum 10, the expected results are 11 then 12, leaving 13. A new key
		// test.b with minimum 7 yields 7 and stores 8.
		assertEquals(1, TableIndexer.getNextIndex("test.a"));
		assertEquals(2, TableIndexer.getNextIndex("test.a"));
		assertEquals(11, TableIndexer.getNextIndex("test.a", 10));
		assertEquals(12, TableIndexer.getNextIndex("test.a", 10));
		assertEquals(13, stored("test.a"));
		assertEquals(7, TableIndexer.getNextIndex("test.b", 7));
		assertEquals(8, stored("test.b"));
	}

	@Test
	void createNewIndexMakesOrRaisesTheRow() throws Exception {
		// A new key stores the given 5, and the next getNextIndex returns 5. On the existing row,
		// 20 is expected to leave 21 and then 0 to leave 22.
		TableIndexer.createNewIndex("test.c", 5);
		assertEquals(5, stored("test.c"));
		assertEquals(5, TableIndexer.getNextIndex("test.c"));
		TableIndexer.createNewIndex("test.c", 20);
		assertEquals(21, stored("test.c"));
		TableIndexer.createNewIndex("test.c", 0);
		assertEquals(22, stored("test.c"));
	}

	@Test
	void minusOneWhenTheRowCannotBeWritten() throws Exception {
		// A 305-character key ("test." plus 300) is expected to make getNextIndex return -1 and
		// leave no row.
		String tooLong = "test." + "k".repeat(300);
		assertEquals(-1, TableIndexer.getNextIndex(tooLong));
		assertEquals(-1, stored(tooLong));
	}

	@Test
	void minusOneWhenNoDatabaseAnswers() throws Exception {
		// Points the url at port 1, where no PostgreSQL server is expected to answer. The finally
		// block writes the file back so later tests reach the database again.
		Files.writeString(config.resolve("database.props"), "url=jdbc:postgresql://127.0.0.1:1/test\n");
		try {
			assertEquals(-1, TableIndexer.getNextIndex("test.d"));
		} finally {
			Files.writeString(config.resolve("database.props"), DATABASE);
		}
	}
}
