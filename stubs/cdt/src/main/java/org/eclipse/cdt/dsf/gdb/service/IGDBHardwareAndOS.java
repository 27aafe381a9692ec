/*
 * Stand-in for CDT's GDB hardware-and-OS service interface, as a service token of the session.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IGDBHardwareAndOS extends IDsfService {
}
