/*
 * Stand-in for CDT's DSF IExecutionContextTranslator: a service type that translates execution
 * contexts between views of a target; looked up by name.
 */
package org.eclipse.cdt.dsf.debug.internal.provisional.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IExecutionContextTranslator extends IDsfService {
}
