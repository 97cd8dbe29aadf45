/*
 * Loads one p2 metadata repository on demand, located by the install description's ds.spm.repo
 * property, and answers queries on it: the single top unit of a module, the units a unit requires,
 * its container unit and the remaining contained units. installPackages runs the p2 director into
 * a destination folder with that repository plus the description's own metadata repositories. It
 * then flattens the result by moving each required unit's plugin folder to the destination root
 * and deleting the p2 leftovers. The shared state is the singleton and its cached repository, so a
 * query must load the repository before installPackages reads its location.
 */
package com.syroto.installer.devstudio.spm;

import com.codesourcery.installer.IInstallDescription;
import com.codesourcery.installer.Installer;
import com.syroto.installer.devstudio.Activator;
import com.syroto.installer.devstudio.utils.PropertiesLoader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.director.app.DirectorApplication;
import org.eclipse.equinox.internal.p2.director.app.ILog;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;

/**
 * Provide all action usable with SPM.
 *
 */
public class SPMManager {
	/**
	 * Created on the first getInstance call and kept for the rest of the run, together with its
	 * cached repository.
	 */
	private static SPMManager instance = null;
	private IMetadataRepository repo;
	/**
	 * Matches a folder name whose part before the underscore itself ends in a dotted three-number
	 * version and qualifier; group 1 is that part, so "lib.2.1.0.r3_1.0.0.v2" becomes
	 * "lib.2.1.0.r3".
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(.*?\\.[0-9]+\\.[0-9]+\\.[0-9]+\\..+)_[0-9]+\\.[0-9]+\\.[0-9]+\\..+");

	public static SPMManager getInstance(){
		if (instance == null){
			instance = new SPMManager();
		}
		
		return instance;
	}
	
	/**
	 * Retrieve the top unit given a specific module.
	 * @param module
	 * @return A single IU representing the top of a module
	 * @throws CoreException 
	 */
	public IInstallableUnit getTopUnitForModule(String module) throws CoreException {
		// Fails with CoreException unless exactly one unit carries the module's container id.
		IQuery<IInstallableUnit> query = getQuery(module);
		return getUnit(query);
	}
	
	/**
	 * Execute a query and return results.
	 * @param query
	 * @return
	 * @throws CoreException
	 */
	private IInstallableUnit[] getUnits(IQuery<IInstallableUnit> query) throws CoreException {
		IQueryable<IInstallableUnit> queryable = getQueryAble();
		// The NullProgressMonitor gives the query no progress reporting and no way to cancel.
		IQueryResult<IInstallableUnit> result = queryable.query(query, new NullProgressMonitor());
		
		return result.toArray(IInstallableUnit.class);
	}
	
	/**
	 * Execute a query and return result if only one unit is found.
	 * @param query A query which should return a single unit
	 * @return
	 * @throws CoreException an exception is thrown if there is more than one unit (or not a single) found
	 */
	private IInstallableUnit getUnit(IQuery<IInstallableUnit> query) throws CoreException {
		IInstallableUnit[] array = getUnits(query);
		
		// Zero or several matches, for example a module absent from the repository, both end in
		// the exception carrying the count.
		if (array.length == 1){
			return array[0];
		}
		
		throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unexpected count for fetched elements: "+array.length));
	}

	/**
	 * Module "x" gives the id "com.syroto.spm.latest.container.x.feature.group".
	 */
	private IQuery<IInstallableUnit> getQuery(String module) {
		return QueryUtil.createIUQuery("com.syroto.spm.latest.container."+module+".feature.group");
	}
	
	private IQueryable<IInstallableUnit> getQueryAble() throws CoreException {
		// Loaded on the first query; if loading fails the field stays null, so the next query
		// tries again.
		if (repo == null){
			try {
				initRepository();
			} catch (ProvisionException | OperationCanceledException
					| IOException e) {
				// Load, cancel and path errors all become a CoreException, so callers deal with
				// one exception type.
				throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
			}
		}
		
		return repo;
	}

	private void initRepository() throws ProvisionException, OperationCanceledException, IOException {		
		URI repoURI = buildRepoURL(Installer.getDefault().getInstallManager().getInstallDescription().getProperty("ds.spm.repo"));
		repo = initRepositoryFromURI(repoURI);
	}

