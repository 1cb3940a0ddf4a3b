package telvabex.plugins.archive.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.host.HostServer;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiveService;
import telvabex.plugins.archive.matrixstore.MatrixStoreParameters;
import telvabex.plugins.archive.plugin.matrixstore.MatrixStoreArchiveServiceManager;
import telvabex.plugins.job.Job;
import telvabex.plugins.job.JobError;
import telvabex.plugins.job.JobEvent;
import telvabex.plugins.job.OperationResult;
import telvabex.plugins.service.ServiceClip;
import telvabex.plugins.service.ServiceCommandHelper;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * Job status rules on the host stand-in: jobs are queued by ArchiveJobContext and their events
 * go through the archive service, as the job runner would deliver them.
 */
class JobRulesTest {

    /**
     * Metadata key that holds a clip's archive status, used by both the clip checks and the
     * metaclip check.
     */
    private static final String STATUS = new MatrixStoreParameters("MatrixStore").getParamName("status");

    @TempDir
    Path dir;

    private HostServer host;
    private MatrixStoreArchiveService service;
    private ArchiveJobContext jobContext;

    @BeforeEach
    void setUp() throws Exception {
        // PluginStandIns passes HostServer.DEFAULT_PLUGIN here, but this test passes null and
        // builds the service and job context itself below.
        host = HostServer.start(null, false);
        service = (MatrixStoreArchiveService)new MatrixStoreArchiveServiceManager().getServiceState();
        jobContext = new ArchiveJobContext(new RestAPI(host.getServerURL()), service.getConfig());
    }

    @AfterEach
    void tearDown() {
        host.stop();
    }

    private Clip clip(String name) throws Exception {
        // The file must exist with content so that the clip registered on the host points at real
        // media. The Clip gets the host-assigned ID and null children, which makes it a plain
        // clip.
        Path file = Files.writeString(dir.resolve(name + ".mov"), "media of " + name);
        return new Clip(host.addClip(name, file.toString()), name, file.toString(), null);
    }

    // Queues a copy of the clips through ArchiveJobContext.scheduleBackup on the clips of
    // ServiceCommandHelper.getJobClips, returning the jobs as rebuilt from the host.
    private Job[] queueCopy(Clip... clips) throws Exception {
        CommandParameters params = new CommandParameters();
        params.clips = clips;
        Map<Integer, ServiceClip> jobClips = ServiceCommandHelper.getJobClips(params, jobContext, true);
        OperationResult result = jobContext.scheduleBackup("Copy", 1, jobClips, new JSONObject());
        // Any scheduling error fails the test with the first error's message, and the supplier
        // builds that message only when the assertion fails.
        assertTrue(result.getErrors().isEmpty(), () -> result.getErrors().get(0).getMessage());
        Job[] jobs = new Job[result.getJobIDs().size()];
        for (int i = 0; i < jobs.length; i++)
            jobs[i] = jobContext.getJob(result.getJobIDs().get(i));
        return jobs;
    }

    private Map<String, Object> storedJob(Job job) {
        // Stored IDs are Numbers, so they are compared through intValue; get() throws
        // NoSuchElementException when no stored job has this ID.
        return host.getJobs().stream().filter(j -> ((Number)j.get("ID")).intValue() == job.getId()).findFirst().get();
    }

    private int storedStatusCode(Job job) {
        return ((Number)storedJob(job).get("statusCode")).intValue();
    }

    @Test
    void errorsWaitForRetryUntilTheRetryCapFailsTheJob() throws Exception {
        Clip clip = clip("a");
        Job job = queueCopy(clip)[0];
        assertEquals("Copy queued", host.getClipMetadata(clip.getClipID()).get(STATUS));

        // With N delayed retries, errors 1 to N-1 leave the job waiting and error N fails it. For
        // example, N = 3 gives WAITING after errors 1 and 2 and FAILED after error 3.
        int maxRetries = service.getConfig().getNumDelayedRetries();
        for (int retry = 1; retry < maxRetries; retry++) {
            service.jobProgressChanged(jobContext, job, new JobEvent(new JobError("vault offline")));
            assertEquals(Job.STATUS_CODE_WAITING, storedStatusCode(job));
        }
        service.jobProgressChanged(jobContext, job, new JobEvent(new JobError("vault offline")));

        assertEquals(Job.STATUS_CODE_FAILED, storedStatusCode(job));
        // The same failure text lands on the stored job and on the clip's status field.
        assertEquals("Copy failed (Maximum retries attempted, job is not recoverable.)", storedJob(job).get("status"));
        assertEquals("Copy failed (Maximum retries attempted, job is not recoverable.)", host.getClipMetadata(clip.getClipID()).get(STATUS));
    }

    @Test
    void jobForAMissingClipFailsAtOnce() throws Exception {
        // No clip was added to the host in this test, so the job cannot find its clip and fails on
        // its first run with "Clip not found".
        Job job = new ClipBackupJob.BackupJobFactory().createJob(jobContext, "Copy", Job.STATUS_CODE_QUEUED, "", 1, 999);
        // Adds the job through the context before running it, so the status checks below have a
        // stored job to read.
        jobContext.addJob(job);
        job.run(jobContext, service, service);
        assertEquals(Job.STATUS_CODE_FAILED, storedStatusCode(job));
        assertEquals("Copy failed (Clip not found)", storedJob(job).get("status"));
    }

    @Test
    void completionRecordsTheArchiveAndRollsUpToTheMetaclip() throws Exception {
        Clip a = clip("a");
        Clip b = clip("b");
        int metaclipID = host.addMetaclip("m", a.getClipID(), b.getClipID());
        Job[] jobs = queueCopy(new Clip(metaclipID, "m", null, new Clip[] { a, b }));
        // Two jobs come back for the two members. Their order is not relied on, so jobA is picked
        // by clip ID.
        assertEquals(2, jobs.length);
        Job jobA = (jobs[0].getClipId() == a.getClipID()) ? jobs[0] : jobs[1];

        // An integer event is a progress update and is stored as percentComplete.
        service.jobProgressChanged(jobContext, jobA, new JobEvent(50));
        assertEquals(50, ((Number)storedJob(jobA).get("percentComplete")).intValue());
        service.jobProgressChanged(jobContext, jobA, new JobEvent("Job complete"));

        assertEquals(Job.STATUS_CODE_COMPLETE, storedStatusCode(jobA));
        Map<String, Object> metadata = host.getClipMetadata(a.getClipID());
        MatrixStoreParameters params = new MatrixStoreParameters("MatrixStore");
        assertEquals("Copy complete", metadata.get(STATUS));
        // Metadata values are stored as text, so the first archive gives numArchives "1".
        assertEquals("1", metadata.get(params.getParamName("numArchives")));
        assertTrue(metadata.containsKey(params.getParamName("lastArchivedParams")));
        // The metaclip's status sums its members: a is complete and b, still queued, counts as
        // Other, which gives "Copy Complete:1, Other:1 of 2".
        assertEquals("Copy Complete:1, Other:1 of 2", host.getClipMetadata(metaclipID).get(STATUS));
    }
}
