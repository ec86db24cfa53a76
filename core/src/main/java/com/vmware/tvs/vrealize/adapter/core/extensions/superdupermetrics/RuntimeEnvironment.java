/*
 * Holds the state that script functors share and builds those functors for the parser.
 * createFunction matches a function name against the registered function classes through their
 * static name, expects and validateExpectedForm methods. It then constructs the matching class
 * with the logger factory, this environment and the argument list, while the other factory methods
 * wrap constants, the current resource and variable names. Before evaluating each script, the
 * runner sets the resource collection and the current resource and clears variables. Variables
 * store each value already evaluated, together with its yielded type.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.util.Pair;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.SuiteAPIClient;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.AddMetric;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.AddRelationship;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.AddResource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.AllChildren;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.AllParents;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Average;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Concatenate;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Count;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Define;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Equals;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Filter;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.FunctionBase;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.ImmediateChildren;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.ImmediateParents;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.LessThan;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.NameOf;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.NumericMetric;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.RecursiveParents;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.StringMetric;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions.Sum;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives.NumberConst;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives.ResourceConst;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives.StringConst;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives.ThisResource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives.Variable;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Holds global state for the runtime
 */
public final class RuntimeEnvironment {
   /**
    * Passed to every functor built here and used to get a per-class logger for argument
    * validation.
    */
   private AdapterLoggerFactory loggerFactory;
   private ResourceCollection resourceCollection;
   private Resource thisResource = null;
   /**
    * Held in a set, so a class registered twice is kept once; createFunction searches it in the
    * set's iteration order, which a HashSet does not fix.
    */
   private Collection<Class<? extends FunctionBase>> functionClasses;
   /**
    * Maps a variable name to its (yielded type, evaluated value) pair; a null entry is read as
    * unset.
    */
   private Map<String, Pair<String, Object>> variables;
   private SuiteAPIClient suiteAPIClient = null;
   /**
    * Stored as passed in and returned as is, without copying.
    */
   private final Set<String> localResourceKinds;

   public RuntimeEnvironment(AdapterLoggerFactory loggerFactory, SuiteAPIClient suiteAPIClient, Set<String> localResourceKinds) {
      functionClasses = new HashSet<Class<? extends FunctionBase>>();
      variables = new HashMap<String, Pair<String, Object>>();
      this.loggerFactory = loggerFactory;
      this.localResourceKinds = localResourceKinds;

      // Each class here needs public static name, expects and validateExpectedForm methods and a
      // public constructor taking a logger factory, this environment and a list; otherwise
      // createFunction prints the failure and skips the class.
      functionClasses.add(AddMetric.class);
      functionClasses.add(AddRelationship.class);
      functionClasses.add(AddResource.class);
      functionClasses.add(AllChildren.class);
      functionClasses.add(AllParents.class);
      functionClasses.add(Average.class);
      functionClasses.add(Concatenate.class);
      functionClasses.add(AddResource.class);
      functionClasses.add(Count.class);
      functionClasses.add(Equals.class);
      functionClasses.add(Filter.class);
      functionClasses.add(ImmediateChildren.class);
      functionClasses.add(ImmediateParents.class);
      functionClasses.add(RecursiveParents.class);
      functionClasses.add(LessThan.class);
      functionClasses.add(NameOf.class);
      functionClasses.add(NumericMetric.class);
      functionClasses.add(StringMetric.class);
      functionClasses.add(Define.class);
      functionClasses.add(Sum.class);

      this.suiteAPIClient = suiteAPIClient;
   }

   public SuiteAPIClient getSuiteAPIClient() {
      return suiteAPIClient;
   }

   public ResourceCollection getResourceCollection() {
      return resourceCollection;
   }
   public void setResourceCollection(ResourceCollection resourceCollection) {
      this.resourceCollection = resourceCollection;
   }

   public Resource getThisResource() {
      return thisResource;
   }
   /**
    * The runner sets this for each resource before evaluating its scripts.
    */
   public void setThisResource(Resource resource) {
      this.thisResource = resource;
   }

