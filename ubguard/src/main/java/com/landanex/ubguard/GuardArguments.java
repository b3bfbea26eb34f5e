package com.landanex.ubguard;

import com.landanex.ubutils.system.UBSystemUtils;

/**
 * Stores command-line arguments of UBGuard.
 * 
 */
final class GuardArguments {

  /**
   * Contains usage information.
   */
  final static String usage = "Arguments:"
      + UBSystemUtils.SYSTEM_PROPERTY_LINE_SEPARATOR + " setup [os_service]"
      + " | (start | stop | status) <alias>";

  private final String[] arguments;

  private final boolean osService;

  private final String command;

  private final String alias;

  /**
   * Constructs this object from given arguments.
   * 
   * @param arguments
   *          command-line arguments which will be assigned to this object
   * @throws GuardException
   *           when arguments are not recognized
   */
  GuardArguments(String[] arguments) throws GuardException {
    this.arguments = arguments;
    String command = null;
    boolean osService = false;
    String alias = null;
    // Words are matched case-insensitively with the default locale. Zero or more than two
    // arguments leave command null, which leads to error 4.
    if (arguments.length == 2) {
      if (arguments[0].toLowerCase().equals("setup")) {
        // With "setup", the second argument must be "os_service" or empty. Any other value is
        // rejected.
        if (arguments[1].toLowerCase().equals("os_service")) {
          command = "setup";
          osService = true;
        } else if (arguments[1].length() == 0) command = "setup";
      } else {
        // An unknown first word leaves command null, so the alias computed below is discarded and
        // error 4 is thrown.
        if (arguments[0].toLowerCase().equals("start")) command = "start";
        else if (arguments[0].toLowerCase().equals("stop")) command = "stop";
        else if (arguments[0].toLowerCase().equals("status")) command = "status";
        // The alias is lowercased, so "PROD" and "prod" select the same alias.
        alias = arguments[1].toLowerCase();
      }
    } else if (arguments.length == 1) {
      if (arguments[0].toLowerCase().equals("setup")) {
        command = "setup";
      }
    }
    // Fields are assigned only once parsing succeeds. For setup, alias stays null.
    if (command != null) {
      this.command = command;
      this.osService = osService;
      this.alias = alias;
    } else {
      throw new GuardException((short) 4);
    }
  }

  /**
   * Returns arguments specified on construction.
   * 
   * @return arguments
   */
  final String[] getArguments() {
    // This is the array given to the constructor, not a copy.
    return arguments;
  }

  /**
   * Returns <code>true</code> if command-line contains <code>setup</code>
   * command.
   * 
   * @return <code>true</code> if command-line contains <code>setup</code>
   * command
   */
  final boolean isSetup() {
    return (command != null && command.equals("setup"));
  }

  /**
   * Returns <code>true</code> if command-line contains <code>os_service</code>
   * option.
   * 
   * @return <code>true</code> if command-line contains <code>os_service</code>
   * option
   */
  final boolean isOsService() {
    return (osService);
  }

  /**
   * Returns <code>true</code> if command-line contains <code>start</code>
   * command.
   * 
   * @return <code>true</code> if command-line contains <code>start</code>
   * command
   */
  final boolean isStart() {
    return (command != null && command.equals("start"));
  }

  /**
   * Returns <code>true</code> if command-line contains <code>stop</code>
   * command.
   * 
   * @return <code>true</code> if command-line contains <code>stop</code>
   * command
   */
  final boolean isStop() {
    return (command != null && command.equals("stop"));
  }

  /**
   * Returns <code>true</code> if command-line contains <code>status</code>
   * command.
   * 
   * @return <code>true</code> if command-line contains <code>status</code>
   * command
   */
  final boolean isStatus() {
    return (command != null && command.equals("status"));
  }

  /**
   * Returns <code>String</code> with alias value.
   * 
   * @return alias
   */
  final String getAlias() {
    return (alias);
  }
}
