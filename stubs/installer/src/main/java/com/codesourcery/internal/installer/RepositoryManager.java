// Stand-in for the host installer framework (which cannot be had), written for this project.
package com.codesourcery.internal.installer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

import com.codesourcery.installer.Installer;
import com.codesourcery.installer.ui.IInstallComponent;

/** Builds the components: the description's optional roots found in its metadata repositories. */
@SuppressWarnings("restriction")
public class RepositoryManager {
	private static final RepositoryManager INSTANCE = new RepositoryManager();
	private List<URI> lastRepositories;
	private List<IVersionedId> lastRoots;
	private IInstallComponent[] components = new IInstallComponent[0];
	/** Every component built so far, by unit id: a rebuilt component keeps its install flag. */
	private final Map<String, IInstallComponent> known = new HashMap<>();

	public static RepositoryManager getDefault() {
		return INSTANCE;
	}

	/** @return the components, rebuilt when the description's roots or repositories changed */
	public synchronized IInstallComponent[] getInstallComponents() {
		InstallDescription d = Installer.getDefault().getInstallManager().getInstallDescription();
		if (d == null)
			return new IInstallComponent[0];
		List<URI> repositories = new ArrayList<>(Arrays.asList(d.getMetadataRepositories()));
		List<IVersionedId> roots = new ArrayList<>(Arrays.asList(d.getOptionalRoots()));
		if (!repositories.equals(lastRepositories) || !roots.equals(lastRoots)) {
			components = build(d, repositories, roots);
			lastRepositories = repositories;
			lastRoots = roots;
		}
		return components.clone();
	}

	private IInstallComponent[] build(InstallDescription d, List<URI> repositories, List<IVersionedId> roots) {
		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper
				.getService(Installer.getDefault().getBundle().getBundleContext(), IProvisioningAgent.SERVICE_NAME);
		if (agent == null) {
			Platform.getLog(RepositoryManager.class).error("No p2 agent", null);
			return new IInstallComponent[0];
		}
		IMetadataRepositoryManager manager = (IMetadataRepositoryManager) agent
				.getService(IMetadataRepositoryManager.SERVICE_NAME);
		List<IQueryable<IInstallableUnit>> loaded = new ArrayList<>();
		for (URI uri : repositories) {
			try {
				loaded.add(manager.loadRepository(d.resolve(uri), new NullProgressMonitor()));
			} catch (ProvisionException e) {
				Platform.getLog(RepositoryManager.class).error("Cannot load repository " + uri, e);
			}
		}
		IQueryable<IInstallableUnit> all = QueryUtil.compoundQueryable(loaded);
		List<String> defaults = new ArrayList<>();
		for (IVersionedId id : d.getDefaultOptionalRoots())
			defaults.add(id.getId());
		List<IInstallComponent> result = new ArrayList<>();
		for (IVersionedId root : roots) {
			Version v = root.getVersion();
			IQuery<IInstallableUnit> query = v == null || Version.emptyVersion.equals(v)
					? QueryUtil.createLatestQuery(QueryUtil.createIUQuery(root.getId()))
					: QueryUtil.createIUQuery(root.getId(), v);
			Iterator<IInstallableUnit> it = all.query(query, new NullProgressMonitor()).iterator();
			if (!it.hasNext()) {
				Platform.getLog(RepositoryManager.class).warn("Optional root not found: " + root);
				continue;
			}
			IInstallableUnit unit = it.next();
			IInstallComponent c = known.get(root.getId());
			if (c == null || !c.getInstallUnit().equals(unit)) {
				boolean install = c != null ? c.getInstall() : defaults.contains(root.getId());
				c = new InstallComponent(unit);
				c.setInstall(install);
			}
			known.put(root.getId(), c);
			result.add(c);
		}
		return result.toArray(new IInstallComponent[0]);
	}
}