   /**
    * The functor is evaluated here, once, and its result is stored with its yielded type. Later
    * reads return the stored value without evaluating again, and a new value replaces any earlier
    * one under the same name.
    */
   public void setVariable(String varName, Functor functor) {
      Pair<String, Object> value = new Pair<String, Object>(functor.yields(), functor.eval());
      variables.put(varName, value);
   }
   /**
    * Stores null instead of removing the key, which the getters below treat the same as a name
    * never set.
    */
   public void unSetVariable(String varName) {
      variables.put(varName, null);
   }
   /**
    * Returns null for a name never set or since unset.
    */
   public Object getVariableValue(String varName) {
      Pair<String, Object> variable = variables.get(varName);
      if (variable == null) {
         return null;
      }
      return variable.getsecond();
   }
   public String getVariableYields(String varName) {
      Pair<String, Object> variable = variables.get(varName);
      if (variable == null) {
         return null;
      }
      return variable.getfirst();
   }
   /**
    * Removes every name, unset markers included; the runner calls this before each script, so
    * variables do not carry from one script to the next.
    */
   public void clearVariables() {
      variables.clear();
   }

   /**
    * Builds a functor for a named call. The arguments' yielded types are gathered in order for
    * validation and also joined for the error message. For example, a number and a string argument
    * give "number,string", and with no arguments the string stays empty.
    */
   public Functor createFunction(String functionName, Collection<Functor> arguments)
         throws ParseException {
      Collection<String> argumentTypes = new ArrayList<String>();
      String argumentTypesString = "";
      for (Functor arg: arguments) {
         argumentTypes.add(arg.yields());
         argumentTypesString += arg.yields() + ",";
      }
      // Strips the trailing comma left by the loop.
      if (argumentTypesString.length() > 0) {
         argumentTypesString = argumentTypesString.substring(0, argumentTypesString.length() - 1);
      }

      // Each class's static methods are called without a receiver. Names are compared ignoring
      // case, and the first matching class decides the outcome.
      for (Class<? extends FunctionBase> functionClass: functionClasses) {
         try {
            Method expectsMethod = functionClass.getMethod("expects");
            Method nameMethod = functionClass.getMethod("name");
            Method validateMethod = functionClass.getMethod("validateExpectedForm", new Class[] {Logger.class, String.class, List.class } );

            @SuppressWarnings("unchecked")
            Collection<String> expects = (Collection<String>) expectsMethod.invoke(null);
            String name = (String) nameMethod.invoke(null);

            if (functionName.equalsIgnoreCase(name)) {
               boolean validated = false;
               // The arguments are accepted if any one expected form validates, so a class with no
               // forms rejects every argument list.
               for (String expected: expects) {
                  validated = (boolean) validateMethod.invoke(null, loggerFactory.getLogger(functionClass), expected, argumentTypes);
                  if(validated) break;
               }
               // A name match with bad arguments fails at once, without trying any other class.
               if(!validated)
                  throw new ParseException("Invalid arguments for function: " + functionName + " Found arguments: " + argumentTypesString, 0);

               // The constructor receives the same argument collection given to this method.
               Constructor<?> constructor = functionClass.getConstructor(new Class[] { AdapterLoggerFactory.class, RuntimeEnvironment.class, List.class });
               return (Functor) constructor.newInstance(new Object[] { loggerFactory, this, arguments });
            }
         }
         catch (ParseException e) { throw e; }
         catch (NoSuchMethodException e) {
             // A class lacking one of the required methods or the constructor is reported on
             // standard output, and the search moves on to the next class.
             System.out.println(e.getLocalizedMessage());
            e.printStackTrace();
         }
         catch (IllegalAccessException e) {
            System.out.println(e.getLocalizedMessage());
            e.printStackTrace();
         }
         catch (InvocationTargetException e) {
            // The function's own validation or constructor failed; its error is reported.
            throw (ParseException) new ParseException("Invalid function " + functionName + ": " + e.getCause(), 0).initCause(e.getCause());
         }
          catch (Exception e) {
          // Any other failure in this lookup, such as a failed cast, is likewise printed and
          // skipped.
          System.out.println(e.getLocalizedMessage());
          e.printStackTrace();
          }
      }
      // This is reached when no class matches the name, or when every matching class failed
      // through reflection other than an error of the function itself.
      throw new ParseException("Unknown function name: " + functionName, 0);
   }

   /**
    * These factories build leaf functors; thisResource and variable are given this environment
    * rather than a value.
    */
   public Functor number(Double d) {
      return new NumberConst(loggerFactory, d);
   }

   public Functor string(String s) {
      return new StringConst(loggerFactory, s);
   }

   public Functor thisResource() {
      return new ThisResource(loggerFactory, this);
   }

   public Functor constantResource(Resource r) {
      return new ResourceConst(loggerFactory, r);
   }

   public Functor variable(String s) {
      return new Variable(this, s);
   }

    public Set<String> getLocalResourceKinds() {
        return localResourceKinds;
    }
}
