package telvabex.plugins.archive.job;

import java.io.File;

import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveService;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.JobFactory;
import telvabex.plugins.service.Service;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceJobListener;
import telvabex.plugins.service.ServiceMediaFile;
import telvabex.plugins.service.ServiceState;

/**
 * Job to restore a Service archive
 */
public class ClipRestoreJob extends ClipArchiveJob {

	/**
	 * Job factory for creating ClipRestoreJob objects from file descriptions
	 */
	public static class RestoreJobFactory implements JobFactory {
		/**
		 * Rebuilds a job from a stored description through the status constructor, so the restore
		 * location, status and priority saved with the clip are kept rather than reset.
		 */
		public Job createJob(JobContext jctx, String jobType, int status, String statusDesc, int userId, Integer clipId) throws Exception {
			ArchiveJobContext jobContext = (ArchiveJobContext)jctx;
			ArchiveServiceConfig config = jobContext.getArchiveServiceConfig();
			ServiceClip clip = jobContext.getClip(clipId);
			
			return new ClipRestoreJob(status, statusDesc, config, clip, userId);
		}
	}
	
	/**
	 * Creates a new restore job. It reads the inherited clip field, so this must follow the super
	 * call. The restore target is the clip's current media file path, and the job starts with
	 * STATUS_CODE_QUEUED and priority 1.
	 */
	public ClipRestoreJob(ArchiveServiceConfig config, ArchiveParameters params, ServiceClip jobClip, int userId) {
		super("Restore", config, params, jobClip, userId);
		
		// restore to the clip's current media file location
		((ArchiveParameters)clip.getParams()).setRestoreLocation(clip.getMediaFile().getPath());
		
		clip.getParams().setStatus(Job.JobHelper.getDefaultStatusDescription("Restore", Job.STATUS_CODE_QUEUED));
		updateDescription();
		setStatus(Job.STATUS_CODE_QUEUED);
		setPriority(1);
	}
	
	public ClipRestoreJob(int status, String statusDesc, ArchiveServiceConfig config, ServiceClip clip, int userId) {
		super("Restore", status, statusDesc, config, clip, userId);
	}

	/**
	 * Exceptions never leave run(). They are sent to the service as a JobError event. If sending
	 * that event fails too, the failure is only printed.
	 */
	public void run(JobContext jobContext, Service service, ServiceState state) {
		try {
			restoreClip((ArchiveJobContext)jobContext, (ArchiveService)service);
		} catch (Exception ex) {
			ex.printStackTrace();
			
			try {
				service.jobProgressChanged(jobContext, this, new JobEvent(new JobError(ex)));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	private void restoreClip(ArchiveJobContext jobContext, ArchiveService service) throws Exception {
		// Nothing to do if the job has already completed
		if(getStatusCode() == Job.STATUS_CODE_COMPLETE) return;

		// if running on a different server to DB then need to update 
		// restoreLocation to writable UNC path on local server
		jobContext.updateRestoreLocationToWritablePath(clip);
				
		// A clip named exactly "Clip not found" is reported as a fatal error and nothing is
		// restored.
		if(clip.getClipName().equals("Clip not found")) {
			JobError error = new JobError("Clip not found");
			error.isFatal(true);
		
			service.jobProgressChanged(jobContext, this, new JobEvent(error));		
			
		} else if(clip.getClipType().equals("Folder")) {
			// restore Folder as a set of sub clip restore jobs
			String restoreLoc = ((ArchiveParameters)clip.getParams()).getRestoreLocation();
			// This job is passed as the parent of the sub clip restores.
			restoreDirectory(restoreLoc, jobContext, service, this);
			
		} else {
			// A single file is fetched through the listener, which forwards progress back to this
			// job.
			service.getObject(this, clip, new RestoreListener(jobContext, service));
		}
	}
	
	private class RestoreListener implements ServiceJobListener {
		private ArchiveJobContext jobContext;
		private ArchiveService service;
		
		public RestoreListener(ArchiveJobContext jobContext, ArchiveService service) {
			this.jobContext = jobContext;
			this.service = service;
		}

		/**
		 * A failure is rethrown unchecked so that the service calling this listener sees it.
		 */
		public void keyUpdated(ServiceMediaFile object, String archiveName) {
			try {
				jobContext.updateClipArchiveKey((ServiceClip)object, object.getParams().getServiceType(), archiveName);
			} catch(Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive key for clip: " + ex.getMessage());
			}
		}

		public void progressChanged(ServiceMediaFile object, JobEvent event) {
			try {
				service.jobProgressChanged(jobContext, ClipRestoreJob.this, event);
				
				// The timestamp is set only on the "Job complete" event, after that event has been
				// forwarded.
				if(event.getEventType().equals("Job complete")) {
					// set lastModified date on archive restored file to date of archiving 
					File archiveFile = clip.getMediaFile();
					archiveFile.setLastModified(((ArchiveParameters)clip.getParams()).getDateLastArchivedInMillis());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException("Failed to update archive restore progress: " + ex.getMessage());
			}
		}

		public void bulkProgressChanged(Iterable<ServiceMediaFile> objects, JobEvent event) {
			// not used for a single clip restore
		}
	}
}
