/*
 * Binds a variable name to an expression in the runtime environment under the function name "set",
 * and yields nothing.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class Define extends FunctionBase {

  private Functor name;
  private Functor value;

  public Define(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
    logger = loggerFactory.getLogger(Define.class);
    runtimeEnvironment = environment;

    if (arguments.size() == 2) {
      name = arguments.get(0);
      value = arguments.get(1);
      validate(name.yields(), value.yields());
    }
  }

  public static ArrayList<String> expects() {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("VariableName,ANY");
    return ret;
  }

  public static String name() {
    return "set";
  }

  public String yields() {
    return "NULL";
  }


  public Object eval() {
    String variableName = (String) name.eval();
    // Only the name argument is evaluated, as a string; setVariable receives the value functor
    // itself, because value.eval() is never called here.
    runtimeEnvironment.setVariable(variableName, value);
    return null;
  }
}
