/*
 * Reads script files into per-resource-kind lists of functors. parse splits a file's text after
 * each closing brace into groups of the form "kind { expressions }". Each group's kind is the text
 * before its brace, and its body is tokenized and turned into functor trees by recursive descent
 * in parseToken, with the shared RuntimeEnvironment building every node. Errors are caught per
 * group, so one bad group does not stop the rest of the file, and callers read the results through
 * getFunctions once parsing is done.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Given file paths, parses those files and adds the recognized functions to a table
 */
public class Parser
{
   /* Differentiate a token's type */
   private enum TokenType
   {
      FUNCTION,
      FUNCTION_END,
      STRING,
      NUMBER,
      VARIABLE,
      UNKNOWN
   }

   private Logger _logger;
   private RuntimeEnvironment _runtimeEnvironment;
   /**
    * Maps each resource kind to its scripts in the order parsed; groups naming the same kind, in
    * one file or in several, append to the same list.
    */
   private Map<String, ArrayList<Functor>> _functions;

   public Parser(AdapterLoggerFactory loggerFactory, RuntimeEnvironment runtimeEnvironment) {
      _logger = loggerFactory.getLogger(Parser.class);
      _runtimeEnvironment = runtimeEnvironment;
      _functions = new HashMap<String, ArrayList<Functor>>();
   }

   /**
    * Returns null, not an empty collection, for a kind that no parsed group named.
    */
   public Collection<Functor> getFunctions(String resourceKind) {
      return _functions.get(resourceKind);
   }

   /**
    * A missing or unreadable file is reported with FileNotFoundException before any reading
    * starts.
    */
   public void parse(File file) throws FileNotFoundException {
      if (!file.exists()) {
         throw new FileNotFoundException("Cannot find file " + file.getAbsolutePath());
      }
      if (!file.canRead()) {
         throw new FileNotFoundException("Cannot read file " + file.getAbsolutePath());
      }

      String fileContents = readFile(file);
      // The lookbehind splits right after each '}' and keeps it, so "A { x } B { y }" gives "A { x
      // }" and " B { y }". Text after the last brace, or an empty file, yields a group with no '{'
      // that fails and is logged below.
      String[] resourceKindGroups = fileContents.split(String.format("((?<=%1$s))", '}'));
      for (String resourceKindGroup: resourceKindGroups) {
         try {
            parseResourceKindGroup(resourceKindGroup);
         }
         catch (ParseException e) {
            // The failed group is logged and skipped, but any scripts it added before the error
            // stay in the list.
            _logger.error(e.getLocalizedMessage());
            _logger.debug("Stack trace:", e);
         }
      }
   }

   private void parseResourceKindGroup(String resourceKindGroup) throws ParseException {
      _logger.debug("Parsing: " + resourceKindGroup);

      // Get the resource kind prefix
      String resourceKind = getResourceKind(resourceKindGroup);

      // Get the functions in this resource kind group
      String resourceKindFunctions = getResourceKindFunctions(resourceKindGroup);

      // Add a list to hold all the functions for this resource kind
      if (_functions.get(resourceKind) == null) {
         // The list is created before any token is parsed, so even a group whose body fails leaves
         // an entry for its kind.
         _functions.put(resourceKind, new ArrayList<Functor>());
      }
      ArrayList<Functor> functionList = _functions.get(resourceKind);

      // Each parseToken call consumes one whole expression, so this loop sees only top-level
      // tokens.
      List<String> tokens = tokenize(resourceKindFunctions);
      ListIterator<String> tokenIterator = tokens.listIterator();
      while (tokenIterator.hasNext()) {
         // Each top level expression becomes one script for this resource kind, kept in file
         // order. A closing parenthesis with no open call is an error.
         Functor script = parseToken(tokenIterator);
         if (script == null) {
            throw new ParseException("Unexpected closing parenthesis in: " + resourceKindGroup, 0);
         }
         functionList.add(script);
      }
   }

   private String getResourceKind(String resourceKindGroup) throws ParseException {
      int index = resourceKindGroup.indexOf("{");
      if (index < 0) {
         throw new ParseException("Missing opening brace in: " + resourceKindGroup, 0);
      }
      return resourceKindGroup.substring(0, index).trim();
   }

   /**
    * Returns the body from the '{' up to, but not including, the first '}' after it; the kept
    * brace is blanked later by tokenize.
    */
   private String getResourceKindFunctions(String resourceKindGroup) throws ParseException {
      int start = resourceKindGroup.indexOf("{");
      int end = resourceKindGroup.indexOf("}", start);
      if (end < 0) {
         throw new ParseException("Missing closing brace in: " + resourceKindGroup, 0);
      }
      return resourceKindGroup.substring(start, end);
   }

   /**
    * Parentheses are padded with spaces, braces are blanked, and runs of whitespace are collapsed,
    * so "{ (sum 1 2)" becomes the tokens "(", "sum", "1", "2", ")".
    */
   private List<String> tokenize(String s) {
      s = s.trim();
      s = s.replaceAll("\\(", " ( ");
      s = s.replaceAll("\\)", " ) ");
      s = s.replaceAll("\\{", " ");
      s = s.replaceAll("}", " ");
      s = s.replaceAll("\\s+", " ");

      // Extract quoted and unquoted tokens.
      Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(s);
      List<String> tokens = new ArrayList<String>();
      // Each match is either a quoted run up to the next quote or any other run up to whitespace.
      // The leading space left by the blanked '{' matches alone, trims to empty and is dropped
      // below.
      while (m.find()) {
         String token = m.group(1).trim();
         if (token.length() > 0) {
            tokens.add(token);
         }
      }

      return tokens;
   }

