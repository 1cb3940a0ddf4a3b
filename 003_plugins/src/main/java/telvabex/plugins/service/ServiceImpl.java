package telvabex.plugins.service;

import java.util.List;

import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobContext;
import telvabex.plugins.job.JobContextFactoryRegistry;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Base of a service: keeps its config on the host and runs its jobs. The job runner thread takes
 * this service's queued jobs, and its waiting jobs once the retry interval has passed, marks each
 * running and runs it; the jobs report back through jobProgressChanged.
 */
public abstract class ServiceImpl implements Service, ServiceState {
    private static final int JOBS_PER_POLL = 50;

    private ServiceConfig serviceConfig;
    private ServiceManager serviceManager;
    private Thread jobRunner = null;
    private volatile boolean running = false;
    private static final long JOB_POLL_INTERVAL = 1000L;

    public ServiceImpl(ServiceConfig serviceConfig, ServiceManager serviceManager) {
        this.serviceConfig = serviceConfig;
        this.serviceManager = serviceManager;
    }

    @Override
    public ServiceConfig getConfig() {
        return serviceConfig;
    }

    public RestAPI getCatDVapi() {
        return serviceManager.getCatDVapi();
    }

    @Override
    public JobContext createJobContext() throws Exception {
        return JobContextFactoryRegistry.createJobContext(getCatDVapi(), getConfig());
    }

    /**
     * Loads this service's config from the host by its UID. A config the host does not have yet
     * is the one this service was built with, given its default data and stored.
     */
    @Override
    public void load() throws ServiceException {
        String serviceMode = serviceConfig.getServiceMode();
        try {
            JSONObject jsonService = getCatDVapi().getServiceConfig(serviceConfig.getUID());
            if (jsonService != null) {
                ServiceConfig loadedConfig = ServiceConfigFactoryRegistry.createServiceConfig(jsonService);
                loadedConfig.migrateToMultipleAccounts();
                loadedConfig.initialiseDefaultData();
                loadedConfig.setServiceMode(serviceMode);
                serviceConfig = loadedConfig;
            } else {
                serviceConfig.initialiseDefaultData();
                save();
            }
        } catch (ServiceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceException("Failed to load service config '" + serviceConfig.getUID() + "': " + ex.getMessage(), ex);
        }
    }

    @Override
    public void save() throws ServiceException {
        try {
            JSONObject jsonService = getCatDVapi().saveServiceConfig(serviceConfig.getUID(), serviceConfig.getAsJSONObject());
            if (jsonService != null && jsonService.containsKey(ServiceConfig.FIELD_ID)) {
                serviceConfig.setID(jsonService.getInteger(ServiceConfig.FIELD_ID));
            }
        } catch (Exception ex) {
            throw new ServiceException("Failed to save service config '" + serviceConfig.getUID() + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Progress is saved with the job. Completion completes it. A fatal error (the jobs make "Clip
     * not found" one) fails the job at once; any other error counts one more retry and leaves the
     * job waiting, and the job context fails it once the retries reach the cap.
     */
    @Override
    public void jobProgressChanged(JobContext jobContext, Job job, JobEvent jobEvent) throws Exception {
        switch (jobEvent.getEventType()) {
            case JobEvent.TYPE_PROGRESS:
                jobContext.updateJobProgress(job, jobEvent.getPercentComplete());
                break;
            case JobEvent.TYPE_COMPLETE:
                JobError completionError = jobEvent.getError();
                jobContext.updateJobStatus(job, Job.STATUS_CODE_COMPLETE, "", (completionError != null) ? completionError : "");
                break;
            case JobEvent.TYPE_ERROR:
                JobError jobError = jobEvent.getError();
                if (jobError.isFatal()) {
                    jobContext.updateJobStatus(job, Job.STATUS_CODE_FAILED, "", jobError);
                } else {
                    job.getJobData().put(Job.DATA_NUM_RETRIES, job.getJobData().getInteger(Job.DATA_NUM_RETRIES) + 1);
                    jobContext.updateJobStatus(job, Job.STATUS_CODE_WAITING, "", jobError);
                }
                serviceConfig.info("Job [" + job.getId() + "] " + job.getDescription() + ": " + jobError.getMessage());
                break;
            default:
                break;
        }
    }

    public synchronized void startJobRunner() {
        if (jobRunner != null) {
            return;
        }
        running = true;
        jobRunner = new Thread(this::runJobs, serviceConfig.getType() + " job runner");
        jobRunner.setDaemon(true);
        jobRunner.start();
    }

    public synchronized void stopJobRunner() {
        running = false;
        if (jobRunner != null) {
            jobRunner.interrupt();
            try {
                jobRunner.join(10000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            jobRunner = null;
        }
    }

    private void runJobs() {
        while (running) {
            try {
                runReadyJobs();
            } catch (Exception ex) {
                serviceConfig.info("Job runner: " + ex.getMessage());
            }
            try {
                Thread.sleep(JOB_POLL_INTERVAL);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Runs, one after another, the jobs ready to run now. Child jobs are run by their parent, and
     * a job marked not ready is left until it is.
     */
    public void runReadyJobs() throws Exception {
        JobContext jobContext = createJobContext();
        long retryBefore = System.currentTimeMillis() - serviceConfig.getDelayedRetryInterval() * 1000L;
        int[] statusCodes = { Job.STATUS_CODE_QUEUED, Job.STATUS_CODE_WAITING };
        for (int statusCode : statusCodes) {
            List<Job> jobs;
            // Commands queue jobs under this lock, so a job is seen only once its clip is updated.
            synchronized (serviceConfig.getServiceLockObject()) {
                jobs = jobContext.findJobsWithStatus(statusCode, 0, JOBS_PER_POLL);
            }
            for (Job job : jobs) {
                if (!running) {
                    return;
                }
                if (job.getParentJobId() != null || !job.isReadyToRun()) {
                    continue;
                }
                if (statusCode == Job.STATUS_CODE_WAITING && job.getDateLastUpdated() > retryBefore) {
                    continue;
                }
                runJob(jobContext, job);
            }
        }
    }

    private void runJob(JobContext jobContext, Job job) throws Exception {
        job.setAllocatedToService(serviceConfig.getUID());
        job.setDateAllocated(System.currentTimeMillis());
        job.setPercentComplete(0);
        if (jobContext.checkAndUpdateJobStatus(job, job.getStatusCode(), Job.STATUS_CODE_RUNNING, "", "")) {
            serviceConfig.debug("ServiceImpl", "runJob", "Running job [" + job.getId() + "] " + job.getDescription());
            job.run(jobContext, this, this);
        }
    }

    @Override
    public void close() throws Exception {
        stopJobRunner();
    }

    protected void debug(String methodName, String message) {
        serviceConfig.debug(getClass().getSimpleName(), methodName, message);
    }
}
