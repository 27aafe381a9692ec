/*
 * Stand-in for CDT's DSF IRegisters service: a service type the sessions create and look up by name.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IRegisters extends IDsfService {
}
