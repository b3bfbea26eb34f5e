package com.landanex.ubguard;

import com.landanex.ubutils.system.UBSystemCommand;
import com.landanex.ubutils.system.UBSystemUtils;

import java.io.IOException;

/**
 * Executes external programs.
 * 
 * <p>
 * Converts execution problems and failed commands into
 * <code>GuardException</code>s.
 * 
 */
class CommandRunner extends UBSystemCommand {

  /**
   * Runs given command in system shell.
   * 
   * Converts <code>IOException</code> and <code>InterruptedException</code>
   * into <code>GuardException</code>. Throws it on command fail.
   * 
   * @param command
   *          command to run
   * @param input
   *          data to write into standard input
   * @throws GuardException
   *           when the command cannot be executed or exits with a non-zero
   *           value
   */
  final void runCommand(String command, String input)
      throws IOException, InterruptedException, GuardException {
    // Any exception, including the checked GuardException thrown below, goes to the outer catch
    // and is rethrown unchanged.
    try {
      // The input is set before exec. A null input means the command gets no standard input.
      setStandardInput(input);
      int exitValue;
      try {
        exitValue = exec(command);
      } catch (IOException ex) {
        throw new GuardException((short) 5,
            new String[]{command, ex.getMessage()});
      } catch (InterruptedException ex) {
        throw new GuardException((short) 5,
            new String[]{command, ex.getMessage()});
      }
      // A non-zero exit status counts as failure. The message carries stdout followed directly by
      // stderr.
      if (exitValue != UBSystemUtils.SUCCESS_ID) {
        throw new GuardException((short) 5,
            new String[]{command,
                getStandardOutput() + getStandardError()});
      }
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Runs given command in system shell without standard input.
   * 
   * @param command
   *          command to run
   * @throws GuardException
   *           when the command cannot be executed or exits with a non-zero
   *           value
   * @see #runCommand(String command, String input)
   */
  final void runCommand(String command)
      throws IOException, InterruptedException, GuardException {
    runCommand(command, null);
  }

  /**
   * Rethrows given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable propagates unchanged. It never
    // returns. The RuntimeException return type only lets callers write "throw rethrow(ex)".
    throw (T) thrown;
  }
}
