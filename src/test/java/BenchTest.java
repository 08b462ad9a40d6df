/*
 * Runs Bench's main through MainRun against an emptied db/ directory and checks its printed
 * output, then checks through reflection that preparing a statement closes the previous one.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BenchTest {

   @BeforeEach
   void emptyDatabase() throws Exception {
      // Without this, a test's first init would find a table left by an earlier test.
      MainRun.deleteDatabase();
   }

   @Test
   void initCountsTheClosureAndARunWithoutInitCountsItAgain() {
      assertTrue(MainRun.run(Bench::main, "init").contains("Result of benchmark query: 9"));
      // The run without arguments uses the data left in db/ by the init run and prints the same
      // count.
      assertTrue(MainRun.run(Bench::main).contains("Result of benchmark query: 9"));
   }

   @Test
   void secondInitFailsAtCreateTable() throws Exception {
      MainRun.run(Bench::main, "init");
      String printed = MainRun.run(Bench::main, "init");
      // The failed run leaves the database open
      Bench.shutdown();
      assertTrue(printed.contains("Error while creating table."));
      assertFalse(printed.contains("Result of benchmark query"));
   }

   @Test
   void preparingAStatementClosesThePreviousOne() throws Exception {
      Bench.connect(new File("db"));
      Bench.prepareStmt("VALUES 1");
      Field current = Bench.class.getDeclaredField("currStmt");
      current.setAccessible(true);
      Statement previous = (Statement) current.get(null);
      Bench.prepareStmt("VALUES 1");
      // This is read before shutdown, so the result depends only on the second prepareStmt call.
      boolean closed = previous.isClosed();
      Bench.shutdown();
      assertTrue(closed);
   }
}
