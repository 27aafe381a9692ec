/*
 * Stand-in for CDT's DSF AbstractVMAdapter: the flexible-hierarchy adapter of a view model. It
 * keeps one view-model provider per presentation context (view), made on first use by
 * createViewModelProvider and disposed with the context, and hands each viewer request to the
 * provider of the request's context.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public abstract class AbstractVMAdapter implements IElementContentProvider, IModelProxyFactory,
		IColumnPresentationFactory, IViewerInputProvider {

	private final Map<IPresentationContext, IVMProvider> fViewModelProviders = new HashMap<>();
	private volatile boolean fDisposed;

	/** Disposes the provider of a view when the view's presentation context is disposed. */
	private final IPropertyChangeListener fContextListener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (IPresentationContext.PROPERTY_DISPOSED.equals(event.getProperty())) {
				IPresentationContext context = (IPresentationContext) event.getSource();
				IVMProvider provider;
				synchronized (fViewModelProviders) {
					provider = fViewModelProviders.remove(context);
				}
				context.removePropertyChangeListener(this);
				if (provider != null) {
					provider.dispose();
				}
			}
		}
	};

	/** The provider for the view, made when first asked for; null when none serves that view. */
	public IVMProvider getVMProvider(IPresentationContext context) {
		synchronized (fViewModelProviders) {
			if (fDisposed) {
				return null;
			}
			IVMProvider provider = fViewModelProviders.get(context);
			if (provider == null) {
				provider = createViewModelProvider(context);
				if (provider != null) {
					fViewModelProviders.put(context, provider);
					context.addPropertyChangeListener(fContextListener);
				}
			}
			return provider;
		}
	}

	/** The providers made so far. */
	public IVMProvider[] getActiveProviders() {
		synchronized (fViewModelProviders) {
			return fViewModelProviders.values().toArray(new IVMProvider[0]);
		}
	}

	/** Makes the view-model provider for a view; called once per presentation context. */
	protected abstract IVMProvider createViewModelProvider(IPresentationContext context);

	public boolean isDisposed() {
		return fDisposed;
	}

	/**
	 * Disposes every provider. Providers tie into the workbench (debug context, commands), so
	 * they are disposed on the UI thread while the workbench runs.
	 */
	public void dispose() {
		final List<IVMProvider> providers;
		synchronized (fViewModelProviders) {
			fDisposed = true;
			providers = new ArrayList<>(fViewModelProviders.values());
			for (IPresentationContext context : fViewModelProviders.keySet()) {
				context.removePropertyChangeListener(fContextListener);
			}
			fViewModelProviders.clear();
		}
		Runnable disposal = () -> {
			for (IVMProvider provider : providers) {
				try {
					provider.dispose();
				} catch (RuntimeException e) {
					// A provider that fails to let go must not keep the others alive.
				}
			}
		};
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
		if (display == null || display.isDisposed() || display.getThread() == Thread.currentThread()) {
			disposal.run();
		} else {
			display.asyncExec(disposal);
		}
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			IVMProvider provider = providerFor(update);
			if (provider != null) {
				provider.update(new IChildrenCountUpdate[] { update });
			}
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			IVMProvider provider = providerFor(update);
			if (provider != null) {
				provider.update(new IChildrenUpdate[] { update });
			}
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			IVMProvider provider = providerFor(update);
			if (provider != null) {
				provider.update(new IHasChildrenUpdate[] { update });
			}
		}
	}

	/** The provider of the update's view; without one the update is completed as it is (empty). */
	private IVMProvider providerFor(IViewerUpdate update) {
		IVMProvider provider = getVMProvider(update.getPresentationContext());
		if (provider == null) {
			update.done();
		}
		return provider;
	}

	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		IVMProvider provider = getVMProvider(context);
		return provider != null ? provider.createModelProxy(element, context) : null;
	}

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		IVMProvider provider = getVMProvider(context);
		return provider != null ? provider.createColumnPresentation(context, element) : null;
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		IVMProvider provider = getVMProvider(context);
		return provider != null ? provider.getColumnPresentationId(context, element) : null;
	}

	@Override
	public void update(IViewerInputUpdate update) {
		IVMProvider provider = getVMProvider(update.getPresentationContext());
		if (provider != null) {
			provider.update(update);
		} else {
			update.setInputElement(update.getElement());
			update.done();
		}
	}
}
