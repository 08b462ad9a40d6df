import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  Benchmark Tool for HSQLDB
 */
public class Bench {

   // --- JDBC related fields --------------------------------------------------

   // Name of the HSQLDB JDBC driver class
   private static final String JDBC_DRIVER = "org.hsqldb.jdbcDriver";

   // HSQLDB Portable JDBC URI prefix: has to be followed by database file name,
   // i.e. the path to the file (relative or absolute) WITHOUT extension
   private static final String JDBC_URI_PREFIX = "jdbc:hsqldb:file:";

   // Name of the Database file, i.e. the path to the file WITHOUT extension
   private static final String DB_FILE_NAME = "db";

   // Name of the Database account
   private static final String DB_ACCOUNT = "SA";

   // Password of the Database 
   private static final String DB_PASSWORD = "";

   // --- Benchmark data -------------------------------------------------------

   // Name of the data file for the DBLP benchmark
   private static final String DBLP_DATA = "../data_csv/dblp.csv";

   // ==========================================================================

   // Selected benchmark: "dblp" runs DBLP, any other value the transitive closure benchmark
   private static String bench = "tcff";
   // Connection to the database, accessed by all methods
   private static Connection dbConnection = null;

   // Prepared Statement, accessed by most methods
   private static PreparedStatement currStmt = null;

   // Number of rows processed so far, accessed (also) by main()
   private static int totalRows = 0;

   // ==========================================================================
   // Connection to the database
   // ==========================================================================

   /**
    * Establishes a connection to the database.
    *
    * @param folder
    *            Folder containing the database
    * @throws Exception
    *             if an error occurs
    */
   public static void connect(File folder) throws Exception {

      // Try to load database driver
      try {
         // Loading the class lets the driver register with DriverManager before getConnection
         // looks it up.
         Class.forName(JDBC_DRIVER);
      } catch (ClassNotFoundException ex) {
         System.err.println("Driver not found.");
         throw ex;
      } catch (Exception ex) {
         System.err.println("error loading JDBC driver.");
         throw ex;
      }

      // Construct the JDBC db file path
      File dbFile = new File(folder, DB_FILE_NAME);
      // The URL holds the absolute path of folder/db. main passes the folder "db", so from working
      // directory /work the URL is jdbc:hsqldb:file:/work/db/db.
      String url = JDBC_URI_PREFIX + dbFile.getAbsolutePath();

      // Try to connect to the database
      try {
         dbConnection = DriverManager.getConnection(url, DB_ACCOUNT, DB_PASSWORD);

         // This is printed before the change below, so the output shows the driver's default mode.
         System.out.println("AutoCommit Mode: " + dbConnection.getAutoCommit());

         // Auto-commit makes each insert its own transaction.
         dbConnection.setAutoCommit(true);
      } catch (SQLException ex) {
         System.err.println("Error during connect operation.");
         throw ex;
      }
   }

   /**
    * This method commits and closes the current connection to the database.
    *
    * @throws SQLException
    *             if an error occurs
    */
   public static void shutdown() throws SQLException {

      // Do nothing if there is no connection to close
      if (dbConnection == null) {
         return;
      }

      Statement stmt = null;

      // Try to commit, create statement, close database, and close connection
      try {
         // The commit comes first. SHUTDOWN then closes the HSQLDB database, and only after that
         // is the JDBC connection closed.
         dbConnection.commit();

         stmt = dbConnection.createStatement();

         // Close database
         stmt.executeUpdate("SHUTDOWN");

         // Close the connection
         dbConnection.close();
      } catch (SQLException ex) {
         System.err.println("Error in shutdown operation");
         throw ex;
      } finally {
         // Close the statement in a finally block
         if (stmt != null) {
            try {
               // An exception from close() is rethrown and, under Java's finally rules, takes the
               // place of any exception already leaving the try block.
               stmt.close();
            } catch (SQLException ex) {
               System.err.println("Error while closing statement");
               throw ex;
            }
         }
      }
   }

   // ==========================================================================
   // SQL Helper methods
   // ==========================================================================

