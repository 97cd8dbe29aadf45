/*
 * Shows a registration form with first name, last name, company and a country list, and copies the
 * entered values into the install data under the keys UserInfoModule defines. The country choices
 * come from APNCatalog. Each field's Modify event reruns validateContent, which lets the wizard
 * continue only when all four fields hold text. createContents must run before validateContent or
 * saveInstallData, since both read the widgets it creates.
 */
package com.syroto.installer.devstudio.userinfo;

import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.ui.InstallWizardPage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class UserInfoPage extends InstallWizardPage {

	/**
	 * Null until createContents builds them.
	 */
	protected Text firstName, lastName, compName;
	protected Combo country;

	protected MyValidationListener validationListener = new MyValidationListener();

	protected class MyValidationListener implements Listener {
		public void handleEvent(Event event)
		{
			validateContent();
		}
	}

	public UserInfoPage() {
		super("UserInfoPage", "Registration");
	}

	@Override
	public Control createContents(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		rootComposite.setLayout(new GridLayout(1, false));

		Label lab = new Label(rootComposite, SWT.NONE);
		lab.setText("Enter license registration details");

		firstName = addTextField(rootComposite, "First name:");
		lastName = addTextField(rootComposite, "Last name:");
		compName = addTextField(rootComposite, "Company name:");
		country = addComboField(rootComposite, "Country:");
		country.setVisibleItemCount(8);

		List<APNEntry> apnEntries = APNCatalog.getInstance().getAPNEntries();
		List<String> countriesList = new ArrayList<String>();
		for (APNEntry apnEntry: apnEntries) {
			// Keeps each country once, in first-seen order: countries A, B, A give A, B, followed
			// by the added Other entry.
			if (!countriesList.contains(apnEntry.getCountry())) {
				countriesList.add(apnEntry.getCountry());
			}
		}
		// Always offered last, for users whose country the table lacks.
		countriesList.add("Other");

		country.setItems(countriesList.toArray(new String[countriesList.size()]));

		firstName.addListener(SWT.Modify, validationListener);
		lastName.addListener(SWT.Modify, validationListener);
		compName.addListener(SWT.Modify, validationListener);
		country.addListener(SWT.Modify, validationListener);

		// All fields start empty, so this first call leaves the page incomplete.
		validateContent();
		return rootComposite;
	}

	private Text addTextField(Composite parent, String label) {
		Composite comp = addLabel(parent, label);
		Text toCreate = new Text(comp, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(toCreate);
		return toCreate;
	}

	private Combo addComboField(Composite parent, String label) {
		Composite comp = addLabel(parent, label);
		// The combo is read-only, so its text stays empty until the user picks an item, and the
		// page stays incomplete until then.
		Combo toCreate = new Combo(comp, SWT.READ_ONLY);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(toCreate);
		return toCreate;
	}

	private Composite addLabel(Composite parent, String label) {
		Composite comp = new Composite(parent, SWT.NONE);
		// Each field sits in its own two-column row, and the 100-pixel width hint on the label
		// lines the input controls up across rows.
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).applyTo(comp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(comp);
		Label lab = new Label(comp, SWT.NONE);
		lab.setText(label);
		GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).hint(100, SWT.DEFAULT).applyTo(lab);
		return comp;
	}

	public void validateContent() {
		setPageComplete(!firstName.getText().isEmpty() &&
				!lastName.getText().isEmpty() &&
				!compName.getText().isEmpty() &&
				!country.getText().isEmpty());
	}

	@Override
	public void saveInstallData(IInstallData data) {
		data.setProperty(UserInfoModule.FIRST_NAME, firstName.getText());
		data.setProperty(UserInfoModule.LAST_NAME, lastName.getText());
		data.setProperty(UserInfoModule.COMP_NAME, compName.getText());
		data.setProperty(UserInfoModule.COUNTRY, country.getText());
	}
}
