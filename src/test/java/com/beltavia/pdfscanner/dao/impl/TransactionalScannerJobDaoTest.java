/*
 * Integration tests of the transactional job DAO against a live PostgreSQL database, each starting
 * from emptied job, queue and output tables. They check what submit, find, poll, complete, delete
 * and count2 store and return. They also check the Prometheus call counters. One test holds a
 * queue row lock from a second raw JDBC connection to show that polling skips locked rows.
 */
package com.beltavia.pdfscanner.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltavia.pdfscanner.dao.JobStatus;
import com.beltavia.pdfscanner.dao.ScannerJobDto;

import io.prometheus.client.CollectorRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Tests of each job against the database named by SCANNER_DB_URL, with schema.sql loaded. */
public class TransactionalScannerJobDaoTest {

  /**
   * Null when the variable is unset; setUp then fails every test with its message instead of
   * trying to connect.
   */
  private static final String URL = System.getenv("SCANNER_DB_URL");

  private TransactionalScannerJobDao dao;

  private JdbcTemplate jdbc;

  @Before
  public void setUp() {
    assertNotNull("run the tests through db/with-postgres.sh", URL);
    DriverManagerDataSource dataSource = new DriverManagerDataSource(URL);
    // A poll that waits for another poller's row lock fails instead of hanging.
    Properties properties = new Properties();
    properties.setProperty("options", "-c lock_timeout=5s");
    dataSource.setConnectionProperties(properties);
    jdbc = new JdbcTemplate(dataSource);
    // All three tables are truncated in one statement, so they are emptied together whatever
    // references exist between them. The metrics registry is not reset, which is why the counter
    // test compares differences.
    jdbc.execute("truncate scanner_job_output, job_queue, scanner_job");
    dao = new TransactionalScannerJobDao();
    dao.initialize(dataSource);
  }

  private static ScannerJobDto newJob(String blobId) {
    ScannerJobDto job = new ScannerJobDto();
    job.setInputBlobId(blobId);
    job.setInputBlobDomain("domain");
    job.setInputMimeType("application/pdf");
    job.setInputCategory("category");
    return job;
  }

  /**
   * Reloads the stored job and sets its status, an error status equal to the lower-cased status
   * name (READY gives "ready") and its outputs. It does not call complete.
   */
  private ScannerJobDto completed(String id, JobStatus status, String... outputs) {
    ScannerJobDto job = dao.find(id);
    job.setStatus(status);
    job.setErrorStatus(status.toString().toLowerCase());
    job.setOutputXmls(Arrays.asList(outputs));
    return job;
  }

  @Test
  public void submitThenFindGivesPendingJobWithItsInputs() {
    ScannerJobDto job = newJob("blob-1");
    // The caller's status is ignored: find below shows the stored job as PENDING.
    job.setStatus(JobStatus.READY);
    String id = dao.submit(job);
    ScannerJobDto found = dao.find(id);
    assertEquals(id, found.getJobId());
    assertEquals(JobStatus.PENDING, found.getStatus());
    assertNotNull(found.getCreatedAt());
    assertEquals("blob-1", found.getInputBlobId());
    assertEquals("domain", found.getInputBlobDomain());
    assertEquals("application/pdf", found.getInputMimeType());
    assertEquals("category", found.getInputCategory());
    assertNull(found.getFinishedAt());
    assertTrue(found.getOutputXmls().isEmpty());
  }

  @Test
  public void pollTakesOldestFirstOnceThenNull() {
    String first = dao.submit(newJob("a"));
    String second = dao.submit(newJob("b"));
    ScannerJobDto polled = dao.poll();
    assertEquals(first, polled.getJobId());
    assertEquals(JobStatus.RUNNING, polled.getStatus());
    assertEquals(second, dao.poll().getJobId());
    // Null even though neither job was completed, because both queue rows are already taken.
    assertNull(dao.poll());
  }

  @Test
  public void pollSkipsRowsLockedByAnotherPoller() throws Exception {
    String first = dao.submit(newJob("a"));
    String second = dao.submit(newJob("b"));
    Connection other = DriverManager.getConnection(URL);
    try {
      other.setAutoCommit(false);
      // The open transaction calls job_queue_poll, which takes the oldest row and keeps it locked
      // until rollback. dao.poll skips it and gets the second job, and after rollback the first
      // job can be polled again.
      other.createStatement().execute("select job_queue_poll()");
      assertEquals(second, dao.poll().getJobId());
      other.rollback();
    } finally {
      other.close();
    }
    assertEquals(first, dao.poll().getJobId());
  }

