/*
 * Checks the argument types of a function expression against the forms that function accepts. A
 * subclass constructor calls validate with the type strings its argument functors yield. validate
 * reads the subclass's public static expects() and name() by reflection and passes them to
 * validateAllExpectedForms. That method tries each comma-separated form through
 * validateExpectedForm, which checks each position with validateType. Types match ignoring case,
 * or by pattern when the actual type contains VariableName or the expected type contains ANY.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for the expression functions. There is no constructor here, so each subclass constructor
 * assigns logger and runtimeEnvironment itself and then calls validate.
 */
public abstract class FunctionBase implements Functor {
    RuntimeEnvironment runtimeEnvironment;
    Logger logger;

    /**
     * Iterates over a list of acceptable argument signatures.
     *
     * @param actual  SuperDuperMetrics types
     * @return true if and only if one of the expects matches the specified types.
     */
    public static Boolean validateAllExpectedForms(Logger logger, String name, Collection<String> expects, List<String> actual) {
        // Forms are tried in the order expects() lists them, and the first match ends the search.
        for (String expectedArgumentTypeList : expects) {
            if (validateExpectedForm(logger, expectedArgumentTypeList, actual)) {
                return true;
            }
        }

        // On failure the actual types are joined with commas for the message. For example,
        // [Array[Resource], Double] becomes "Array[Resource],Double" once the trailing comma is
        // cut.
        String arguments = "";
        for (String argument : actual) {
            arguments += argument + ",";
        }

        if (arguments.length() > 1) {
            arguments = arguments.substring(0, arguments.length() - 1);
        }

        // The failure message goes to standard output; the logger parameter is not used in this
        // method.
        System.out.println("Validate failed for " + name + ".  Found invalid arguments: " + arguments);

        return false;
    }

    public static Boolean validateExpectedForm(Logger logger, String expected, List<String> actual) {
        // A form such as "Resource,String" splits into one expected type per argument position.
        // The counts must match before any type is compared, so the form "Resource" never matches
        // two arguments.
        String[] expectedArgumentTypes = expected.split(",");

        if (expectedArgumentTypes.length != actual.size()) {
            return false;
        }

        boolean validated = true;
        for (int i = 0; i < expectedArgumentTypes.length; i++) {
            // Both sides are trimmed, so "Resource, String" still matches. Once one position
            // fails, && skips validateType for the remaining positions.
            validated = validated && validateType(logger, expectedArgumentTypes[i].trim(), actual.get(i).trim());
        }
        return validated;
    }

    /**
     * Decides one position in three steps: an exact match ignoring case, then a pattern built from
     * the actual type, then a pattern built from the expected type.
     */
    private static Boolean validateType(Logger logger, String expectedArgumentType, String actualArgumentType) {
        if (expectedArgumentType.equalsIgnoreCase(actualArgumentType)) {
            return true;
        }

        if (actualArgumentType.contains("VariableName")) {
            // VariableName becomes .+, the pattern is uppercased, and every [ is escaped. For
            // example, actual "Array[VariableName]" becomes ^ARRAY\[.+]$, which matches expected
            // "ARRAY[RESOURCE]". A lone ] is literal in Java regex.
            String regex = "^" + actualArgumentType.replaceAll("VariableName", ".+") + "$";
            regex = regex.toUpperCase();

            // TODO: Does this double array hack belong with arrays?
            regex = regex.replaceAll("\\[", "\\\\[");
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(expectedArgumentType.toUpperCase());
            if (matcher.matches()) {
                return true;
            }
        }

        if (expectedArgumentType.contains("ANY")) {
            // The reverse direction works the same way. Expected "Array[ANY]" becomes ^ARRAY\[.+]$
            // and accepts actual "Array[Double]". Because .+ needs at least one character,
            // "Array[]" is not accepted.
            String regex = "^" + expectedArgumentType.replace("ANY", ".+") + "$";
            regex = regex.toUpperCase();
            regex = regex.replaceAll("\\[", "\\\\[");
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(actualArgumentType.toUpperCase());
            if (matcher.matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called from subclass constructors with the types their arguments yield. Returns true when
     * those types fit any form listed by the running subclass.
     */
    Boolean validate(String... actualArgumentTypes) {
        Class<? extends FunctionBase> clazz = getClass();
        Collection<String> expects;
        String name;
        try {
            // getMethod finds only public methods, and invoke(null) works only on static ones, so
            // each subclass needs public static expects() and name(). If either is missing or
            // throws, validate returns false and prints nothing.
            Method expectsMethod = clazz.getMethod("expects");
            Method nameMethod = clazz.getMethod("name");

            expects = (Collection<String>) expectsMethod.invoke(null);
            name = (String) nameMethod.invoke(null);
        } catch (NoSuchMethodException e) {
            return false; // TODO: Some sort of error?
        } catch (IllegalAccessException e) {
            return false; // TODO: Some sort of error?
        } catch (InvocationTargetException e) {
            return false; // TODO: Some sort of error?
        } catch (Exception e) {
            return false;
        }

        return validateAllExpectedForms(logger, name, expects, Arrays.asList(actualArgumentTypes));
    }
}
