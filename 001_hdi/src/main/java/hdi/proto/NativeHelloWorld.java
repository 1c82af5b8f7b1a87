/*
 * Prints a greeting to standard output, then the command-line arguments as a list to standard
 * error.
 */
package hdi.proto;

import java.util.Arrays;
import java.util.List;

public class NativeHelloWorld {

  public static void main(String[] args) {
    System.out.println("Hello, Native World!");
    List<String> list = Arrays.asList(args);
    System.err.println("Arguments: " + list);
  }
}
