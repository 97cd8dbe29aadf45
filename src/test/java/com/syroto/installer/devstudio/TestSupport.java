package com.syroto.installer.devstudio;

import com.codesourcery.installer.IInstallMode;
import com.codesourcery.installer.IInstallProduct;
import com.codesourcery.installer.Installer;
import com.codesourcery.internal.installer.InstallManager;
import com.codesourcery.internal.installer.InstallMode;
import com.codesourcery.internal.installer.InstallProduct;
import com.sun.net.httpserver.HttpServer;
import com.syroto.installer.devstudio.drivers.DriversModule;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.function.Executable;

/**
 * Shared test helpers: install modes, a product in a test folder, and running an install step off the UI
 * thread as the installer does while answering the dialogs it opens.
 */
public final class TestSupport {

	public static final IInstallMode INSTALL = new InstallMode(true);

	public static final IInstallMode UNINSTALL = new InstallMode(false);

	private static DriversModule drivers;

	private TestSupport() {
	}

	/** @return the drivers module, built once as the installer builds it (building it loads the drivers descriptor) */
	public static synchronized DriversModule drivers() {
		if (drivers == null) {
			drivers = new DriversModule();
		}
		return drivers;
	}

	/** Runs the job with an install description (in dir) holding the given properties, then reloads the installer folder's. */
	public static void withDescription(Path dir, String properties, Executable job) throws Throwable {
		InstallManager manager = Installer.getDefault().getInstallManager();
		IPath location = manager.getInstallLocation();
		Path file = Files.writeString(dir.resolve(InstallManager.DESCRIPTION_FILE), properties);
		manager.loadInstallDescription(file.toFile());
		try {
			job.execute();
		} finally {
			manager.loadInstallDescription(new File(InstallManager.getInstallerFolder(), InstallManager.DESCRIPTION_FILE));
			manager.setInstallLocation(location);
		}
	}

	/** @return a started HTTP server on 127.0.0.1 (a free port) answering each path with the file at that path in the folder, else 404 */
	public static HttpServer serve(Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				byte[] content = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, content.length);
				exchange.getResponseBody().write(content);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static IInstallProduct product(Path location) {
		return new InstallProduct(new org.eclipse.core.runtime.Path(location.toString()));
	}

	/** As {@link #runClosingDialogs(Callable, List)}, dropping the messages. */
	public static List<String> runClosingDialogs(Callable<?> job) throws Exception {
		return runClosingDialogs(job, new ArrayList<>());
	}

	/**
	 * Runs the job on a worker thread while the UI thread dispatches events; every message dialog that opens
	 * meanwhile is recorded by its title and closed (a question is thus answered "No"), its text added to messages.
	 * Progress dialogs stay open.
	 *
	 * @return the titles of the dialogs shown
	 */
	public static List<String> runClosingDialogs(Callable<?> job, List<String> messages) throws Exception {
		Display display = Display.getDefault();
		List<String> titles = new ArrayList<>();
		Exception[] failure = new Exception[1];
		boolean[] done = new boolean[1];
		Thread worker = new Thread(() -> {
			try {
				job.call();
			} catch (Exception e) {
				failure[0] = e;
			} finally {
				done[0] = true;
				display.wake();
			}
		});
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						titles.add(shell.getText());
						collectLabels(shell, messages);
						shell.close(); // as the title bar button: a MessageDialog then returns SWT.DEFAULT (No)
					}
				}
				display.timerExec(50, this);
			}
		};
		display.timerExec(50, closer);
		worker.start();
		try {
			while (!done[0]) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			while (display.readAndDispatch()) {
				// runs what the job left for the UI thread
			}
			closer.run();
		} finally {
			display.timerExec(-1, closer);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
		return titles;
	}

	/** Adds the texts of the labels in parent and its composites, in order. */
	public static void collectLabels(Composite parent, List<String> texts) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				texts.add(((Label) child).getText());
			} else if (child instanceof Composite) {
				collectLabels((Composite) child, texts);
			}
		}
	}
}