   /**
    * This method creates the needed Tables.
    *
    * @throws SQLException
    *             if an error occurs
    */
   public static void createTable() throws SQLException {

      // Create the ATT table (DBLP benchmark)
      final String ATT_Table =
          "CREATE CACHED TABLE ATT("
          + "    DOC_ID    VARCHAR(70) NOT NULL, "
          + "    ATTRIBUTE VARCHAR(20) NOT NULL, "
          + "    VALUE     VARCHAR(2000) NOT NULL"
          + ")";

      // Create PAR Table
      final String PAR_Table =
          "CREATE CACHED TABLE PAR("
          + "    A INTEGER NOT NULL, "
          + "    B INTEGER NOT NULL"
          + ")";

      // Any bench value other than "dblp" selects PAR, and the same test is repeated in
      // createIndex, loadData and runQuery. CACHED makes HSQLDB keep the rows in the database
      // files rather than all in memory. A second init against the same database fails here
      // because the table already exists.
      final String SQL_Statement;
      // depending on benchmark
      switch (bench) {
         case "dblp":
            SQL_Statement = ATT_Table;
            break;
         default:
            SQL_Statement = PAR_Table;
            break;
      }
      // Create table

      Statement stmt = null;
      try {
         stmt = dbConnection.createStatement();
         stmt.executeUpdate(SQL_Statement);
      } catch (SQLException ex) {
         System.err.println("Error while creating table.");
         throw ex;
      } finally {
         // Close the statement in a finally block
         if (stmt != null) {
            try {
               stmt.close();
            } catch (SQLException ex) {
               System.err.println("Error while closing statement");
               throw ex;
            }
         }
      }
   }

   /**
    * This method creates the index for the selected benchmark.
    *
    * @throws SQLException
    *             if an error occurs
    */
   public static void createIndex() throws SQLException {

      // Create the ATT index
      final String ATT_INDEX
          = "CREATE INDEX ATT_INDEX ON ATT("
          + "ATTRIBUTE,DOC_ID,VALUE"
          + ")";

      // Create the PAR index
      final String PAR_INDEX
          = "CREATE INDEX PAR_INDEX ON PAR("
          + "B,A"
          + ")";
      // The PAR index leads with B, the column the recursive step joins on (PAR.B = TC.A). The ATT
      // index leads with ATTRIBUTE, which every ATT alias is filtered on, followed by DOC_ID, the
      // join column.
      final String SQL_Statement;
      // depending on benchmark
      switch (bench) {
         case "dblp":
            SQL_Statement = ATT_INDEX;
            break;
         default:
            SQL_Statement = PAR_INDEX;
            break;
      }

      Statement stmt = null;
      try {
         stmt = dbConnection.createStatement();
         stmt.executeUpdate(SQL_Statement);
      } catch (SQLException ex) {
         System.err.println("Error while creating index.");
         throw ex;
      } finally {
         // Close the statement in a finally block
         if (stmt != null) {
            try {
               stmt.close();
            } catch (SQLException ex) {
               System.err.println("Error while closing statement");
               throw ex;
            }
         }
      }

   }

   /**
    * This method just prepares a statement for execution.
    *
    * @param sqlStatement
    *            The statement to be executed.
    * @throws SQLException
    *             if an error occurs
    */
   public static void prepareStmt(String sqlStatement) throws SQLException {

      // Prepare statement
      try {
         // Each call closes and replaces the shared currStmt, so execUpdate and
         // execQuerySingleInt run whichever statement was prepared last.
         if (currStmt != null) {
            currStmt.close();
         }
         currStmt = dbConnection.prepareStatement(sqlStatement);
      } catch (SQLException ex) {
         System.err.println("Error preparing statement.");
         throw ex;
      }
   }

   /**
    * This method executes the current statement, assuming it returns a
    * single-value result, i.e. exactly one row with a single integer.
    *
    * @return The single-value result.
    * @throws SQLException
    *             if an error occurs
    */
   public static int execQuerySingleInt() throws SQLException {

      ResultSet rs = null;

      // Try to execute statement
      try {
         rs = currStmt.executeQuery();

         // Check if there is at least one row
         if (!rs.next()) {
            System.err.println("Query result is empty");
            // An empty result yields -1 instead of an exception. A COUNT(*) without GROUP BY
            // always returns one row, so the benchmark queries do not take this path.
            return -1;
         }

         // Read first value
         int result = rs.getInt(1);

         // Perform a sanity check
         if (rs.next()) {
            // Extra rows only print a warning, and the first row's value is still returned.
            System.err.println("There is more than one Result!");
         }

         // Close result set
         rs.close();

         // Return result
         return result;

      } catch (SQLException ex) {
         System.err.println("Error while executing SQL statement");
         throw ex;
      }
   }


   /**
    * This method executes the current DML statement.
    *
    * @return Number of rows affected
    * @throws SQLException
    *             if an error occurs
    */
   public static int execUpdate() throws SQLException {
      try {
         return currStmt.executeUpdate();
      } catch (SQLException ex) {
         System.err.println("Error occurred during update");
         throw ex;
      }
   }

   /**
    * This method inserts the data of the selected benchmark into the database.
    *
    * @throws Exception
    *             if an error occurs
    */
   public static void loadData() throws Exception {
      // Only "dblp" loads the CSV file. Any other bench value loads the fixed edges.
      if (bench.equals("dblp")) {
         loadDataDBLP();
      } else {
         loadDataTC();
      }
   }