	/**
	 * Only "http:" and "https:" are treated as URLs; an unparsable one is an IOException. A path
	 * is tried under the platform folder, then as given, else null.
	 */
	private URI buildRepoURL(String path) throws IOException {
		// URL
		if (path.startsWith("http:") || path.startsWith("https:")){
			try {
				return new URI(path);
			} catch (URISyntaxException e) {
				throw new IOException(e);
			} 
		}
		
		// Assume it is a File
		File file = PropertiesLoader.getPlatformFolder().append(path).toFile();
		if (!file.exists()){
			file = new File(path);
		}
		if (file.exists()) {
			URI fileURI = file.toURI();			
			if (file.isFile()){
				// The metadata repository is a JAR file. Need to ask for access
				// through the MetadataRepositoryManager. This requires "jar:" .. "!/" protocol syntax
				try {
					// For example file:/opt/spm.zip becomes jar:file:/opt/spm.zip!/; a directory
					// keeps its plain file URI, and if the jar form cannot be parsed the plain
					// file URI is kept.
					fileURI = new URI("jar:" + fileURI.toString() + "!/");
				} catch (URISyntaxException e) {
				}
			}
			return fileURI;
		}
		
		return null;
	}

	private IMetadataRepository initRepositoryFromURI(URI repoURI) throws ProvisionException, OperationCanceledException {
		return getManager().loadRepository(repoURI, new NullProgressMonitor());
	}

	private IMetadataRepositoryManager getManager() {
		// Reaches the manager through the provisioning agent registered as an OSGi service in this
		// bundle's context.
		return (IMetadataRepositoryManager) getAgent().getService(IMetadataRepositoryManager.SERVICE_NAME);
	}

	private IProvisioningAgent getAgent() {
		return (IProvisioningAgent) ServiceHelper.getService(getContext(), IProvisioningAgent.SERVICE_NAME);
	}

	private BundleContext getContext() {
		return Activator.getDefault().getBundle().getBundleContext();
	
	}

	/**
	 * Find the container for a IU. We expect a single container!
	 * @param mainIU
	 * @return
	 */
	public IInstallableUnit getContainerUnit(IInstallableUnit mainIU) throws CoreException {
		for(IInstallableUnit dep: getRequiredUnits(mainIU)){
			// Returns the first required unit, in requirement order, whose id starts with the
			// ds.spm.containerID property; null when none does.
			if (dep.getId().startsWith(Installer.getDefault().getInstallManager().getInstallDescription().getProperty("ds.spm.containerID"))){
				return dep;
			}
		}
		
		return null;
	}

	private List<IInstallableUnit> getRequiredUnits(IInstallableUnit mainIU) throws CoreException {
		// Holds one unit per resolved requirement; requirements with no matching unit are dropped,
		// and two requirements met by the same unit add it twice.
		List<IInstallableUnit> ret = new ArrayList<IInstallableUnit>();
		
		for (IRequirement req : mainIU.getRequirements()){
			IInstallableUnit dep = getRequiredUnit(req);
			
			if (dep != null){
				ret.add(dep);
			}
		}
		
		return ret;
	}

	private IInstallableUnit getRequiredUnit(IRequirement req) throws CoreException {
		// Scans every unit in the repository and returns the first that satisfies the requirement,
		// so each requirement costs a full query.
		for (IInstallableUnit iu : getUnits(QueryUtil.ALL_UNITS)){
			if (req.isMatch(iu)){
				return iu;
			}
		}
		
		return null;
	}

	/**
	 * Gather the list of all children IUs (all dependencies but the container).
	 * @param mainIU
	 * @return
	 */
	public List<IInstallableUnit> getContainedUnits(IInstallableUnit mainIU)  throws CoreException {
		List<IInstallableUnit> ret = new ArrayList<IInstallableUnit>();
		
		for(IInstallableUnit dep: getRequiredUnits(mainIU)){
			// Drops ids ending in ".feature.jar" and the unit getContainerUnit picks, which is
			// looked up again for every dependency.
			if (!dep.getId().endsWith(".feature.jar") && dep != getContainerUnit(mainIU)){
				ret.add(dep);
			}
		}
		
		return ret;
	}
	
	/**
	 * Install the different packages defined by (from) the mainIU.
	 * @param mainIU
	 * @param destPath
	 * @param monitor
	 * @throws CoreException 
	 */
	public void installPackages(IInstallableUnit mainIU, IPath destPath, final SubProgressMonitor monitor) throws CoreException  {
		// Two work units, the director run and then the cleanup, in that order because the cleanup
		// moves what the director laid down.
		monitor.beginTask("Installing Packages", 2);
		monitor.setTaskName("Installing Packages / Download");
		invokeDirector(mainIU, destPath);
		monitor.worked(1);
		monitor.setTaskName("Installing Packages / Cleaning temporary files");
		cleanInstallDir(mainIU, destPath);
		monitor.worked(1);
		monitor.done();
	}

