// Stand-in of the virtualization manager's web service types: not the real product.
// The code only passes a fresh one; the service returns every object in one result.
package com.vmware.vim25;

public class RetrieveOptions {
}
