/*
 * Contract for running one check on a TestParam and failing through TestException.
 */
package com.vmware.tvs.vrealize.adapter.core.test;

import com.integrien.alive.common.adapter3.TestParam;

public interface Tester {
    public void test(TestParam p) throws TestException;
}