  @Test
  public void completeStoresResultAndLeavesQueueAndReplacesOutputs() {
    String id = dao.submit(newJob("a"));
    dao.complete(completed(dao.poll().getJobId(), JobStatus.READY, "<x/>", "<y/>"));
    ScannerJobDto found = dao.find(id);
    assertEquals(JobStatus.READY, found.getStatus());
    assertEquals("ready", found.getErrorStatus());
    assertNotNull(found.getFinishedAt());
    assertEquals(Arrays.asList("<x/>", "<y/>"), found.getOutputXmls());
    // Completing removes the queue row, so nothing is counted and nothing can be polled.
    assertEquals(0, dao.count2());
    assertNull(dao.poll());

    // A second complete on a finished job replaces its outputs: the stored outputs change from
    // <x/>, <y/> to just <z/>.
    dao.complete(completed(id, JobStatus.FAILED, "<z/>"));
    found = dao.find(id);
    assertEquals(JobStatus.FAILED, found.getStatus());
    assertEquals(Collections.singletonList("<z/>"), found.getOutputXmls());
  }

  @Test
  public void deleteRemovesJobOutputsAndQueueRow() {
    String queued = dao.submit(newJob("a"));
    String done = dao.submit(newJob("b"));
    // A job that was never polled can still be completed, so delete is tested on one queued job
    // and one finished job.
    dao.complete(completed(done, JobStatus.READY, "<x/>"));
    assertTrue(dao.delete(queued));
    assertTrue(dao.delete(done));
    assertNull(dao.find(queued));
    assertNull(dao.find(done));
    assertEquals(0, dao.count2());
    assertFalse(dao.delete(queued));
  }

  @Test
  public void count2CountsQueueRowsTakenOrNot() {
    dao.submit(newJob("a"));
    dao.submit(newJob("b"));
    assertEquals(2, dao.count2());
    ScannerJobDto polled = dao.poll();
    // A polled row still counts until its job is completed.
    assertEquals(2, dao.count2());
    dao.complete(completed(polled.getJobId(), JobStatus.READY));
    assertEquals(1, dao.count2());
  }

  @Test
  public void countersGoUpByOnePerCall() {
    // Counters live in the shared default registry and accumulate across tests, so each check
    // compares against the value read before the call.
    double submits = sample("scanner_job_queue_submit_total");
    double finds = sample("get_scanner_job_data_calls_total");
    double acquires = sample("acquire_scanner_job_calls_total");
    String id = dao.submit(newJob("a"));
    assertEquals(submits + 1, sample("scanner_job_queue_submit_total"), 0);
    dao.find(id);
    assertEquals(finds + 1, sample("get_scanner_job_data_calls_total"), 0);
    dao.poll();
    assertEquals(acquires + 1, sample("acquire_scanner_job_calls_total"), 0);
  }

  private static double sample(String name) {
    return CollectorRegistry.defaultRegistry.getSampleValue(name);
  }

  @Test
  public void refusedCallsChangeNothing() {
    // 51 characters is one over the limit that the failure message names.
    char[] longId = new char[51];
    Arrays.fill(longId, 'x');
    try {
      dao.submit(newJob(new String(longId)));
      fail("a blob id over 50 characters was accepted");
    } catch (IllegalArgumentException expected) {
      // The refused submit wrote no job row.
      assertEquals(0, (int) jdbc.queryForObject("select count(*) from scanner_job", Integer.class));
    }

    String id = dao.submit(newJob("a"));
    // RUNNING is not a final status, so complete must refuse it and leave the job PENDING, without
    // outputs and still queued.
    ScannerJobDto notFinal = completed(id, JobStatus.RUNNING, "<x/>");
    try {
      dao.complete(notFinal);
      fail("a status that is not final was accepted");
    } catch (IllegalArgumentException expected) {
      ScannerJobDto found = dao.find(id);
      assertEquals(JobStatus.PENDING, found.getStatus());
      assertTrue(found.getOutputXmls().isEmpty());
      assertEquals(1, dao.count2());
    }

    // find returns null for an unknown id rather than throwing.
    assertNull(dao.find("no-such-id"));
  }
}
