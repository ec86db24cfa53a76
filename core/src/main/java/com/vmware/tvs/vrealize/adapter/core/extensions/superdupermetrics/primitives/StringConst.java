/*
 * Wraps a String fixed at construction as a Functor leaf: eval returns it as given, and yields
 * reports "String".
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * String constant.
 * 
 * 
 * 
 */
public class StringConst implements Functor {

    private String value;
    /**
     * constructor.
     * @param logger logger
     * @param string value
     */
    public StringConst(AdapterLoggerFactory logger, String string) {
        value = string;
    }

    @Override
    public String yields() {
        // Unlike Variable, no environment lookup is done, so the text is never treated as a name.
        return "String";
    }

    @Override
    public Object eval() {
        return value;
    }

}
