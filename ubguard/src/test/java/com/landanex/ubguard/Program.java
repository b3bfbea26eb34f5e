package com.landanex.ubguard;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the home folder's bin/ubguard.sh as a child process, as a user runs it; the build hands the
 * classpath to it in UBGUARD_CLASSPATH.
 */
final class Program {

  /** Exit status and output (standard output, then error) of a finished run. */
  record Ran(int exit, String output) { }

  static Process start(String... arguments) throws IOException {
    List<String> command = new ArrayList<>();
    command.add(UBGuard.HOME_DIR + "bin/ubguard.sh");
    command.addAll(Arrays.asList(arguments));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /** Starts the program for the alias and returns once it has printed ubGuard-12. */
  static Process started(String alias) throws IOException {
    Process process = start("start", alias);
    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    while ((line = output.readLine()) != null && !line.startsWith("ubGuard-12: ")) { }
    assertNotNull(line, "start " + alias + " ended without ubGuard-12");
    return process;
  }

  static Ran run(String... arguments) throws Exception {
    Process process = start(arguments);
    String output = new String(process.getInputStream().readAllBytes());
    return new Ran(process.waitFor(), output);
  }
}