   public static void loadDataDBLP() throws Exception {
      // Open input file

      File srcFile = new File(DBLP_DATA);
      // A missing file only prints a message and returns normally, so main still runs the query
      // against whatever ATT already holds.
      if (!srcFile.exists()) {
         System.err.println("Data file '" + DBLP_DATA + "' does not exist.");
         return;
      }

      FileInputStream is;
      try {
         is = new FileInputStream(srcFile);
      } catch (FileNotFoundException ex) {
         System.err.println("Error while opening '" + DBLP_DATA + "'");
         throw ex;
      }

      InputStreamReader isr;
      try {
         // Bytes are decoded as ISO-8859-1, one byte per character, whatever encoding the file was
         // written in.
         isr = new InputStreamReader(is, "ISO-8859-1");
      } catch (UnsupportedEncodingException ex) {
         System.err.println("ISO Latin 1 Encoding is not supported!");
         throw ex;
      }

      BufferedReader bin = new BufferedReader(isr);

      // ----------------------------------------------------------------------

      totalRows = 0;

      try {
         // Read first line
         String line = bin.readLine();

         // Each line holds the SQL value list of one ATT row
         while (line != null) {
            // The line is pasted in as is, so it must be a complete SQL value list in column order
            // DOC_ID, ATTRIBUTE, VALUE with quoted strings. For example, 'd1','year','1999'
            // becomes INSERT INTO ATT VALUES('d1','year','1999'). Every row gets its own prepared
            // statement.
            prepareStmt("INSERT INTO ATT VALUES(" + line + ")");

            // With auto-commit on, rows inserted before a failure stay committed. This message
            // reports the one-based row number, as the SQLException handler below does.
            if (execUpdate() != 1) {
               System.err.println("Insertion " + " of row "
                   + (totalRows + 1) + " failed");
               return;
            }

            totalRows++;

            // Progress is printed every 10000 rows, e.g. after rows 10000 and 20000.
            if (totalRows % 10000 ==  0) {
               System.out.println(totalRows + " rows inserted.");
               System.out.flush();
            }

            // Read next line
            line = bin.readLine();
         }
      } catch (IOException ex) {
         System.err.println("Error while reading from '" + DBLP_DATA + "'.");
         throw ex;
      } catch (SQLException ex) {
         System.err.println("Error while inserting data: "
             + " row " + (totalRows + 1));
         throw ex;
      } finally {
         // Close the data file however the load ends
         bin.close();
      }

      System.out.println("File load done: " + totalRows + " rows.");
   }

   /**
    * Loads the three fixed edges 1->2, 2->3 and 3->1 into PAR, which form one cycle. totalRows is
    * also the loop index that picks each edge.
    */
   public static void loadDataTC() throws Exception {
      totalRows = 0;
      String line;

      try {
         // Insert the edges 1->2, 2->3 and 3->1 into PAR
         while (totalRows < 3) {
            if (totalRows == 0) {
               line = "1, 2";
            } else if (totalRows == 1) {
               line = "2, 3";
            } else if (totalRows == 2) {
               line = "3, 1";
            } else {
               line = null;
            }
            prepareStmt("INSERT INTO PAR VALUES(" + line + ")");
            if (execUpdate() != 1) {
               System.err.println("Insertion " + " of row "
                   + (totalRows + 1) + " failed");
               return;
            }

            totalRows++;

            if (totalRows % 10000 ==  0) {
               System.out.println(totalRows + " rows inserted.");
               System.out.flush();
            }
            line = null;
         }
      } catch (SQLException ex) {
         System.err.println("Error while inserting data: "
             + " row " + (totalRows + 1));
         throw ex;
      }
      System.out.println("File load done: " + totalRows + " rows.");
   }

   // ==========================================================================
   // Benchmarks
   // ==========================================================================


   /**
    * This method runs the selected benchmark query.
    *
    * @return Result of the query
    * @throws Exception
    *             if an error occurs
    */
   public static int runQuery() throws Exception {
      // check which bench
      if (bench.equals("dblp")) {
         return runQueryDBLP();
      } else {
         return runQueryTC();
      }
   }

