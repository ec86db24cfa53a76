/*
 * Implements the "+" operator on two strings. It evaluates the left operand and then the right one
 * and joins them in that order; for example, "vm" and "-01" give "vm-01".
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class Concatenate extends FunctionBase {

  private Functor s1;
  private Functor s2;

  public Concatenate(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(Concatenate.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 2) {
      s1 = arguments.get(0);
      s2 = arguments.get(1);
      validate(s1.yields(), s2.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("String,String");
    return ret;
  }

  public static String name() {
    return "+";
  }

  public String yields() {
    return "String";
  }

  public Object eval() {
    String ret = (String) s1.eval();
    // Java string concatenation turns a null operand into the text "null", so a null right side
    // gives, for example, "vmnull" instead of failing.
    ret += (String) s2.eval();
    return ret;
  }
}
