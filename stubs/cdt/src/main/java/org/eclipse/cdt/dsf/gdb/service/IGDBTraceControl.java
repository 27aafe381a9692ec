/*
 * Stand-in for CDT's GDB trace control interface, as a service token of the session.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IGDBTraceControl extends IDsfService {
}
