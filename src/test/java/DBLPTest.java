/*
 * Runs DBLP's main through MainRun on a data file that each test writes for itself, and checks the
 * printed row count, query result and error messages, including for a missing file and a repeated
 * init.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBLPTest {

   // The data file that DBLP reads, under the tests' own working directory
   private static final Path DATA = Paths.get("../data_csv/dblp.csv");

   @BeforeEach
   void emptyDatabase() throws Exception {
      MainRun.deleteDatabase();
      // Removing the file lets the missing-file test run with no data, and each other test writes
      // its own lines.
      Files.deleteIfExists(DATA);
   }

   private static void writeData(String... lines) throws Exception {
      // The parent directory is created first, since Files.write fails when it is missing; each
      // argument becomes one line of the file.
      Files.createDirectories(DATA.getParent());
      Files.write(DATA, List.of(lines));
   }

   @Test
   void initCountsJoinedCombinationsAndARunWithoutInitCountsThemAgain() throws Exception {
      // d1 has two authors and counts 2; d2 lacks month and counts 0
      writeData(
          "'d1','title','A'", "'d1','year','1999'", "'d1','author','X'",
          "'d1','author','Y'", "'d1','month','May'",
          "'d2','title','B'", "'d2','year','2000'", "'d2','author','Z'");
      String printed = MainRun.run(DBLP::main, "init");
      // Eight lines were written, five for d1 and three for d2, so the load reports 8 rows.
      assertTrue(printed.contains("File load done: 8 rows."));
      assertTrue(printed.contains("Result of benchmark query: 2"));
      assertTrue(MainRun.run(DBLP::main).contains("Result of benchmark query: 2"));
   }

   @Test
   void missingDataFileIsReportedAndCountsNothing() {
      String printed = MainRun.run(DBLP::main, "init");
      assertTrue(printed.contains("Data file '../data_csv/dblp.csv' does not exist."));
      // A run with no file still reaches the query and prints a count of 0.
      assertTrue(printed.contains("Result of benchmark query: 0"));
   }

   @Test
   void lineInsertingTwoRowsIsReportedUnderItsOneBasedRow() throws Exception {
      // This one file line holds text spanning two rows, and the failure is reported as row 1,
      // counting lines from one.
      writeData("'d1','title','A'),('d1','year','1999'");
      assertTrue(MainRun.run(DBLP::main, "init").contains("Insertion  of row 1 failed"));
   }

   @Test
   void secondInitFailsAtCreateTable() throws Exception {
      MainRun.run(DBLP::main, "init");
      String printed = MainRun.run(DBLP::main, "init");
      // The failed run leaves the database open
      DBLP.shutdown();
      assertTrue(printed.contains("Error while creating table."));
      assertFalse(printed.contains("Result of benchmark query"));
   }

   @Test
   void preparingAStatementClosesThePreviousOne() throws Exception {
      DBLP.connect(new File("db"));
      DBLP.prepareStmt("VALUES 1");
      Field current = DBLP.class.getDeclaredField("currStmt");
      current.setAccessible(true);
      // currStmt is a private static field, hence setAccessible and get(null); the statement is
      // captured before the second call.
      Statement previous = (Statement) current.get(null);
      DBLP.prepareStmt("VALUES 1");
      boolean closed = previous.isClosed();
      DBLP.shutdown();
      assertTrue(closed);
   }
}
