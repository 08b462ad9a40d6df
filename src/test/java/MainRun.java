import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 *  Test helper: runs a program's main as a user starts it and returns what it printed.
 */
final class MainRun {

   /**
    * Deletes db/ under the working directory, so that a run starts from an empty database.
    */
   static void deleteDatabase() throws IOException {
      Path db = Paths.get("db");
      if (!Files.exists(db)) {
         return;
      }
      try (Stream<Path> paths = Files.walk(db)) {
         for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
            Files.delete(p);
         }
      }
   }

   /**
    * Calls main with the given arguments and returns System.out and System.err together.
    */
   static String run(Consumer<String[]> main, String... args) {
      PrintStream out = System.out;
      PrintStream err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream capture = new PrintStream(printed, true);
      System.setOut(capture);
      System.setErr(capture);
      try {
         main.accept(args);
      } finally {
         System.setOut(out);
         System.setErr(err);
      }
      return printed.toString();
   }
}