   /**
    * The count is over joined row combinations, not distinct documents. A document with two author
    * rows and one row each for title, year and month adds 2. A document lacking any of the four
    * attributes adds nothing.
    */
   public static int runQueryDBLP() throws Exception {

      // Count the documents having title, year, author and month
      prepareStmt(
          "SELECT COUNT(*)"
          + " FROM   ATT ATT_TITLE,"
          + "        ATT ATT_YEAR,"
          + "        ATT ATT_AUTHOR,"
          + "        ATT ATT_MONTH"
          + " WHERE  ATT_TITLE.ATTRIBUTE = 'title'"
          + "   AND  ATT_YEAR.ATTRIBUTE  = 'year'"
          + "   AND  ATT_AUTHOR.ATTRIBUTE  = 'author'"
          + "   AND  ATT_MONTH.ATTRIBUTE  = 'month'"
          + "   AND  ATT_TITLE.DOC_ID = ATT_YEAR.DOC_ID"
          + "   AND  ATT_TITLE.DOC_ID = ATT_AUTHOR.DOC_ID"
          + "   AND  ATT_TITLE.DOC_ID = ATT_MONTH.DOC_ID");
      return execQuerySingleInt();
   }

   /**
    * Counts the pairs in the transitive closure of PAR. UNION, not UNION ALL, drops pairs already
    * found, so on cyclic data the recursion ends once a step adds no new pair. With the edges
    * 1->2, 2->3 and 3->1 every node reaches every node, itself included, so the count is 3 x 3 =
    * 9.
    */
   public static int runQueryTC() throws Exception {
      // Count the pairs of the transitive closure of PAR
      prepareStmt(
          "WITH RECURSIVE TC(A,B) AS (" +
          "SELECT PAR.A, PAR.B FROM PAR " +
          "UNION " +
          "SELECT PAR.A, TC.B FROM PAR JOIN TC ON PAR.B = TC.A" + 
          ") SELECT COUNT(*) FROM tc");
      return execQuerySingleInt();
   }

   /**
    * This is the main() method of the benchmark.
    *
    * @param args Command-line arguments
    */
   public static void main(String[] args) {

      final boolean doInit;

      long t0, t1, t2, t3, t4, t5, t6, t7, t8;

      // Benchmark results
      final int resultQuery;

      // t0 spans the whole run, including one that fails, because the total is printed after the
      // catch block.
      t0 = System.currentTimeMillis();

      System.out.println("Welcome to DBLP Benchmark for HSQLDB");

      // Print memory information
      Runtime rt = Runtime.getRuntime();
      long mem;

      mem = rt.totalMemory();
      // Integer division truncates to whole megabytes, e.g. 268435456 bytes prints 256 MB.
      System.out.println("Total memory: " + (mem / 1024 / 1024) + " MB");

      mem = rt.maxMemory();
      System.out.println("Max. memory:  " + (mem / 1024 / 1024) + " MB");

      // Big try-catch-block for better error handling.
      // The actual code is in the try-part
      try {
         // Construct the folder that holds the database
         File dbFolder = new File(DB_FILE_NAME);

         t1 = System.currentTimeMillis();

         connect(dbFolder);

         t2 = System.currentTimeMillis();

         System.out.println("Time for connect to database: "
             + (t2 - t1) + " ms");

         // Perform all actions against the database

         // Perform initialisation only if 'init' parameter is set
         doInit = (args.length > 0 && args[0].equals("init"));

         // Without "init" as the first argument nothing is created or loaded, so the table and its
         // data must already exist from an earlier init run.
         if (doInit) {
            t3 = System.currentTimeMillis();

            createTable();

            t4 = System.currentTimeMillis();

            System.out.println("Time for creating table: "
                + (t4 - t3) + " ms");

            t5 = System.currentTimeMillis();

            createIndex();

            t6 = System.currentTimeMillis();

            System.out.println("Time for creating index: "
                + (t6 - t5) + " ms");

            System.out.println("Loading data ...");
            t7 = System.currentTimeMillis();

            loadData();

            t8 = System.currentTimeMillis();
            System.out.println("Time for loading data: "
                + (t8 - t7) + " ms");
         }

         System.out.println("Benchmark query runs ...");
         // t3 to t6 are reused here for the query and shutdown timings.
         t3 = System.currentTimeMillis();

         resultQuery = runQuery();

         t4 = System.currentTimeMillis();
         System.out.println("Result of benchmark query: " + (resultQuery));
         System.out.println("Time for benchmark query:  "
             + (t4 - t3) + " ms");

         System.out.println("Shutting down database ...");
         t5 = System.currentTimeMillis();

         // Close connection to database
         shutdown();

         t6 = System.currentTimeMillis();
         System.out.println("Time for shutdown database: "
             + (t6 - t5) + " ms");

      } catch (Throwable ex) {
         System.err.println("Exception occurred:");
         System.err.println(ex);
         ex.printStackTrace();
         // totalRows shows how far a load got before the failure. It stays 0 when no load ran.
         System.err.println("Number of rows processed so far: "
             + totalRows);
      }

      t0 = System.currentTimeMillis() - t0;
      System.out.println("Total time:   " + t0 + " ms");

      mem = rt.totalMemory();
      System.out.println("Total memory: " + (mem / 1024 / 1024) + " MB");
   }

}
