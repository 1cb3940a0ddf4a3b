/*
 * Creates, tracks and cleans up archive jobs for media clips on top of the generic job context.
 * scheduleBackup and scheduleRestore check each clip that is not a metaclip and build one job per
 * clip. For bulk job types they also group clips under parent jobs by identifier and batch number,
 * then finish each parent once all of its children are added. Status changes go through
 * checkAndUpdateJobStatus under the service lock. That method writes the status into clip
 * metadata, passes a bulk parent's status down to its children and applies the retry cap. Purge
 * and delete remove local files or archived objects after eligibility checks and record history
 * entries in the clip's archive parameters, while media-store lookups share one lazily fetched
 * array that resetMediaStores clears.
 */
package telvabex.plugins.archive.job;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import telvabex.plugins.archive.ArchiveError;
import telvabex.plugins.archive.ArchiveException;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.ArchiveServiceState;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactory;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobException;
import telvabex.plugins.job.JobQueueError;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceConfig;
import telvabex.plugins.service.ServicePath;
import telvabex.plugins.shared.rest.client.ClipQuery;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

/**
 * Job context for archive services: all archive-specific scheduling, status handling, purge and
 * delete logic, layered over the base job queue operations.
 */
public class ArchiveJobContext extends JobContext 
{
	
	/**
	 * Lets the generic job framework build an ArchiveJobContext from a REST API and a service
	 * config without knowing the concrete type.
	 */
	public static class ArchiveJobContextFactory implements JobContextFactory
	{
		@Override
		public JobContext createJobContext(RestAPI catDVapi, ServiceConfig serviceConfig) throws Exception 
		{ 
			// The config passed here must be an ArchiveServiceConfig, because
			// getArchiveServiceConfig and several methods cast it to that type.
			return new ArchiveJobContext(catDVapi, serviceConfig); 
		}
	}


	public ArchiveJobContext(RestAPI restAPI, ServiceConfig serviceConfig) 
	{
		super(restAPI, serviceConfig);
	}
	
	/**
	 * Throws ClassCastException if the context was built with any other kind of ServiceConfig.
	 */
	public ArchiveServiceConfig getArchiveServiceConfig()
	{
		return (ArchiveServiceConfig)serviceConfig;
	}
	
	/**
	 * Adds the job through the superclass and, for per-clip archive jobs, writes the clip's media
	 * parameters straight away with statusChanged true and empty error text.
	 */
	@Override
	public int addJob(Job job) throws Exception
	{
		int result = super.addJob(job);
		
		// A zero result from the superclass skips the metadata write, so a job that was not added
		// leaves the clip untouched.
		if (result != 0)
		{
			if (job instanceof ClipArchiveJob)
				reviseAndUpdateClipMediaParameters(job, true, "");
		}
		return result;
	}
	
	/**
	 * Builds fresh parameters for the given archive type that carry only the object id, so only
	 * the archive key fields are sent to the clip's media metadata.
	 */
	void updateClipArchiveKey(ServiceClip jobClip, String archiveType, String archiveKey) throws Exception
	{
		ArchiveParameters params = new ArchiveParameters(archiveType);
		params.setObjectId(archiveKey);
		
		this.updateMediaMetadata(jobClip, params.toMap());
	}

