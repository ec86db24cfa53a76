/*
 * Wraps a Resource fixed at construction as a Functor leaf, so an expression can refer to one
 * given resource. eval returns that same reference on every call, and yields reports "Resource".
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.primitives;

import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.vrops.logging.AdapterLoggerFactory;

/**
 * Resource Constant.
 * 
 * 
 * 
 */
public class ResourceConst implements Functor {

    private Resource resource;

    /**
     * constructor.
     * 
     * @param logger
     *            logger
     * @param Resource
     *            resource
     */
    public ResourceConst(AdapterLoggerFactory logger, Resource Resource) {
        resource = Resource;
    }

    @Override
    public String yields() {
        // ThisResource reports the same tag but returns the environment's current resource
        // instead.
        return "Resource";
    }

    @Override
    public Object eval() {
        return resource;
    }

}