   /**
    * Returns a functor for one expression, or null when the token is ")", which tells the
    * enclosing call to stop collecting arguments. A call is "(" followed by its name and then
    * argument expressions, each parsed by recursion. For example, "( sum 1 ( count x ) )" builds
    * sum with two arguments: the number 1 and the count call.
    */
   private Functor parseToken(ListIterator<String> tokenIterator) throws ParseException {
      if (!tokenIterator.hasNext()) {
         throw new ParseException("Unexpected EOF", 0);
      }

      String token = tokenIterator.next();
      switch (getTokenType(token)) {
      case FUNCTION: {
            if (!tokenIterator.hasNext()) {
               throw new ParseException("Unexpected EOF", 0);
            }
            String functionName = tokenIterator.next();
            _logger.debug("Adding function named " + functionName);
            ArrayList<Functor> arguments = new ArrayList<Functor>();
            // Arguments are gathered until a ")" yields null or the tokens run out; the runtime
            // then checks their types against the named function.
            while (tokenIterator.hasNext()) {
               Functor argument = parseToken(tokenIterator);
               if (argument == null) {
                  break;
               }
               arguments.add(argument);
            }
            return _runtimeEnvironment.createFunction(functionName, arguments);
         }
      case FUNCTION_END: {
            _logger.debug("Closing function");
            return null;
         }
      // A token is classed as a number by its first character alone, so "-x" lands here and fails
      // with a ParseException.
      case NUMBER: {
            try {
               Double d = Double.parseDouble(token);
               _logger.debug("Adding double " + d);
               return _runtimeEnvironment.number(d);
            }
            catch (NumberFormatException e) {
               throw new ParseException("Invalid numeric token: " + token, 0);
            }
         }
      case STRING: {
            // A lone quote, or a token not ending in a quote, is unterminated, and "" is rejected
            // as empty; "abc" in quotes yields abc without the quotes.
            if (!token.endsWith("\"") || token.length() <= 1) {
               throw new ParseException("Unterminated string token: " + token, 0);
            }
            if (token.length() == 2) {
               throw new ParseException("Null string token: " + token, 0);
            }
            String s = token.substring(1, token.length() - 1);
            _logger.debug("Adding string " + s);
            return _runtimeEnvironment.string(s);
         }
      case VARIABLE: {
            // "this", in any letter case, means the resource the script runs against; every other
            // name becomes a variable.
            if (token.equalsIgnoreCase("this")) {
               _logger.debug("Adding reserved variable this");
               return _runtimeEnvironment.thisResource();
            }
            else {
               _logger.debug("Adding variable " + token);
               return _runtimeEnvironment.variable(token);
            }
         }
      default: {
            throw new ParseException("Unknown type for token at: " + token, 28);
         }
      }
   }

   /**
    * The type is chosen from the first character alone, checked in this order; empty and unmatched
    * tokens are UNKNOWN, which parseToken rejects.
    */
   private TokenType getTokenType(String s) {
      if (s.equals("")) {
         return TokenType.UNKNOWN;
      }
      else if (isFunction(s)) {
         return TokenType.FUNCTION;
      }
      else if (isFunctionEnd(s)) {
         return TokenType.FUNCTION_END;
      }
      else if (isString(s)) {
         return TokenType.STRING;
      }
      else if (isNumber(s)) {
         return TokenType.NUMBER;
      }
      else if (isVariable(s)) {
         return TokenType.VARIABLE;
      }
      else {
         return TokenType.UNKNOWN;
      }
   }

   private Boolean isFunction(String s) {
      return s.charAt(0) == '(';
   }

   private Boolean isFunctionEnd(String s) {
      return s.charAt(0) == ')';
   }

   private Boolean isString(String s) {
      return s.charAt(0) == '"';
   }

   private Boolean isNumber(String s) {
      return (s.charAt(0) >= '0' && s.charAt(0) <= '9') || s.charAt(0) == '-' || s.charAt(0) == '.';
   }

   private Boolean isVariable(String s) {
      return (s.charAt(0) >= 'a' && s.charAt(0) <= 'z') || (s.charAt(0) >= 'A' && s.charAt(0) <= 'Z');
   }

   /**
    * Joins lines with single spaces so that expressions may span lines. If the file cannot be
    * opened, the error is logged and an empty string is returned, which parse then reports as a
    * group missing its brace.
    */
   private String readFile(File file) {
      StringBuilder fileContents = new StringBuilder((int) file.length());
      Scanner scanner;
      try {
         scanner = new Scanner(file);
      }
      catch (IOException e) {
         _logger.error(e.getLocalizedMessage());
         _logger.debug("Stack trace:", e);
         return "";
      }
      try {
         while (scanner.hasNextLine()) {
            fileContents.append(scanner.nextLine() + " ");
         }
         return fileContents.toString().trim();
      }
      finally {
         scanner.close();
      }
   }
}
