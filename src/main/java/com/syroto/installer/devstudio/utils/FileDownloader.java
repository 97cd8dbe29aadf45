/*
 * Downloads one URL to a local file through an ECF retrieve adapter and blocks the caller until
 * the transfer ends, the monitor is cancelled or the thread is interrupted. The listener gets
 * transfer events on another thread and shares state with the waiting thread through fields: the
 * active transfer, the progress already reported and the stillDownloading flag. The listener
 * clears that flag when the transfer finishes or cannot start. Failures are logged rather than
 * thrown, so callers must check the destination file afterwards.
 */
package com.syroto.installer.devstudio.utils;

import com.syroto.installer.devstudio.Activator;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.core.ContainerFactory;
import org.eclipse.ecf.core.IContainer;
import org.eclipse.ecf.filetransfer.IFileTransfer;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDataEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.identity.IFileID;

@SuppressWarnings("restriction")
public class FileDownloader
{
	private String				downloadURL;

	private File				destinationFile;

	private IFileTransfer		ft;

	/**
	 * Volatile because the listener thread clears it while download polls it.
	 */
	private volatile boolean	stillDownloading	= true;

	private String				progressMessage;

	/**
	 * Percentage already passed to the monitor, so each event reports only the increase.
	 */
	private int					progress			= 0;

	public FileDownloader(String URL, File destination) {
		this.downloadURL = URL;
		this.destinationFile = destination;
	}

	public void download(final String taskName, final IProgressMonitor monitor) throws CoreException
	{
		final IContainer ec = ContainerFactory.getDefault().createContainer("ecf.base");
		final IRetrieveFileTransferContainerAdapter fta = (IRetrieveFileTransferContainerAdapter) ec.getAdapter(IRetrieveFileTransferContainerAdapter.class);
		// Without the adapter the method returns at once and writes no file.
		if (fta != null)
		{
			monitor.beginTask(taskName, 100);

			IFileTransferListener listener = new IFileTransferListener() {
				public void handleTransferEvent(IFileTransferEvent event)
				{
					if (event instanceof IIncomingFileTransferReceiveStartEvent)
					{
						IIncomingFileTransferReceiveStartEvent rse = (IIncomingFileTransferReceiveStartEvent) event;
						try
						{
							ft = rse.receive(destinationFile);
							// Integer division shows whole megabytes, so 5,500,000 bytes appear as
							// 5MB.
							progressMessage = taskName + " / Getting file (" + (ft.getFileLength() / (1024 * 1024)) + "MB)";
							monitor.setTaskName(progressMessage);
						}
						catch (IOException e)
						{
							Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
							ec.dispose();
							stillDownloading = false;
						}
					}
					else if (event instanceof IIncomingFileTransferReceiveDataEvent)
					{
						if (monitor.isCanceled())
						{
							if (ft != null)
							{
								ft.cancel();
							}
						}
						else
						{
							// getPercentComplete returns a fraction, scaled here to 0..100 to
							// match the 100 units the task began with. Going from 40 to 55 calls
							// worked(15).
							int whatsDone = (int) (ft.getPercentComplete() * 100);
							if (whatsDone > progress)
							{
								monitor.worked(whatsDone - progress);
								progress = whatsDone;
								monitor.setTaskName(progressMessage + " / " + progress + "%");
							}
						}
					}
					else if (event instanceof IIncomingFileTransferReceiveDoneEvent)
					{
						IIncomingFileTransferReceiveDoneEvent done = (IIncomingFileTransferReceiveDoneEvent) event;
						// a broken transfer (an error, or fewer bytes than announced) leaves a partial file, which must not be run
						if (done.getException() != null || done.getSource().getBytesReceived() < done.getSource().getFileLength())
						{
							Activator.getDefault().getLog().log(new Status(Status.ERROR, Activator.PLUGIN_ID, "Download failed: " + downloadURL, done.getException()));
							destinationFile.delete();
						}
						// Disposing the container and clearing the flag on every outcome lets the
						// polling loop return.
						ec.dispose();
						stillDownloading = false;
					}
				}
			};
			IFileID remoteFileID = FileIDFactory.getDefault().createFileID(fta.getRetrieveNamespace(), downloadURL);
			fta.sendRetrieveRequest(remoteFileID, listener, null);

			do
			{
				try
				{
					// Checked every 100 ms; this is the normal exit once the listener has
					// finished.
					if (!stillDownloading)
					{
						return;
					}

					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			while (!monitor.isCanceled());

			// Cancelled by the user, or the waiting thread interrupted, while the transfer was still running
			if (ft != null)
			{
				ft.cancel();
			}
		}
	}

}
