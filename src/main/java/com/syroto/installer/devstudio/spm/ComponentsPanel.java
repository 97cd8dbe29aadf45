package com.syroto.installer.devstudio.spm;

import com.codesourcery.installer.ui.IInstallComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Lists install components, each as a check box showing the component's name with its description
 * in a wrapped label beneath. The selection is the checked components; it is kept here only (the
 * components' install flags are not changed). Its size is computed through its grid layout.
 */
public class ComponentsPanel extends Composite implements ISelectionProvider {
	private IInstallComponent[] components = new IInstallComponent[0];
	private final List<Button> boxes = new ArrayList<Button>();
	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();

	public ComponentsPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
	}

	/**
	 * Replaces the listed components. Does not notify the listeners.
	 *
	 * @param components
	 *            components to list, in this order
	 * @param showDescriptions
	 *            whether each component's description is shown beneath its box
	 * @param checked
	 *            initial state of every box
	 */
	public void setComponents(IInstallComponent[] components, boolean showDescriptions, boolean checked) {
		for (Control child : getChildren())
			child.dispose();
		boxes.clear();
		this.components = components.clone();
		for (IInstallComponent component : components) {
			Button box = new Button(this, SWT.CHECK);
			box.setText(component.getName());
			box.setSelection(checked);
			box.setEnabled(getEnabled());
			box.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					fireSelectionChanged();
				}
			});
			boxes.add(box);
			String description = component.getDescription();
			if (showDescriptions && description != null && !description.isEmpty()) {
				Label label = new Label(this, SWT.WRAP);
				label.setText(description.trim());
				label.setEnabled(getEnabled());
				GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
				data.horizontalIndent = 20;
				label.setLayoutData(data);
			}
		}
		layout(true);
	}

	public IInstallComponent[] getComponents() {
		return components.clone();
	}

	/**
	 * @return the checked components
	 */
	@Override
	public IStructuredSelection getSelection() {
		List<IInstallComponent> checked = new ArrayList<IInstallComponent>();
		for (int i = 0; i < components.length; i++) {
			if (boxes.get(i).getSelection())
				checked.add(components[i]);
		}
		return new StructuredSelection(checked);
	}

	/**
	 * Checks exactly the components of the given structured selection. Does not notify the listeners: only a
	 * click on a box does.
	 */
	@Override
	public void setSelection(ISelection selection) {
		List<?> chosen = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toList()
				: new ArrayList<Object>();
		for (int i = 0; i < components.length; i++)
			boxes.get(i).setSelection(chosen.contains(components[i]));
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Enables or disables the panel and every box and description in it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Control child : getChildren())
			child.setEnabled(enabled);
	}

	private void fireSelectionChanged() {
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener listener : listeners)
			listener.selectionChanged(event);
	}
}
