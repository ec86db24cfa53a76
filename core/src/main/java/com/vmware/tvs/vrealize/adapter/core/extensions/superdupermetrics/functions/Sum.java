/*
 * Expression function "sum". It adds the values of an Array[Double] argument, such as getMetric's
 * result, into one Double that "<" can accept.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Sum extends FunctionBase {
    private Functor doubles;

    public Sum(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(Sum.class);
        this.runtimeEnvironment = environment;
        // Exactly one argument is handled; any other count leaves doubles null and skips
        // validation.
        if (arguments.size() == 1) {
            doubles = arguments.get(0);
            validate(doubles.yields());
        }
    }

    public static ArrayList<String> expects() {
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("Array[Double]");

        return ret;
    }

    public static String name() {
        return "sum";
    }

    public String yields() {
        return "Double";
    }

    public Double eval() {
        Double sum = 0.0;
        Collection<Double> doublesEval = (Collection<Double>) doubles.eval();
        // Null elements are skipped, and an empty collection gives 0.0. For example, [1.5, null,
        // 2.0] sums to 3.5.
        for(Double d : doublesEval) {
            if (d != null) {
                sum += d;
            }
        }
        return sum;
    }
}
