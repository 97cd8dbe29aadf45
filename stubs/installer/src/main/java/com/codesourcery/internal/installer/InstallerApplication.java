// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.AbstractSplashHandler;

import com.codesourcery.installer.AbstractInstallModule;
import com.codesourcery.installer.IInstallAction;
import com.codesourcery.installer.IInstallAction.InstallPhase;
import com.codesourcery.installer.IInstallData;
import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallWizardPage;
import com.codesourcery.installer.Installer;
import com.codesourcery.installer.ui.IInstallSummaryProvider;
import com.codesourcery.installer.ui.InstallWizardPage;

/**
 * The installer: loads the description, shows the product's splash, runs a wizard of the modules'
 * pages and a summary, then the modules' actions by phase. Arguments: -installLocation <path> (the
 * Equinox launcher takes -install for itself), -uninstall.
 */
@SuppressWarnings("restriction")
public class InstallerApplication implements IApplication {
	private static final Integer EXIT_FAILED = 1;
	private static final ILog LOG = Platform.getLog(InstallerApplication.class);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		boolean install = true;
		String location = null;
		for (int i = 0; args != null && i < args.length; i++) {
			if ("-uninstall".equals(args[i]))
				install = false;
			else if ("-installLocation".equals(args[i]) && i + 1 < args.length)
				location = args[++i];
		}
		InstallManager manager = Installer.getDefault().getInstallManager();
		File file = new File(InstallManager.getInstallerFolder(), InstallManager.DESCRIPTION_FILE);
		try {
			manager.loadInstallDescription(file);
		} catch (IOException e) {
			LOG.error("Cannot load " + file, e);
			return EXIT_FAILED;
		}
		if (location != null)
			manager.setInstallLocation(new Path(new File(location).getAbsolutePath()));
		IPath installLocation = manager.getInstallLocation();
		IInstallMode mode = new InstallMode(install);
		InstallData data = new InstallData();
		File dataFile = installLocation.append("uninstall/installData.properties").toFile();
		if (!install && dataFile.isFile())
			data.load(dataFile);
		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper
				.getService(Installer.getDefault().getBundle().getBundleContext(), IProvisioningAgent.SERVICE_NAME);
		Display display = Display.getDefault();
		try {
			showSplash(display);
			List<AbstractInstallModule> modules = new ArrayList<>();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(Installer.ID + ".modules")) {
				try {
					modules.add((AbstractInstallModule) e.createExecutableExtension("class"));
				} catch (CoreException | RuntimeException ex) {
					LOG.error("Cannot create the module " + e.getAttribute("class"), ex);
				}
			}
			InstallWizard wizard = new InstallWizard();
			IProduct product = Platform.getProduct();
			wizard.setWindowTitle(product != null ? product.getName() : "Installer");
			for (AbstractInstallModule module : modules) {
				IInstallWizardPage[] pages = module.getInstallPages(mode);
				for (IInstallWizardPage page : pages != null ? pages : new IInstallWizardPage[0])
					wizard.addPage(page);
			}
			wizard.addPage(wizard.summary);
			WizardDialog dialog = new WizardDialog(null, wizard);
			dialog.setPageSize(760, 400);
			// setActive on entering a page, saveInstallData on leaving it forward
			dialog.addPageChangingListener(event -> {
				List<IWizardPage> pages = Arrays.asList(wizard.getPages());
				Object from = event.getCurrentPage(), to = event.getTargetPage();
				try {
					if (from instanceof IInstallWizardPage page && pages.indexOf(to) > pages.indexOf(from))
						page.saveInstallData(data);
					if (to instanceof IInstallWizardPage page)
						page.setActive(data);
				} catch (RuntimeException e) {
					LOG.error("Page change failed", e);
				}
			});
			dialog.create();
			((IInstallWizardPage) wizard.getStartingPage()).setActive(data);
			if (dialog.open() != Window.OK)
				return EXIT_FAILED;
			boolean ok = runActions(display, modules, agent, data, mode, installLocation);
			if (install)
				data.save(dataFile);
			return ok ? IApplication.EXIT_OK : EXIT_FAILED;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
	}

	/** Shows the splash handler bound to the product (org.eclipse.ui.splashHandlers) for a while. */
	private void showSplash(Display display) {
		IProduct product = Platform.getProduct();
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.splashHandlers");
		String splashId = null;
		for (IConfigurationElement e : elements)
			if (product != null && product.getId().equals(e.getAttribute("productId")))
				splashId = e.getAttribute("splashId");
		for (IConfigurationElement e : elements) {
			if (splashId == null || !"splashHandler".equals(e.getName()) || !splashId.equals(e.getAttribute("id")))
				continue;
			try {
				AbstractSplashHandler handler = (AbstractSplashHandler) e.createExecutableExtension("class");
				Shell shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
				shell.setBackground(new Color(display, 40, 44, 60));
				Rectangle b = display.getPrimaryMonitor().getBounds();
				shell.setBounds(b.x + (b.width - 500) / 2, b.y + (b.height - 300) / 2, 500, 300);
				handler.init(shell);
				shell.open();
				boolean[] done = { false };
				display.timerExec(Integer.getInteger("installer.splash.ms", 2000), () -> done[0] = true);
				while (!done[0])
					if (!display.readAndDispatch())
						display.sleep();
				handler.dispose();
				if (!shell.isDisposed())
					shell.dispose();
			} catch (CoreException | RuntimeException ex) {
				LOG.error("Cannot show the splash " + splashId, ex);
			}
		}
	}

	/** Runs the modules' actions, INSTALL phase first, in a progress dialog; false on a failure. */
	private boolean runActions(Display display, List<AbstractInstallModule> modules, IProvisioningAgent agent,
			IInstallData data, IInstallMode mode, IPath location) throws IOException {
		List<IInstallAction> actions = new ArrayList<>();
		for (AbstractInstallModule module : modules) {
			IInstallAction[] a = module.getInstallActions(agent, data, mode);
			if (a != null)
				actions.addAll(Arrays.asList(a));
		}
		List<IInstallAction> ordered = new ArrayList<>();
		for (InstallPhase phase : InstallPhase.values())
			for (IInstallAction a : actions)
				if (a != null && a.getInstallPhase() == phase)
					ordered.add(a);
		if (mode.isInstall()) {
			// the product program, run by the build validation
			location.toFile().mkdirs();
			URL entry = Installer.getDefault().getBundle().getEntry("product/devstudio.exe");
			File exe = location.append("devstudio.exe").toFile();
			try (InputStream in = entry.openStream()) {
				Files.copy(in, exe.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			exe.setExecutable(true);
		}
		InstallProduct product = new InstallProduct(location);
		boolean[] ok = { true };
		try {
			new ProgressMonitorDialog(null).run(true, true, monitor -> {
				SubMonitor sub = SubMonitor.convert(monitor, mode.isInstall() ? "Installing" : "Uninstalling", ordered.size());
				for (IInstallAction a : ordered) {
					if (sub.isCanceled())
						throw new InterruptedException();
					IStatus error;
					try {
						a.run(agent, product, mode, sub.newChild(1));
						continue;
					} catch (OperationCanceledException e) {
						throw new InterruptedException();
					} catch (CoreException e) {
						error = e.getStatus();
					} catch (RuntimeException e) {
						error = new Status(IStatus.ERROR, Installer.ID, "Action " + a.getId() + " failed: " + e, e);
					}
					ok[0] = false;
					LOG.log(error);
					display.syncExec(() -> ErrorDialog.openError(display.getActiveShell(), "Installer", null, error));
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			LOG.error("Install failed or cancelled", e);
			return false;
		}
		return ok[0];
	}

	/** The modules' pages then the summary; Finish only on the summary. */
	private static class InstallWizard extends Wizard {
		final SummaryPage summary = new SummaryPage();

		@Override
		public boolean canFinish() {
			return getContainer().getCurrentPage() == summary;
		}

		@Override
		public boolean performFinish() {
			return true;
		}
	}

	/** Joins the texts of the IInstallSummaryProvider pages, showing <b>..</b> bold. */
	private static class SummaryPage extends InstallWizardPage {
		private StyledText text;

		SummaryPage() {
			super("SummaryPage", "Summary");
		}

		@Override
		public Control createContents(Composite parent) {
			text = new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
			text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			text.setEditable(false);
			return text;
		}

		@Override
		public void setActive(IInstallData data) {
			StringBuilder all = new StringBuilder(), plain = new StringBuilder();
			for (IWizardPage page : getWizard().getPages())
				if (page instanceof IInstallSummaryProvider provider)
					all.append(provider.getInstallSummary());
			List<StyleRange> ranges = new ArrayList<>();
			String[] chunks = all.toString().split("<b>", -1);
			for (int i = 0; i < chunks.length; i++) {
				String chunk = chunks[i];
				int end = i > 0 ? chunk.indexOf("</b>") : -1;
				if (end >= 0) {
					ranges.add(new StyleRange(plain.length(), end, null, null, SWT.BOLD));
					plain.append(chunk, 0, end);
					chunk = chunk.substring(end + 4);
				}
				plain.append(chunk.replace("</b>", ""));
			}
			text.setText(plain.toString());
			text.setStyleRanges(ranges.toArray(new StyleRange[0]));
		}
	}
}
