package com.vmware.tvs.vrealize.adapter.core.extensions.superdupermetrics;

/* Any type that can apply a map, filter or reduce operation to some input data */
public interface Functor {
   /* What type this functor can be the argument to */
   String yields();

   /* Called by the runtime to evaluate this functor */
   Object eval();
}
