/*
 * Names a variable stored in the shared RuntimeEnvironment. One constructor reads the name's
 * current value, and the other binds a Functor to the name in the environment. eval re-reads the
 * environment on every call and returns the name itself when nothing is bound.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;

/**
 * Variable.
 * 
 * 
 * 
 */
public class Variable implements Functor {

    /**
     * Holds the last value read or bound. yields checks it to decide whether the name is bound, so
     * it can be stale until eval refreshes it.
     */
    private Object value;
    private String name;
    private RuntimeEnvironment runtimeEnvironment;

    /**
     * constructor.
     * 
     * @param environment
     *            runtime environment
     * @param name
     *            name
     */
    public Variable(RuntimeEnvironment environment, String name) {
        this.runtimeEnvironment = environment;
        this.name = name;
        this.value = runtimeEnvironment.getVariableValue(name);
    }

    /**
     * constructor.
     * 
     * @param environment
     *            runtime environment
     * @param name
     *            name
     * @param value
     *            value
     */
    public Variable(RuntimeEnvironment environment, String name, Functor value) {
        this.runtimeEnvironment = environment;
        this.name = name;
        this.value = value;
        runtimeEnvironment.setVariable(name, value);
    }

    @Override
    public String yields() {
        if (this.value == null) {
            return "VariableName";
        }
        return runtimeEnvironment.getVariableYields(name);
    }

    @Override
    public Object eval() {
        this.value = runtimeEnvironment.getVariableValue(name);
        if (this.value == null) {
            // An unbound name evaluates to its own text, which matches the "VariableName" tag from
            // yields.
            return this.name;
        }
        return this.value;
    }

}