	/**
	 * Runs the whole update inside the service lock, so the base status change, the cascade to
	 * children and the retry check happen as one step for any caller that synchronizes on the same
	 * lock.
	 */
	@Override
	public boolean checkAndUpdateJobStatus(Job job, 
										   Integer currentStatusCode, Integer newStatusCode, 
										   String newStatusDescription, Object errorDetails) throws Exception
	{
		boolean result;
		
		synchronized (serviceConfig.getServiceLockObject())
		{
			// Taken before the superclass call, so it compares the new code with the status the
			// job held before this update.
			boolean statusChanged = newStatusCode.intValue() != job.getStatusCode();
			result = super.checkAndUpdateJobStatus(job, currentStatusCode, newStatusCode, newStatusDescription, errorDetails);

			if (result && job instanceof ClipArchiveJob)
			{
				ServiceClip clip = ((ClipArchiveJob)job).getClip();
				// Clips carrying the name "Clip not found" get no metadata update, only a debug
				// line.
				if (clip.getClipName().equals("Clip not found"))
					debug("checkAndUpdateJobStatus", "Not updating clip [" + clip.getClipID() + "] media parameters: Clip not found");
				else
				{
					// The status details string is stored on the clip's parameters first, so
					// reviseAndUpdateClipMediaParameters writes it out along with the rest of the
					// parameters.
					String archiveStatusDetails = Job.JobHelper.generateStatusDetails(job.getJobType(), newStatusCode, newStatusDescription, errorDetails.toString());
					((ClipArchiveJob)job).getClip().getParams().setStatus(archiveStatusDetails);
					reviseAndUpdateClipMediaParameters(job, statusChanged, errorDetails.toString());
				}
			}
			else if (result && job instanceof BulkArchiveJob)
			{
				// Per-child error texts exist only when errorDetails is a JobError; otherwise the
				// list is empty and every child that gets updated receives errorDetails itself.
				List<String> childErrors = (errorDetails instanceof JobError) ? ((JobError)errorDetails).getChildErrors() : new ArrayList<String>();
				int errorIndex = 0;
				int offset = 0;
				int jobsPerPage = 50;
				// One criteria group of key/value pairs: children of this parent, sorted by
				// ascending ID, so page order lines up with the index order of childErrors.
				String[][][] queries = 
				{
				    {	
				       	{ "parentJobID", Integer.toString(job.getId()) }, 
				       	{ "sortBy", "ID" },
				       	{ "sortDir", "ASC" }
					}
		    	};
				List<Job> jobs;
				// Pages through children 50 at a time and stops after the first empty page.
				// Children already complete or failed are left alone, but they still advance
				// errorIndex so later children keep their matching error.
				do
				{
				   jobs = findJobsByComplexCriteria(queries, offset, jobsPerPage);
				   for (Job childJob : jobs)
				   {
					   if (childJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && childJob.getStatusCode() != Job.STATUS_CODE_FAILED)
					   {
						   // For example, with childErrors ["", "timeout"], the first child gets
						   // errorDetails because its entry is empty, the second gets "timeout",
						   // and a third child, past the list end, gets errorDetails.
						   Object childError = ((childErrors.size() > errorIndex) && !childErrors.get(errorIndex).isEmpty()) ? childErrors.get(errorIndex) : errorDetails;
						   updateJobStatus(childJob, newStatusCode.intValue(), newStatusDescription, childError);
					   }
					   errorIndex++;
				   }
				   offset += jobsPerPage;
				}
				while (jobs.size() > 0);
			}

			// The retry cap applies only to top-level jobs moving to STATUS_CODE_WAITING. A positive
			// per-job "Max retries" wins over the service setting. For example, with "Max retries"
			// at 0 and a service value of 3, the third recorded retry fails the job. "Number of
			// retries" must be present, or unboxing the null Integer throws.
			if (result && newStatusCode.intValue() == Job.STATUS_CODE_WAITING && job.getParentJobId() == null)
			{
				int serviceMaxRetries = serviceConfig.getNumDelayedRetries();
				Integer jobMaxRetries = job.getJobData().getInteger("Max retries"); 
				int maxRetries = (jobMaxRetries != null && jobMaxRetries > 0) ? jobMaxRetries : serviceMaxRetries;
				if (job.getJobData().getInteger("Number of retries") >= maxRetries)
				{
					// The job is failed while the lock is still held, so callers that synchronize
					// on the same lock never see it left waiting past its cap.
					updateJobStatus(job, Job.STATUS_CODE_FAILED, null, new JobError("Maximum retries attempted, job is not recoverable."));
					info("Service " + getArchiveServiceConfig().getName() + " job failed: " + 
						 job.getDescription() + " - " + "Maximum retries attempted, job is not recoverable.");
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Purge removes only local media, so no extra file kinds are passed.
	 */
	public OperationResult purgeClips(String userName, 
									  List<ServiceClip> clips, 
									  ArchiveServiceState archiveServiceState) throws Exception
	{
		return purgeOrDeleteClips("purge", userName, clips, archiveServiceState, new ArrayList<String>());
	}
	
	
	/**
	 * deleteWith names extra local files to remove after the archived copy, "media" and/or
	 * "proxy".
	 */
	public OperationResult deleteClips(String userName, 
									   List<ServiceClip> clips, 
									   ArchiveServiceState archiveServiceState,
			  						   List<String> deleteWith) throws Exception
	{
		return purgeOrDeleteClips("delete", userName, clips, archiveServiceState, deleteWith);
	}
	
	
	/**
	 * success is true if at least one clip succeeded, and numFiles counts the clips that
	 * succeeded. For example, with three clips where two succeed and one fails, the result is
	 * success true, numFiles 2 and the failed clip's errors. An empty clip list gives success
	 * false and zero files, and the job ID and job lists are always empty.
	 */
	private OperationResult purgeOrDeleteClips(String mode,
											   String userName, 
											   List<ServiceClip> clips, 
											   ArchiveServiceState archiveServiceState,
			  								   List<String> deleteWith) throws Exception
	{
		boolean success = false;
		int numFiles = 0;
		List<JobError> jobErrors = new ArrayList<JobError>();
		for (ServiceClip clip : clips)
		{
			OperationResult result = mode.equals("purge") ?
									 purgeClip(userName, clip, archiveServiceState) :
									 deleteClip(userName, clip, archiveServiceState, deleteWith);
			success = success || result.getSuccess();
			numFiles += result.getSuccess() ? 1 : 0;
			jobErrors.addAll(result.getErrors());
		}
		return new OperationResult(success, new ArrayList<Integer>(), new ArrayList<Job>(), numFiles, jobErrors);

	}

	/**
	 * Uses the clip's latest recorded job, which may be null, for the checks that look at job
	 * state.
	 */
	public OperationResult purgeClip(String userName, 
							ServiceClip clip, ArchiveServiceState archiveServiceState) throws Exception 
	{
		ArchiveJob job = (ArchiveJob)findLatestJobForClip(clip);
		return purgeClip(userName, clip, archiveServiceState, job, true);
	}
	
	/**
	 * The user name comes from the job's owner, so job must not be null here.
	 */
	public OperationResult purgeClip(ServiceClip clip, ArchiveServiceState archiveServiceState, ArchiveJob job) throws Exception
	{
		String userName = getUser(job.getUserId()).getString("name");
		return purgeClip(userName, clip, archiveServiceState, job, true);
	}
	
	/**
	 * Skips every eligibility check but still deletes the file, records history and writes the
	 * parameters.
	 */
	public OperationResult purgeClipNoChecks(String userName, ServiceClip clip, ArchiveServiceState archiveServiceState) throws Exception
	{
		ArchiveJob job = (ArchiveJob)findLatestJobForClip(clip);
		return purgeClip(userName, clip, archiveServiceState, job, false);
	}
	
	/**
	 * The checks run in order, and the first failure skips the delete. ERROR_PURGE_ANCESTORS_FAILED
	 * means the file is gone but removing its empty ancestor directories failed; that still counts
	 * as success and is logged as "Purge incomplete".
	 */
	private OperationResult purgeClip(String userName, 
							ServiceClip clip, ArchiveServiceState archiveServiceState, ArchiveJob job, boolean doChecks) throws Exception 
	{
		debug("purgeClip", "Purging with checks [" + clip.getClipID()  +"] " + clip.getClipName());
		// The purge-directories setting is read from the state's config, not from this context's
		// serviceConfig.
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)archiveServiceState.getConfig();

		List<JobError> errors = new ArrayList<JobError>();
		boolean success = true;
		try
		{
			if (doChecks)
			{
				// Each check throws ArchiveException. For example, a clip marked deleted from the
				// archive stops at the second check, before its object id is looked at.
				checkClipFileExists(clip);
				checkClipNotDeletedFromArchive(clip);
				checkClipArchived(clip);
				checkRunningTransferComplete(clip, job);
				checkJobRunningOrComplete(clip, job);
				
				// Check this looks like it was last archived
				boolean isMoveRunning = (job != null) && job.isMoveRunning();
				// The update-since-archive check is skipped while the latest job's move is running
				// or once the archived copy has been deleted.
				if (!isMoveRunning && !((ArchiveParameters)clip.getParams()).isDeleted())
					archiveServiceState.checkClipNotUpdatedSinceListArchive(clip);
			}
			
			// A setting of "yes" also removes parent directories left empty after the file is
			// gone.
			deleteFile(clip.getMediaFile(), archiveServiceConfig.getPurgeDirectories().equals("yes"));

			((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, "media");
		}
		catch (ArchiveException ex)
		{
			errors.add(getAndLogPurgeError(userName, "media", clip, ex));
			// getAndLogPurgeError has already put the failure into the clip's history, and any
			// code other than the ancestor-only failure marks the purge as failed.
			success = (ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED);
		}
		
		// Written whether or not the purge succeeded, so failure entries in the history also reach
		// the clip.
		updateClipMediaParameters(clip);

		return new OperationResult(success, errors);
	}

	
	public OperationResult deleteClip(String userName, 
							ServiceClip clip, ArchiveServiceState archiveServiceState, List<String> deleteWith) throws Exception
	{
		// Looks up the latest recorded job so checkNoPendingJob can refuse clips that have work
		// still in progress.
		ArchiveJob job = (ArchiveJob)findLatestJobForClip(clip);
		return deleteClip(userName, clip, archiveServiceState, job, deleteWith, true);
	}
	
	/**
	 * Skips the eligibility checks; the archived copy and any requested local files are still
	 * removed and recorded.
	 */
	public OperationResult deleteClipNoChecks(String userName, 
			ServiceClip clip, ArchiveServiceState archiveServiceState, List<String> deleteWith) throws Exception
	{
		ArchiveJob job = (ArchiveJob)findLatestJobForClip(clip);
		return deleteClip(userName, clip, archiveServiceState, job, deleteWith, false);
	}
	
	/**
	 * Unlike purge, the checks allow a missing local file. Deleting the archived copy comes first,
	 * then local media, then the proxy, and a failed archive delete skips both local purges.
	 */
	private OperationResult deleteClip(String userName, 
										ServiceClip clip, ArchiveServiceState archiveServiceState, 
										ArchiveJob job, List<String> deleteWith, boolean doChecks) throws Exception 
	{
		debug("deleteClip", "Deleting [" + clip.getClipID()  +"] " + clip.getClipName());
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)archiveServiceState.getConfig();

		List<JobError> errors = new ArrayList<JobError>();
		int updatedHistorySize = 0;
		boolean success = true;
		try
		{		
			if (doChecks)
			{
				debug("deleteClip", "Checking clip is eligible for deletion");
				checkClipArchived(clip);
				// Queued, running or waiting jobs block the delete, while a complete or failed job
				// lets it through.
				checkNoPendingJob(clip, job);

				// Check the media hasn't been updated since it was last archived
				if (Files.exists(clip.getMediaFilePath()) && !((ArchiveParameters)clip.getParams()).isDeleted())
					archiveServiceState.checkClipNotUpdatedSinceListArchive(clip);
			}

			// Clips already deleted from the archive, and folders, skip the archive step but can
			// still have local files purged below.
			if (((ArchiveParameters)clip.getParams()).isDeleted())
				debug("deleteClip", "Archived file already deleted");
			else if (clip.isFolder())
				debug("deleteClip", "Clip is folder, nothing to delete from archive");
			else
			{
				debug("deleteClip", "Deleting archived file");
				// A failure here throws ArchiveException to the outer catch, so the flags and
				// history below are not written.
				archiveServiceState.deleteObject(clip);
				
				ArchiveParameters params = ((ArchiveParameters)clip.getParams());
				// Marking the clip deleted makes verifyMediaPathCanBeRestored refuse later
				// restores, and zero archives resets the archive count.
				params.isDeleted(true);
				params.setNumArchives(0);
				params.addDeleteEntryToHistory(userName, ArchiveError.ERROR_NONE, "");

				// Written at once so the archive deletion is recorded even if a later purge fails.
				// The history size saved here lets the final write run only if more entries are
				// added afterwards.
				updateClipMediaParameters(clip);
				updatedHistorySize = clip.getParams().getNumHistoryJSONEntries();
			}

			// A media purge failure is caught here, so the proxy purge below is still tried.
			if (deleteWith.contains("media") && Files.exists(clip.getMediaFilePath()))
			{
				debug("deleteClip", "Purging local media");
				try
				{
					deleteFile(clip.getMediaFile(), archiveServiceConfig.getPurgeDirectories().equals("yes"));
					((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, "media");
				}
				catch (ArchiveException ex)
				{
					errors.add(getAndLogPurgeError(userName, "media", clip, ex));
					// success is still true at this point, so only this purge's outcome decides
					// it.
					success = (ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED);
				}
			}
			if (deleteWith.contains("proxy") && clip.getProxyPath() != null && Files.exists(Paths.get(clip.getProxyPath())))
			{
				debug("deleteClip", "Purging local proxy");
				try
				{
					deleteFile(new File(clip.getProxyPath()), archiveServiceConfig.getPurgeDirectories().equals("yes"));
					((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, "proxy");
				}
				catch (ArchiveException ex)
				{
					errors.add(getAndLogPurgeError(userName, "proxy", clip, ex));
					// Combined with the earlier outcome. For example, a media purge that failed
					// with another code leaves success false, even if the proxy failed only on
					// ancestor cleanup.
					success = (success && ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED);
				}
			}
		}
		catch (ArchiveException ex)
		{
			// Catches failed checks and a failed archive delete, records a delete entry with the
			// error in the history and marks the whole operation failed.
			errors.add(getAndLogDeleteError(userName, clip, ex));
			success = false;
		}
		
		// For example, if the archive step left 3 history entries and the media purge added a
		// fourth, then 3 < 4 causes another write. If the archive step was skipped, the saved size
		// is 0, so any history entry leads to a write.
		if (updatedHistorySize < clip.getParams().getNumHistoryJSONEntries())
			updateClipMediaParameters(clip);
		
		return new OperationResult(success, errors);
	}

	
	/**
	 * Builds an error carrying the clip and metaclip IDs, logs it with the clip's media file path
	 * whatever fileType is, and adds a failed purge entry for fileType to the history.
	 */
	private ArchiveError getAndLogPurgeError(String userName, String fileType, ServiceClip clip, ArchiveException ex) throws Exception
	{
		// ERROR_PURGE_ANCESTORS_FAILED reads "Purge incomplete" in both the returned error and the
		// log. Other codes read "Cannot purge" for the user and "Purge failed" in the log.
		String purgeStatus = (ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED) ? "Purge incomplete" : "Cannot purge";
		ArchiveError error = new ArchiveError(ex.getCode(), 
											  purgeStatus + " '" + clip.getClipName() + "' - " + ex.getMessage() + ".",
											  clip.getClipID(), clip.getMetaclipID());
		purgeStatus = (ex.getCode() == ArchiveError.ERROR_PURGE_ANCESTORS_FAILED) ? "Purge incomplete" : "Purge failed";
		debug("purgeClip", purgeStatus + " with file path: " + clip.getMediaFile().getPath());
		debug("purgeClip", "Purge error: " + error.getMessage());
		((ArchiveParameters)clip.getParams()).addPurgeEntryToHistory(userName, fileType, error.getCode().intValue(), error.getMessage());
		return error;		
	}
	
	
	/**
	 * Same pattern for a failed archive delete: one user-facing error, two debug lines and a
	 * delete history entry carrying the error's code and message.
	 */
	private ArchiveError getAndLogDeleteError(String userName, ServiceClip clip, ArchiveException ex) throws Exception
	{
		ArchiveError error = new ArchiveError(ex.getCode(), 
											  "Cannot delete archived copy of '" + clip.getClipName() + "' - " + ex.getMessage() + ".",
											  clip.getClipID(), clip.getMetaclipID());
		debug("deleteClip", "Delete failed with file path: " + clip.getMediaFile().getPath());
		debug("deleteClip", "Delete error: " + error.getMessage());
		((ArchiveParameters)clip.getParams()).addDeleteEntryToHistory(userName, error.getCode(), error.getMessage());
		return error;		
	}


	/**
	 * deleteIfExists makes a missing file a non-error. ERROR_PURGE_ANCESTORS_FAILED comes only when
	 * the file itself is handled but ancestor cleanup fails.
	 */
	private void deleteFile(File file, boolean purgeDirectories) throws Exception
	{
		try
		{
			// Deleting a non-empty directory raises DirectoryNotEmptyException. It is caught
			// before the general IOException because it is a subclass of it.
			Files.deleteIfExists(file.toPath());
			try
			{
				if (purgeDirectories)
					Util.removeAncestorsIfEmpty(file.toPath());
			}
			catch (IOException | SecurityException ex) 
			{
				// Ancestor cleanup failures get their own code, which callers treat as success
				// with a warning.
				throw new ArchiveException(ArchiveError.ERROR_PURGE_ANCESTORS_FAILED, "Couldn't purge directories - " + ex.getMessage());
			}
		}
		catch (final DirectoryNotEmptyException x)
		{
			throw new ArchiveException(ArchiveError.ERROR_DIRECTORY_NOT_EMPTY, "Directory not empty");
		}
		catch (final IOException ex)
		{
			// The code tells a directory failure apart from a file failure by checking the path
			// again after the delete failed.
			if (file.isDirectory())
				throw new ArchiveException(ArchiveError.ERROR_DIRECTORY_DELETE_FAILED, "Delete directory failed: " + ex.getMessage());
			else
				throw new ArchiveException(ArchiveError.ERROR_DELETE_FAILED, "Delete file failed: " + ex.getMessage());
		}
		catch (SecurityException ex)
		{
			// A SecurityException from the delete itself reports lack of permission under the
			// general delete-failed code.
			throw new ArchiveException(ArchiveError.ERROR_DELETE_FAILED, "Not authorized to delete: " + ex.getMessage());
		}
	}
			

	private void checkClipFileExists(ServiceClip clip) throws ArchiveException
	{
		// Purge needs the local file to exist; deleteClip does not run this check.
		if (!Files.exists(clip.getMediaFilePath()))
			throw new ArchiveException(ArchiveError.ERROR_NOT_FOUND, "Media file does not exist");
	}
	
	private void checkClipNotDeletedFromArchive(ServiceClip clip) throws ArchiveException
	{
		if (((ArchiveParameters)clip.getParams()).isDeleted())
			throw new ArchiveException(ArchiveError.ERROR_DELETED_FROM_ARCHIVE, "Media file deleted from archive");
	}	

	private void checkClipArchived(ServiceClip clip) throws ArchiveException
	{
		// A null or empty object id means the clip has no archive key yet, so it cannot be purged
		// or deleted.
		if (clip.getParams().getObjectId() == null || clip.getParams().getObjectId().isEmpty())
			throw new ArchiveException(ArchiveError.ERROR_NOT_ARCHIVED, "Clip not yet archived");
	}

	private void checkRunningTransferComplete(ServiceClip clip, Job job) throws ArchiveException
	{
		// Check not saving over a transfer in progress
		if ((job != null) && (job.getStatusCode() == Job.STATUS_CODE_RUNNING) && (job.getPercentComplete() != 100))
			throw new ArchiveException(ArchiveError.ERROR_JOB_RUNNING, "Clip has incomplete job: " + clip.getParams().getStatus());
	}
			
	private void checkNoPendingJob(ServiceClip clip, Job job) throws ArchiveException
	{
		// Only these three states count as pending; a null job passes.
		if ((job != null) && ((job.getStatusCode() == Job.STATUS_CODE_QUEUED ||
				    		   job.getStatusCode() == Job.STATUS_CODE_RUNNING ||
				    		   job.getStatusCode() == Job.STATUS_CODE_WAITING)))
			throw new ArchiveException(ArchiveError.ERROR_INVALID_STATUS, "Clip has incomplete job: " + clip.getParams().getStatus());
	}
	
	private void checkJobRunningOrComplete(ServiceClip clip, Job job) throws ArchiveException
	{
		// A job in any state other than running or complete blocks a purge, including failed.
		// Together with the percent check, a running job passes only at 100 percent.
		if ((job != null) && !(job.getStatusCode() == Job.STATUS_CODE_RUNNING ||
							   job.getStatusCode() == Job.STATUS_CODE_COMPLETE))
			throw new ArchiveException(ArchiveError.ERROR_INVALID_STATUS, "Clip has incomplete job: " + clip.getParams().getStatus());
	}

	
	/* Override to update member source media & metadata from the current job status for metaclips */
	
	@Override
	public int updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath(ServiceClip clip, JSONObject jsonSourceMedia) throws Exception
	{
		// Finds clips whose media file path equals this clip's and updates source media on every
		// clip and every member that matches, counting each update in the result. For the first
		// returned clip, it also counts its members' statuses and writes a summary into that
		// clip's status parameter.
		ClipQuery clipQuery = new ClipQuery();
		clipQuery.addAndTerm("media.filePath", "eq", clip.getMediaPath());
		JSONObject resultSet = catDVapi.getClipsWithMediaMetadata(clipQuery);
		JSONArray jsonClips = resultSet.getJSONArray("items");

		// The metadata key under which clip status details are stored, which is used to read
		// member statuses and write the summary.
		String clipStatusParamName = clip.getParams().getParamName("status");

		String metaclipStatus = "";
		int numComplete = 0;
		int numFailed = 0;
		int numOther = 0;
		int numUpdated = 0;
		for (int clipIndex = 0; clipIndex < jsonClips.size(); clipIndex++)
		{
			JSONObject jsonClip = jsonClips.getJsonObject(clipIndex);
			String clipMediaPath = jsonClip.getJSONObject("media").getString("filePath");
			// Path equality is checked again on each returned clip, and only exact matches are
			// updated and counted.
			if (clipMediaPath.equals(clip.getMediaPath()))
			{
				updateClipSourceMedia(jsonClip, jsonSourceMedia);			
				numUpdated++;
			}
			
			JSONArray jsonClipMembers = jsonClip.getJSONArray("members");
			if (jsonClipMembers != null)
			{
				String jobType = "";
				for (int memberIndex = 0; memberIndex < jsonClipMembers.size(); memberIndex++)
				{
					JSONObject jsonClipMember = jsonClipMembers.getJsonObject(memberIndex);
					JSONObject jsonMemberMedia = jsonClipMember.getJSONObject("media");
					String memberMediaPath = jsonMemberMedia.getString("filePath");
					if (memberMediaPath.equals(clip.getMediaPath()))
					{
						// The member's media is replaced with the updated object, so the counts
						// below read the status just written.
						jsonMemberMedia = updateClipSourceMedia(jsonClipMember, jsonSourceMedia);
						numUpdated++;
					}
					
					// Only members of the first returned clip add to the counts and the job type.
					if (clipIndex > 0)
						continue;
					
					if (jsonMemberMedia != null)
					{
						if (jsonMemberMedia.containsKey("metadata") && jsonMemberMedia.getJSONObject("metadata") != null)
						{
							if (jsonMemberMedia.getJSONObject("metadata").containsKey(clipStatusParamName))
							{
								String memberStatusDetails = jsonMemberMedia.getJSONObject("metadata").getString(clipStatusParamName);
								// Details are read as space-separated words. For example, "Copy
								// complete" gives status "complete" and job type "Copy", while a
								// single word such as "queued" is used as is and counts as other.
								String memberStatus = memberStatusDetails.contains(" ") ? memberStatusDetails.split(" ")[1] : memberStatusDetails;
								if (memberStatus.equals("complete"))
									numComplete++;
								else if (memberStatus.equals("failed"))
									numFailed++;
								else
									numOther++;

								if (jobType.isEmpty() && memberStatusDetails.contains(" "))
									jobType = memberStatusDetails.split(" ")[0];
							}
							else
								debug("updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath", "jsonMemberMedia no " + clipStatusParamName + " in metadata for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
							
						}
						else
							debug("updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath", "jsonMemberMedia no metadata for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
					}
					else
						debug("updateSourceMediaAndReviseMetaclipsForClipsMatchingMediaPath", "jsonMemberMedia null for member [" + jsonClipMember.getInteger("ID") + "] " + jsonClipMember.getString("name"));
				}
				
				// For example, 4 members with 2 complete, 1 failed and 1 lacking the status key,
				// and job type "Copy", give "Copy Complete:2, Failed:1 of 4". The total counts all
				// members, even those without a status.
				if ((clipIndex == 0) && numUpdated > 0)
					if (numComplete > 0 || numFailed > 0 || numOther > 0)
						metaclipStatus = (!jobType.isEmpty() ? jobType + " " : "") +
								 	 	 "Complete:" + numComplete +
									 	 (numFailed > 0 ? ", Failed:" + numFailed : "") +
									 	 (numOther > 0 ? ", Other:" + numOther : "") +
									 	 " of " + jsonClipMembers.size();					 

				if (!metaclipStatus.isEmpty())
				{
					// Only the status parameter is sent inside the metadata object, so other
					// metadata on the clip is not included in this update.
					JSONObject jsonMetaclipSourceMedia = new JSONObject();
					JSONObject jsonMetaclipMetadata = new JSONObject();
					jsonMetaclipMetadata.put(clipStatusParamName, metaclipStatus);
					jsonMetaclipSourceMedia.put("metadata", jsonMetaclipMetadata);
					updateClipSourceMedia(jsonClip, jsonMetaclipSourceMedia);
				}
			}
		}
		
		return numUpdated;
	}


	/**
	 * Totals for one bulk parent batch. The first child supplies the parent's description,
	 * numFiles counts the children, and fileSize adds up each child's "File size" job data.
	 */
	private static class BulkJobData
	{
		BulkArchiveJob job;
		ClipArchiveJob firstChild;
		
		BulkJobData(BulkArchiveJob job, ClipArchiveJob firstChild)
		{
			this.job = job;
			this.firstChild = firstChild;
		}

		int numFiles = 0;
		long fileSize = 0l;
	}


	/**
	 * Every job created in one call shares a batch id made from the current time. Metaclips are
	 * skipped silently, and a failure on one clip becomes an error entry without stopping the
	 * others.
	 */
	public OperationResult scheduleBackup(String jobType, int userId, Map<Integer,ServiceClip> jobClips, JSONObject overrides) throws Exception
	{
		// Maps each bulk identifier to its current batch number, starting at 1. parentJobs maps
		// "identifier-batch" to that batch's parent and totals.
		Map<String, Integer> batchNos = new HashMap<String, Integer>();
		Map<String, BulkJobData> parentJobs = new HashMap<String, BulkJobData>();
		ArrayList<Integer> jobIDs = new ArrayList<Integer>();
		ArrayList<Job> jobs = new ArrayList<Job>();
		int numFiles = 0;
		String batchId = Util.generateBatchId(Calendar.getInstance().getTime());

		ArrayList<JobError> errors = new ArrayList<JobError>();
		
		for (ServiceClip jobClip : jobClips.values())
		{
			if (!jobClip.isMetaclip())
			{
				try 
				{
					JobError error = verifyMediaPathCanBeArchived(jobClip);
					if (error == null)
					{
						debug("scheduleBackup", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
						ClipBackupJob job = createBackupJob(jobType, jobClip, overrides, userId, batchId);

						// Only the bulk types get a parent job; other job types create standalone
						// clip jobs.
						if (jobType.equals("Bulk copy") || jobType.equals("Bulk move"))
						{
							ArchiveParameters archiveParameters = (ArchiveParameters)job.getClip().getParams();
							String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
							if (!batchNos.containsKey(bulkJobIdentifier))
								batchNos.put(bulkJobIdentifier, 1);
							int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
							// For example, identifier "acct" in its first batch gives the key
							// "acct-1".
							String bulkJobBatchIdentifier = bulkJobIdentifier + '-' + bulkJobBatchNo;
							if (!parentJobs.containsKey(bulkJobBatchIdentifier))
							{
								BulkBackupJob parentJob = createBulkBackupJob(jobType, userId);
								parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
								BulkJobData bulkJobData = new BulkJobData(parentJob, job);
								parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
								// A parent's ID goes into the result when the parent is created,
								// before the ID of the child that triggered it.
								jobIDs.add(parentJob.getId());
								jobs.add(parentJob);
							}
							job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
							parentJobs.get(bulkJobBatchIdentifier).numFiles++;
							parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0l);		
							// For example, with a maximum of 2, the first two clips join "acct-1".
							// The count reaching 2 moves the batch number to 2, so a third clip
							// creates parent "acct-2". A maximum of 0 or less means no limit.
							if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob())							// increment the batch no to next batch
							{
								bulkJobBatchNo++;
								batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
							}
						}
						
						// Added after setParent, so the parent link is already set when the job is
						// queued.
						this.addJob(job);
						jobIDs.add(job.getId());
						jobs.add(job);
						numFiles++;
						info("Queued " + ((job.getParentJobId() != null) ? "child " : "") + "job [" + job.getId() + "] " + job.getDescription());
					}
					else
					{
						errors.add(error);
						debug("scheduleBackup", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - " + error.getMessage());
					}
				}
				catch (Throwable thr)
				{
					// Any exception or error thrown while building or adding this clip's job
					// becomes an unknown-error entry for that clip.
					errors.add(new JobQueueError(JobQueueError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), jobClip.getClipID(), jobClip.getMetaclipID()));
					debug("scheduleBackup", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - Unexpected error: " + thr.getMessage());	

					thr.printStackTrace();
				}
			}
		}
		
		// Runs after all children are added: each parent gets its final description and total
		// size, and then its ready-to-run state is updated from the not-ready state it was created
		// in.
		for (BulkJobData bulkJobData : parentJobs.values())
		{
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
			parentJob.getJobData().put("File size", Long.valueOf(bulkJobData.fileSize));
			this.updateBulkJobReadyToRun(parentJob);
			debug("scheduleBackup", "Parent job complete, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
			info("Queued bulk job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}
		
		// success means at least one job ID was recorded, and parent jobs count too.
		return new OperationResult((jobIDs.size() > 0), jobIDs, jobs, numFiles, errors);
	}
	
	/**
	 * Bulk types map to the per-clip "Copy" or "Move". A matching media store supplies the service
	 * path, and without one an empty ServicePath is used.
	 */
	private ClipBackupJob createBackupJob(String jobType, ServiceClip jobClip, JSONObject overrides, int userId, String batchId) throws Exception
	{
		String clipJobType = jobType;
		if (jobType.equals("Bulk copy")) clipJobType = "Copy";
		else if (jobType.equals("Bulk move")) clipJobType = "Move";
		
		MediaStore mediaStoreWithServicePath = findMediaStoreWithServicePathMatchingMediaPath(serviceConfig.getMediaStoreMappingName(), jobClip.getMediaPath());
		ServicePath servicePath = (mediaStoreWithServicePath != null) ? mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName()) : new ServicePath();
		
		debug("createBackupJob", "Service path = " + servicePath.toString());
		// When a store matched, the account named in its service path must exist in the archive
		// config, or building the job fails.
		if (mediaStoreWithServicePath != null && (getArchiveServiceConfig().getAccount(servicePath.accountIdentifier) == null))
			throw new Exception("Account '" + servicePath.accountIdentifier + "' not found, from Media Store service path '" +  servicePath.path + "'");
		
		ArchiveParameters newParams = getArchiveServiceConfig().createArchiveParameters(servicePath);
		
		ArchiveParameters existingArchiveParams = (ArchiveParameters)jobClip.getParams();
		// History, the archive count and last archived parameters carry over from the clip's
		// current parameters, so the new job continues the clip's record. A failure copying the
		// JSON history is printed and the job is still built.
		if (existingArchiveParams != null)
		{
			newParams.setMediaFilePath(existingArchiveParams.getMediaFilePath());
			newParams.setHistory(existingArchiveParams.getHistory());
			try
			{
				newParams.setHistoryJSON(existingArchiveParams.getHistoryJSON());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// ignore
			}
			newParams.setNumArchives(existingArchiveParams.getNumArchives());
			if (existingArchiveParams.hasLastArchivedParams())
				newParams.setLastArchivedParams(existingArchiveParams.getLastArchivedParams());
		}

		newParams.setBatchId(batchId);
		// Overrides are applied last, after the defaults and the carried-over values.
		getArchiveServiceConfig().applyOverrides(newParams, overrides);

		ClipBackupJob backupJob =  new ClipBackupJob(clipJobType, 
												 	 getArchiveServiceConfig(), 
												 	 newParams, jobClip, userId);

		// The key is made from the job's copy of the clip and stored as its object id, which
		// checkClipArchived later relies on.
		String archiveKey = generateArchiveKey(backupJob.getClip(), mediaStoreWithServicePath, overrides, userId);
		
		backupJob.getClip().getParams().setObjectId(archiveKey);
		// Job data is looked up with the requested jobType, such as "Bulk copy", not the per-clip
		// type.
		backupJob.getJobData().putAll(getArchiveServiceConfig().getJobData(jobType, newParams.getAccountIdentifier(), overrides));

		return backupJob;
	}

	/**
	 * An "archiveLocation" override becomes the key prefix. The media-store mapping is tried
	 * first, and only a null result falls back to the config's own key generator.
	 */
	String generateArchiveKey(ServiceClip jobClip, MediaStore mediaStoreWithServicePath, JSONObject overrides, int userId) throws Exception
	{
		ArchiveServiceConfig archiveServiceConfig = (ArchiveServiceConfig)serviceConfig;
		String objectKeyPrefix = overrides.containsKey("archiveLocation") ? overrides.getString("archiveLocation") : "";
		String archiveKey = generateArchiveKeyUsingMediaStores(jobClip.getMediaPath(), mediaStoreWithServicePath, objectKeyPrefix, archiveServiceConfig.getLocationMapping());
		if (archiveKey == null)
			archiveKey = archiveServiceConfig.generateArchiveKey(jobClip, objectKeyPrefix, userId);
		return archiveKey;
	}
	
	
	/**
	 * For example, media path "/vol/a/b.mov" under store path "/vol" gives "a/b.mov", and prefix
	 * "p" makes it "p/a/b.mov". Backslashes become slashes and double slashes are collapsed. The
	 * second branch runs only for "mediaStore..." mappings with no prefix, and otherwise null is
	 * returned.
	 */
	public String generateArchiveKeyUsingMediaStores(String mediaPath, MediaStore mediaStoreWithServicePath,
			 						  				 String objectKeyPrefix, String locationMapping) throws Exception
	{			
		String archiveKey = null;
		if (mediaStoreWithServicePath != null)
		{
			String mediaStorePath = mediaStoreWithServicePath.getHiresPathMatchingMediaPath(mediaPath);
			archiveKey = mediaPath.substring(mediaStorePath.length() + 1);
			archiveKey = archiveKey.replace("\\", "/");
			archiveKey = archiveKey.replace("//", "/");
			ServicePath servicePath = mediaStoreWithServicePath.getServicePath(serviceConfig.getMediaStoreMappingName());
			// An explicit prefix wins over the service path's folder path; with neither, the
			// relative path is used as is.
			if (!objectKeyPrefix.isEmpty())
				archiveKey = objectKeyPrefix + '/' + archiveKey;
			else if (servicePath.folderPath != null)
				archiveKey = servicePath.folderPath + '/' + archiveKey;
		
		}
		else if (locationMapping.startsWith("mediaStore") && objectKeyPrefix.isEmpty())
		{
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			if (mediaStore != null)
			{
				String mediaStorePath = mediaStore.getHiresPathMatchingMediaPath(mediaPath);
				archiveKey = mediaPath.substring(mediaStorePath.length() + 1);
				archiveKey = archiveKey.replace("\\", "/");
				archiveKey = archiveKey.replace("//", "/");
				// "mediaStoreAbsolute" puts the store's name in front of the relative path, while
				// other "mediaStore" mappings leave it relative.
				if (locationMapping.equals("mediaStoreAbsolute"))
					archiveKey = mediaStore.getName() + '/' + archiveKey;
			}
		}
				
		return archiveKey;
	}
	
	/**
	 * The parent is marked not ready, with a reason text, before it is added, and stays that way
	 * while children are attached until scheduleBackup updates its readiness.
	 */
	private BulkBackupJob createBulkBackupJob(String jobType, int userId) throws Exception
	{
		debug("scheduleBackup", "Adding parent job");
		BulkBackupJob parentJob = new BulkBackupJob(jobType, getArchiveServiceConfig(), userId);
		parentJob.isReadyToRun(false, "Bulk job incomplete, adding child jobs");
		addJob(parentJob);

		debug("scheduleBackup", "Added parent job ID = " + parentJob.getId());		
		return parentJob;
	}
	

	/**
	 * The same batching as scheduleBackup. A JobException from createRestoreJob keeps its own code
	 * and message and prints no stack trace.
	 */
	public OperationResult scheduleRestore(String jobType, int userId, Map<Integer,ServiceClip> jobClips, JSONObject overrides) throws Exception
	{
		// Same flow as scheduleBackup, except there is no batch id and only "Bulk restore" groups
		// clips under parents.
		Map<String, Integer> batchNos = new HashMap<String, Integer>();
		Map<String, BulkJobData> parentJobs = new HashMap<String, BulkJobData>();
		ArrayList<Integer> jobIDs = new ArrayList<Integer>();
		ArrayList<Job> jobs = new ArrayList<Job>();
		int numFiles = 0;
		
		ArrayList<JobError> errors = new ArrayList<JobError>();
		for (ServiceClip jobClip : jobClips.values())
		{
			if (!jobClip.isMetaclip())
			{
				try 
				{
					JobError error = verifyMediaPathCanBeRestored(jobClip);
					if (error == null)
					{
						debug("scheduleRestore", "Adding job for clip " + jobClip.getClipID() + " : " + jobClip.getClipName());
						ClipRestoreJob job = createRestoreJob(jobClip, userId, overrides);
						
						// Other restore job types queue each clip's job on its own, with no
						// parent.
						if (jobType.equals("Bulk restore"))
						{
							ArchiveParameters archiveParameters = (ArchiveParameters)job.getClip().getParams();
							String bulkJobIdentifier = archiveParameters.getIdentifierForBulkJob();
							if (!batchNos.containsKey(bulkJobIdentifier))
								batchNos.put(bulkJobIdentifier, 1);
							int bulkJobBatchNo = batchNos.get(bulkJobIdentifier);
							String bulkJobBatchIdentifier = bulkJobIdentifier + '-' + bulkJobBatchNo;
							if (!parentJobs.containsKey(bulkJobBatchIdentifier))
							{
								BulkRestoreJob parentJob = createBulkRestoreJob(userId);
								parentJob.setDataAccountIdentifier(archiveParameters.getAccountIdentifier());
								BulkJobData bulkJobData = new BulkJobData(parentJob, job);
								parentJobs.put(bulkJobBatchIdentifier, bulkJobData);
								jobIDs.add(parentJob.getId());
								jobs.add(parentJob);
							}
							job.setParent(parentJobs.get(bulkJobBatchIdentifier).job);
							parentJobs.get(bulkJobBatchIdentifier).numFiles++;
							parentJobs.get(bulkJobBatchIdentifier).fileSize += job.getJobData().getLong("File size", 0l);		
							if (serviceConfig.getMaxFilesPerJob() > 0 && parentJobs.get(bulkJobBatchIdentifier).numFiles == serviceConfig.getMaxFilesPerJob())							// increment the batch no to next batch
							{
								bulkJobBatchNo++;
								batchNos.put(bulkJobIdentifier, bulkJobBatchNo);
							}
						}
						
						this.addJob(job);
						jobIDs.add(job.getId());
						jobs.add(job);
						numFiles++;
						info("Queued " + ((job.getParentJobId() != null) ? "child " : "") + "job [" + job.getId() + "] " + job.getDescription());
					}
					else
					{
						errors.add(error);
						debug("scheduleRestore", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - " + error.getMessage());
					}
				}
				catch (JobException jex)
				{
					errors.add(new JobQueueError(jex.getCode(), jex.getMessage(), jobClip.getClipID(), jobClip.getMetaclipID()));
				}
				catch (Throwable thr)
				{
					errors.add(new JobQueueError(JobQueueError.ERROR_UNKNOWN, "Unexpected error: " + thr.getMessage(), 
												 jobClip.getClipID(), jobClip.getMetaclipID()));
					debug("scheduleRestore", "Cannot add job for clip" + jobClip.getClipID() + " : " + jobClip.getClipName() + " - Unexpected error: " + thr.getMessage());	

					thr.printStackTrace();
				}
			}
		}

		for (BulkJobData bulkJobData : parentJobs.values())
		{
			BulkArchiveJob parentJob = bulkJobData.job;
			parentJob.updateDescription(bulkJobData.firstChild.getClip(), bulkJobData.numFiles);
			parentJob.getJobData().put("File size", Long.valueOf(bulkJobData.fileSize));
			this.updateBulkJobReadyToRun(parentJob);
			debug("scheduleRestore", "Parent job complete, status = " + parentJob.getStatusCode() + " : " + parentJob.getStatus());
			info("Queued bulk job [" + parentJob.getId() + "] " + parentJob.getDescription());
		}
		
		return new OperationResult((jobIDs.size() > 0), jobIDs, jobs, numFiles, errors);
	}
	
	/**
	 * A location that is not writable is mapped onto a writable root of the same media store. If
	 * no mapping exists the method throws; otherwise the new location is stored in the parameters
	 * and written to the clip's metadata.
	 */
	void updateRestoreLocationToWritablePath(ServiceClip clip) throws Exception
	{	
		ArchiveParameters archiveParams = (ArchiveParameters)clip.getParams();
		if (!Util.pathIsWritable(archiveParams.getRestoreLocation()))
		{
			debug("updateRestoreLocationToWritablePath", "Restore location is not writable: " + archiveParams.getRestoreLocation());
			String writableRestoreLocation = getWritablePath(archiveParams.getRestoreLocation());
			if (writableRestoreLocation.isEmpty())
				throw new IllegalArgumentException("Restore location is not (mappable to) a writable path: " + archiveParams.getRestoreLocation());
			else
			{
				debug("updateRestoreLocationToWritablePath", "Updating restore location for '" + clip.getClipName() + "' to writable path: " + writableRestoreLocation);
				archiveParams.setRestoreLocation(writableRestoreLocation);
				updateMediaMetadata(clip, archiveParams.getRestoreLocationAsMap());
			}
		}
		else
			debug("updateRestoreLocationToWritablePath", "Restore location IS writable: " + archiveParams.getRestoreLocation());
	}
	
	/**
	 * restoreLastArchived changes the clip's existing parameters, using the first account
	 * identifier or "" when there is none, before either check below can throw.
	 */
	private ClipRestoreJob createRestoreJob(ServiceClip jobClip, int userId, JSONObject overrides) throws Exception
	{
		// Reset last archived params for restore
		ArchiveParameters existingParams = (ArchiveParameters)jobClip.getParams();	
		Optional<String> migrationAccountIdentifier = getArchiveServiceConfig().getFirstAccountIdentifier();
		existingParams.restoreLastArchived(migrationAccountIdentifier.orElse(""));
		
		ArchiveParameters newParams = (ArchiveParameters)serviceConfig.createServiceMediaParameters();
		newParams.setParamsForRestore(existingParams);
		
		getArchiveServiceConfig().applyOverrides(newParams, overrides);

		ClipRestoreJob restoreJob = new ClipRestoreJob(getArchiveServiceConfig(), newParams, jobClip, userId);
		// The location comes from the "restoreLocation" override or, without one, from the
		// archived media path.
		String restoreLocation = getRestoreLocation(jobClip, overrides);
		((ArchiveParameters)restoreJob.getClip().getParams()).setRestoreLocation(restoreLocation);
		
		// Throw error if excluding existing files from restore and file exists
		if (((ArchiveServiceConfig)serviceConfig).getExcludeExistingFromRestore().equals("yes") && Files.exists(Paths.get(restoreLocation)))
 		   	throw new JobException("Warning: skipping '" + restoreJob.getClip().getClipName() + "', file exists.", JobQueueError.ERROR_SKIPPED_AS_FILE_EXISTS);
		
		// Throw error if file at restore location modified since last archived
		if (isRestoreLocationUpdatedSinceArchive(restoreJob.getClip()))
 		   	throw new JobException(restoreJob.getClip().getClipName() + " file at restore location has been updated since last archive. Move or delete to force restore.", 
 		   	                       JobQueueError.ERROR_MEDIA_FILE_UPDATED_SINCE_ARCHIVE);
		
		// Job data is always looked up as "Restore", whatever jobType the caller asked for.
		restoreJob.getJobData().putAll(getArchiveServiceConfig().getJobData("Restore", newParams.getAccountIdentifier(), overrides));

		return restoreJob;
	}
	
	/**
	 * The media file path recorded in the archive parameters is preferred, and the clip's media
	 * path is used when it is null or empty.
	 */
	private String getRestoreLocation(ServiceClip jobClip, JSONObject overrides) throws Exception
	{
		String locationOverride= overrides.containsKey("restoreLocation") ? overrides.getString("restoreLocation") : "";

		String mediaFilePath = jobClip.getParams().getMediaFilePath();
		if ((mediaFilePath == null) || mediaFilePath.isEmpty())
			mediaFilePath = jobClip.getMediaPath();
		
		debug("getRestoreLocation", "archive media file path = '" + mediaFilePath + "', restore location override = '" + locationOverride + "'");
		
		return getOverriddenPath(mediaFilePath, locationOverride);
	}
	

	/**
	 * Same not-ready-then-add pattern as createBulkBackupJob, so the parent waits until
	 * scheduleRestore finishes it.
	 */
	private BulkRestoreJob createBulkRestoreJob(int userId) throws Exception
	{
		debug("scheduleRestore", "Adding parent job");
		BulkRestoreJob parentJob = new BulkRestoreJob(getArchiveServiceConfig(), userId);
		parentJob.isReadyToRun(false, "Bulk job incomplete, adding child jobs");
		addJob(parentJob);
		
		debug("scheduleRestore", "Added parent job ID = " + parentJob.getId());
		return parentJob;
	}

	
	/**
	 * The parameters' media file path must not be null. An empty or missing file gives
	 * ERROR_MEDIA_FILE_OFFLINE, and an existing job blocks archiving unless it is complete or failed.
	 */
	private JobError verifyMediaPathCanBeArchived(ServiceClip clip) throws Exception
	{
		String mediaFilePath = clip.getParams().getMediaFilePath();
		// Fetched before the branches, but used only when the local file exists.
		Job currentClipArchiveJob = findLatestJobForClip(clip);
		
		JobError error = null;
		if (clip.getMediaPath() == null)
			error = new JobQueueError(JobQueueError.ERROR_NO_MEDIA_PATH, 
									  "No file available for '" + clip.getClipName() + "'",
									  clip.getClipID(), clip.getMetaclipID());
		else if (!mediaFilePath.isEmpty() && Files.exists(Paths.get(mediaFilePath)))
		{
			// With no current job, an existing file is always eligible.
			boolean checkJobStatus = (currentClipArchiveJob != null);
			if (checkJobStatus && (currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED))
			{
				error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, 
										  clip.getClipName() + " is not ready for archive: " + clip.getParams().getStatus(),
										  clip.getClipID(), clip.getMetaclipID());
			}
		}
		else
		{
			info(clip.getClipName() + " is offline - mapped physical media not found: " + mediaFilePath);
			error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_OFFLINE, 
								 	  clip.getClipName() + " is offline - mapped physical media not found:" + "\n" + "     " + mediaFilePath,
								 	  clip.getClipID(), clip.getMetaclipID());
		}
		
		return error;
	}

	
	/**
	 * The checks run in order and the first match wins: no media path, deleted from the archive,
	 * never archived, then a job that is neither complete nor failed.
	 */
	private JobError verifyMediaPathCanBeRestored(ServiceClip clip) throws Exception
	{
		Job currentClipArchiveJob = findLatestJobForClip(clip);
		
		JobError error = null;
		if (clip.getMediaPath() == null)
			error = new JobQueueError(JobQueueError.ERROR_NO_MEDIA_PATH, 
									  "No file available for '" + clip.getClipName() + "'",
									  clip.getClipID(), clip.getMetaclipID());
		else if (((ArchiveParameters)clip.getParams()).isDeleted())
			error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_DELETED_FROM_ARCHIVE, 
									  clip.getClipName() + " deleted from archive",
									  clip.getClipID(), clip.getMetaclipID());
		else if (((ArchiveParameters)clip.getParams()).getNumArchives() == 0)
			error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_NOT_ARCHIVED, 
									  clip.getClipName() + " has not been archived",
									  clip.getClipID(), clip.getMetaclipID());
		else if (currentClipArchiveJob != null && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_COMPLETE && currentClipArchiveJob.getStatusCode() != Job.STATUS_CODE_FAILED)
				error = new JobQueueError(JobQueueError.ERROR_MEDIA_FILE_HAS_OUTSTANDING_JOB, 
										  clip.getClipName() + " is not ready for restore: " + clip.getParams().getStatus(),
										  clip.getClipID(), clip.getMetaclipID());
		return error;
	}

	/**
	 * True only when a last-archived time is known, the file at the restore location exists, and
	 * its modification time is later. For example, archived at 1000 ms and modified at 2000 ms
	 * gives true.
	 */
	private boolean isRestoreLocationUpdatedSinceArchive(ServiceClip clip)
	{
		ArchiveParameters archiveParameters = (ArchiveParameters)clip.getParams();
		long dateLastArchived = archiveParameters.getDateLastArchivedInMillis();
		String restoreLocation = archiveParameters.getRestoreLocation();
		return (dateLastArchived > 0) &&
				Files.exists(Paths.get(restoreLocation)) &&
				(new File(restoreLocation).lastModified() > dateLastArchived);
	}

	
	/**
	 * Cached media stores from the REST API; null means not fetched yet. If the API returns null,
	 * lookups return null and the fetch is tried again on the next call.
	 */
	private JSONArray jsonMediaStores = null;
	
	/**
	 * Forces the next lookup to fetch the media stores again.
	 */
	public void resetMediaStores()
	{
		jsonMediaStores = null;
	}
	
	/**
	 * An empty override returns mediaPath unchanged. With a matching store, the store root is
	 * replaced by the override. Otherwise the override is treated as a directory: "/restore" with
	 * "/vol/a/b.mov" gives "/restore/b.mov", and an override not starting with "/" is joined with
	 * a backslash.
	 */
	String getOverriddenPath(String mediaPath, String pathOverride) throws Exception
	{
		String overriddenPath;
		
		if (!pathOverride.isEmpty()) 
		{
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			String pathMatchingMediaPath = (mediaStore != null) ? mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
			if (!pathMatchingMediaPath.isEmpty())
			{
				debug("getOverriddenPath", "Replacing path root (" + mediaPath + ", " + pathMatchingMediaPath + ", " + pathOverride + ")");
				overriddenPath = Util.replacePathRoot(mediaPath, pathMatchingMediaPath, pathOverride);
			}
			else
			{
				debug("getOverriddenPath", "Using path override as target directory");
				String separator = pathOverride.startsWith("/") ? "/" : "\\"; 
				overriddenPath = pathOverride + separator + new File(mediaPath).getName();
			}
		}
		else
		{
			debug("getOverriddenPath", "No override, defaulting to initial file path");
			overriddenPath = mediaPath;
		}
		
		debug("getOverriddenPath", "overriddenPath = " + overriddenPath);
		return overriddenPath; 
	}
	
	/**
	 * Returns mediaPath itself if writable. Otherwise it swaps the matching store root for another
	 * writable hires root of that store, leaving out the current one, and returns "" when no such
	 * root exists.
	 */
	public String getWritablePath(String mediaPath) throws Exception
	{
		String writablePath = "";
		if (Util.pathIsWritable(mediaPath))
			writablePath = mediaPath;
		else
		{	
			MediaStore mediaStore = findMediaStoreMatchingMediaPath(mediaPath);
			String pathRootMatchingMediaPath = (mediaStore != null) ? mediaStore.getHiresPathMatchingMediaPath(mediaPath) : "";
			if (mediaStore != null && !pathRootMatchingMediaPath.isEmpty())
			{
				String[] excludedPaths = { pathRootMatchingMediaPath };
				String writablePathRoot = mediaStore.getWritableHiresPathExcluding(excludedPaths);
				if (!writablePathRoot.isEmpty())
					writablePath = Util.replacePathRoot(mediaPath, pathRootMatchingMediaPath, writablePathRoot);
			}
		}
		return writablePath;
	}
	
	/**
	 * Returns the first store in API order whose hires path matches, so the order of the stores
	 * decides which one wins when several overlap.
	 */
	public MediaStore findMediaStoreMatchingMediaPath(String mediaPath) throws Exception
	{
		if (jsonMediaStores == null)
			jsonMediaStores = catDVapi.getMediaStores();

		if (jsonMediaStores != null)
		{
			for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++)
			{
				MediaStore mediaStore = new MediaStore(jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
				if (mediaStore.hasHiresPathMatchingMediaPath(mediaPath))
					return mediaStore;
			}
		}
		return null;
	}
	
	/**
	 * Also needs a service path under serviceName; scheduleBackup passes the media store mapping
	 * name.
	 */
	public MediaStore findMediaStoreWithServicePathMatchingMediaPath(String serviceName, String mediaPath) throws Exception
	{
		if (jsonMediaStores == null)
			jsonMediaStores = catDVapi.getMediaStores();

		if (jsonMediaStores != null)
		{
			for (int storeIndex = 0; storeIndex < jsonMediaStores.size(); storeIndex++)
			{
				MediaStore mediaStore = new MediaStore(jsonMediaStores.getJsonObject(storeIndex), serviceConfig.getServiceLog());
				if (mediaStore.hasHiresPathMatchingMediaPath(mediaPath) && mediaStore.hasServicePath(serviceName))
					return mediaStore;
			}
		}
		return null;
	}
	
	
	/**
	 * Takes the first result of a one-item lookup. It is dropped when its ID differs from the job
	 * ID in the clip's parameters, so callers get null and treat the clip as having no current
	 * job.
	 */
	private Job findLatestJobForClip(ServiceClip clip) throws Exception
	{
		List<Job> clipJobs = findJobsForClip(serviceConfig.getType(), clip.getClipID(), 0, 1);
		Job job = (clipJobs.size() > 0) ? clipJobs.get(0) : null;
		
		// Ignore the job if it isn't the one recorded in the clip's parameters
		if (job != null && (job.getId() != clip.getParams().getJobId()))
			job = null;
		
		return job;
	}
	
	private void debug(String methodName, String message)
	{
		// Tags every debug line with this class name and the calling method's name.
		debug("ArchiveJobContext", methodName, message);
	}

	private void info(String message)
	{
		// Info messages go to the service config's log.
		serviceConfig.info(message);
	}
	
}
