/*
 * Expression function "nameOf". It turns one resource, or a collection of them, into a String of
 * resource names. eval returns the name directly for a single resource; otherwise it concatenates
 * the names of resources with distinct keys.
 */
package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.functions;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.Functor;
import com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics.RuntimeEnvironment;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NameOf extends FunctionBase {
    private Functor resource;

    /**
     * Exactly one argument is handled; any other count leaves resource null and skips validation.
     */
    public NameOf(AdapterLoggerFactory loggerFactory, RuntimeEnvironment environment, List<Functor> arguments) {
        logger = loggerFactory.getLogger(NameOf.class);
        if (arguments.size() == 1) {
            resource = arguments.get(0);
            validate(resource.yields());
        }
    }

    public static ArrayList<String> expects() {
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("Resource");
        ret.add("Array[Resource]");

        return ret;
    }

    public static String name() {
        return "nameOf";
    }

    public String yields() {
        return "String";
    }

    public Object eval() {

        Object resourceInfo = resource.eval();
        if (resourceInfo instanceof Resource) {
            return ((Resource) resourceInfo).getResourceName();
        }

        String smooshedTogetherNames = "";
        Set<ResourceKey> names = new HashSet<ResourceKey>();
        // Names are joined with no separator, in the collection's iteration order, and a key
        // already seen is skipped. For example, resources named a, b, a, where both a's share a
        // key, give "ab". An empty collection gives "".
        for (Resource r : (Collection<Resource>) resourceInfo) {

            if (!names.contains(r.getResourceKey())) {
                names.add(r.getResourceKey());
                smooshedTogetherNames += r.getResourceName();
            }
        }

        return smooshedTogetherNames;
    }

}
