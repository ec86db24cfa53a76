/*
 * Stands for whichever resource the RuntimeEnvironment currently holds. Unlike ResourceConst,
 * nothing is captured at construction: each eval asks the environment again, so one instance
 * follows the current resource as it changes.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives;

import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * Current Resource.
 * 
 * 
 * 
 */
public class ThisResource implements Functor {

    private RuntimeEnvironment runtimeEnvironment;

    public ThisResource(AdapterLoggerFactory logger, RuntimeEnvironment runtimeEnvironment) {
        this.runtimeEnvironment = runtimeEnvironment;
    }

    @Override
    public String yields() {
        return "Resource";
    }

    @Override
    public Object eval() {
        // The resource is read on every call and never cached.
        return this.runtimeEnvironment.getThisResource();
    }

}
