/*
 * Wraps a fixed Double as a Functor leaf: eval hands back the number given at construction, and
 * yields reports the type tag "Double".
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * Number constant.
 * 
 *
 */
public class NumberConst implements Functor {

    private Double value;
    /**
     * constructor.
     * @param logger logger
     * @param number value
     */
    public NumberConst(AdapterLoggerFactory logger, Double number) {
        value = number;
    }

    @Override
    public String yields() {
        // This tag is returned even if the constructor received null.
        return "Double";
    }

    @Override
    public Object eval() {
        return value;
    }

}
