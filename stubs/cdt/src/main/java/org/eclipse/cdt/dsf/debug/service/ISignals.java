/*
 * Stand-in for CDT's DSF ISignals service: a service type the sessions create and look up by name.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface ISignals extends IDsfService {
}