	private void cleanInstallDir(IInstallableUnit mainIU, IPath destPath) throws CoreException {
		IPath pluginsPath = destPath.append("plugins");
		
		for(IInstallableUnit req : getRequiredUnits(mainIU)){
			// Id "com.syroto.spm.foo.ftr.feature.group" with version 1.0.0.v2 gives the folder
			// "com.syroto.spm.foo_1.0.0.v2".
			String folderID = req.getId().replace(".ftr.feature.group", "")+"_"+req.getVersion();
			
			IPath pluginPath = pluginsPath.append(folderID);
			// Units without a matching folder under plugins are skipped.
			if (pluginPath.toFile().isDirectory()){
				String destName = pluginPath.lastSegment();
				// After prefix stripping, "foo_1.0.0.v2" stays as it is because "foo" lacks the
				// dotted version the pattern needs; the next two replacements turn their prefixes
				// into "openat.".
				destName = destName.replace("com.syroto.spm.", "");
				destName = destName.replace("com.wavecom.openat.ide.spm.", "openat.");
				destName = destName.replace("com.wavecom.openat.", "openat.");
				Matcher m = VERSION_PATTERN.matcher(destName);
				if (m.matches()){
					destName = m.group(1);
				}
				
				try {
					// FileUtils.moveDirectory fails when the target already exists, which aborts
					// with a CoreException before the cleanup below.
					FileUtils.moveDirectory(pluginPath.toFile(), destPath.append(destName).toFile());
				} catch (IOException e) {
					throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
				}
			}
		}
		
		try {
			// Removes the director's plugins, features and p2 folders and artifacts.xml, so only
			// the renamed package folders remain; the boolean result of deleting artifacts.xml is
			// ignored.
			FileUtils.deleteDirectory(pluginsPath.toFile());
			FileUtils.deleteDirectory(destPath.append("features").toFile());
			FileUtils.deleteDirectory(destPath.append("p2").toFile());
			destPath.append("artifacts.xml").toFile().delete();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
		}
	}

	private void invokeDirector(IInstallableUnit mainIU, IPath destPath) throws CoreException {
		StringBuilder repoURIs = new StringBuilder();
		List<URI> repos = new ArrayList<URI>();
		// Reads the cached repository field directly, so an earlier query must already have loaded
		// it.
		repos.add(repo.getLocation());
		IInstallDescription d = Installer.getDefault().getInstallManager().getInstallDescription();
		repos.addAll(Arrays.asList(d.getMetadataRepositories()));

		for (URI repoURI : repos) {
			if (repoURIs.length() > 0) {
				repoURIs.append(',');
			}
			// Work around blank char management !!
			String repoStr = repoURI.toString();
			// Turns encoded spaces back into spaces in each location before the locations are
			// joined with commas.
			repoStr = repoStr.replaceAll("%20", " ");
			repoURIs.append(repoStr);
		}

		// The director installs mainIU from the joined repositories into destPath under the
		// profile tempProfile, with feature installation switched on through a profile property.
		String[] args = {
			"-r", repoURIs.toString(),
			"-installIU", mainIU.getId(),
			"-destination", destPath.toOSString(),
			"-profile", "tempProfile",
			"-profileProperties", "org.eclipse.update.install.features=true",
			"-roaming",
			"-flavor", "tooling",
		};
		
		Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID, "Invoking director: " + Arrays.asList(args).toString()));

		DirectorApplication app = new DirectorApplication();
		// Sends director output to this plug-in's log: plain messages as INFO with a "[Director]"
		// prefix, statuses unchanged.
		app.setLog(new ILog() {			
			@Override
			public void log(String message) {
				Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID, "[Director] " + message));
			}
			
			@Override
			public void log(IStatus status) {
				Activator.getDefault().getLog().log(status);
			}
			
			@Override
			public void close() {
			}
		});
		
		Object ret = null;
		try {
			ret = app.run(args);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error: exception while installing packages: " + e.getMessage(), e));
		}
		// Any result other than EXIT_OK is reported with its value.
		if (IApplication.EXIT_OK != ret) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error: non-zero status while installing packages: "+ ret.toString()));
		}
	}
}
