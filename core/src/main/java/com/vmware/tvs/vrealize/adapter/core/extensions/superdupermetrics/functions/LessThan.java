/*
 * Expression function "<". It compares the values of two Double-typed argument functors and yields
 * a Boolean. The constructor accepts exactly two arguments and validates them against the single
 * form "Double,Double".
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class LessThan extends FunctionBase {
    private Functor left;
    private Functor right;

    public LessThan(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(LessThan.class);
        this.runtimeEnvironment = environment;
        if (arguments.size() == 2) {
            left = arguments.get(0);
            right = arguments.get(1);
            validate(left.yields(), right.yields());
        }
    }

    public static ArrayList<String> expects() {
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("Double,Double");

        return ret;
    }

    public static String name() {
        return "<";
    }

    public String yields() {
        return "Boolean";
    }

    public Object eval() {
        // Both results are cast to Double and unboxed. For example, 2.0 and 3.5 give true, and
        // equal values give false. getMetric's Array[Double] does not match this form, but sum's
        // Double does.
        return (Double) left.eval() < (Double) right.eval();
    }
}
