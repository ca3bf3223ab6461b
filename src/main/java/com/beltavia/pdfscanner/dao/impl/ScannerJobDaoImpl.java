/*
 * Keeps jobs in the scanner_job table and their outputs in scanner_job_output, while the queue
 * itself is driven through the database functions job_queue_submit, job_queue_poll and
 * job_queue_delete. submit inserts a PENDING row and then enqueues its id; poll asks the queue for
 * an id and loads that job through find; complete writes the final status and outputs, then
 * removes the id from the queue. delete removes the rows without calling any queue function.
 * Prometheus counters track submit, find and poll calls, and finds made by poll count too.
 */
package com.beltavia.pdfscanner.dao.impl;

import com.beltavia.pdfscanner.dao.JobStatus;
import com.beltavia.pdfscanner.dao.ScannerJobDao;
import com.beltavia.pdfscanner.dao.ScannerJobDto;

import io.prometheus.client.Counter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

/** Implementation of ScannerJobDao. */
@Transactional
public class ScannerJobDaoImpl implements ScannerJobDao {

  /**
   * Static and registered once in the default registry, so every instance increments the same
   * counters.
   */
  private static final Counter submitCounter = Counter.build()
    .name("scanner_job_queue_submit_total")
    .help("Total job queue submits.")
    .register();

  private static final Counter jobDataCallsCounter = Counter.build()
    .name("get_scanner_job_data_calls_total")
    .help("Total get job data calls.")
    .register();

  private static final Counter acquireJobCallsCounter = Counter.build()
    .name("acquire_scanner_job_calls_total")
    .help("Total acquire job calls.")
    .register();

  private JdbcTemplate jdbcTemplate;

  /**
   * Must be called before any other method, since jdbcTemplate is null until then.
   */
  public void setDataSource(DataSource dataSource) {
    this.jdbcTemplate = new JdbcTemplate(dataSource);
  }

  @Override
  public String submit(ScannerJobDto job) {
    // Checked before an id is made or any row written, so a rejected job leaves nothing behind.
    if (job.getInputBlobId() != null && job.getInputBlobId().length() > 50) {
      throw new IllegalArgumentException("inputBlobId too long (limit 50): " +
          job.getInputBlobId());
    }
    String id = UUID.randomUUID().toString();
    jdbcTemplate.update(
        "insert into scanner_job(id, created_at, status, "
        + "input_blob_id, input_blob_domain, input_mime_type, input_category)"
        + " values(?, current_timestamp, ?, ?, ?, ?, ?)",
        id, JobStatus.PENDING.toString(), job.getInputBlobId(),
        job.getInputBlobDomain(), job.getInputMimeType(),
        job.getInputCategory());

    // Enqueues only after the row exists; the function's result is discarded.
    jdbcTemplate.queryForObject("SELECT job_queue_submit(?)", new Object[]{id}, String.class);
    submitCounter.inc();
    return id;
  }

  @Override
  public ScannerJobDto find(final String id) {
    List<ScannerJobDto> jobs = jdbcTemplate.query(
        "select created_at, status, input_blob_id, input_blob_domain, "
        + "input_mime_type, input_category, finished_at, "
        + "error_status from scanner_job where id = ?",
        new Object[] {id},
        new RowMapper<ScannerJobDto>() {
          // Reads columns by position, so the order of the i++ reads must match the select list; a
          // status text that is not a JobStatus name makes valueOf throw IllegalArgumentException.
          public ScannerJobDto mapRow(ResultSet rs, int rowNum)
            throws SQLException {
            ScannerJobDto job = new ScannerJobDto();
            job.setJobId(id);
            int i = 1;
            job.setCreatedAt(rs.getTimestamp(i++));
            job.setStatus(JobStatus.valueOf(rs.getString(i++)));
            job.setInputBlobId(rs.getString(i++));
            job.setInputBlobDomain(rs.getString(i++));
            job.setInputMimeType(rs.getString(i++));
            job.setInputCategory(rs.getString(i++));
            job.setFinishedAt(rs.getTimestamp(i++));
            job.setErrorStatus(rs.getString(i++));
            return job;
          }
        });
    ScannerJobDto ret = null;
    // Only the first row is used; with no match the result is null, no outputs are loaded, and the
    // counter still increments.
    if (jobs.size() > 0) {
      ret = jobs.get(0);
      // A second query loads outputs; with no order by clause, their order is whatever the
      // database returns.
      ret.setOutputXmls(jdbcTemplate.queryForList(
          "select output_xml from scanner_job_output where job_id = ?",
          String.class, ret.getJobId()));
    }
    jobDataCallsCounter.inc();
    return ret;
  }

  @Override
  public ScannerJobDto poll() {
    final String id = jdbcTemplate.queryForObject(
        "select job_queue_poll()", String.class);
    acquireJobCallsCounter.inc();
    // A null or empty id from the queue function means nothing was acquired; find can still return
    // null if the row is gone.
    if (id == null || id.length() == 0) {
      return null;
    }
    return find(id);
  }

  @Override
  public void complete(ScannerJobDto job) {
    // Rejects PENDING, RUNNING, CANCELLED and null before any write.
    if (!isFinalStatus(job.getStatus())) {
      throw new IllegalArgumentException("Final status expected, got " +
          job.getStatus());
    }
    jdbcTemplate.update(
        "update scanner_job set status=?, error_status=?, finished_at=current_timestamp where id=?",
        job.getStatus().toString(), job.getErrorStatus(), job.getJobId());
    // Old outputs are cleared first, so calling complete again replaces them instead of adding
    // duplicates.
    jdbcTemplate.update(
        "delete from scanner_job_output where job_id=?", job.getJobId());
    if (job.getOutputXmls() != null && !job.getOutputXmls().isEmpty()) {
      List<Object[]> args = new ArrayList<Object[]>();
      for (String xml : job.getOutputXmls()) {
        args.add(new Object[]{UUID.randomUUID().toString(), job.getJobId(), xml});
      }
      // One batch insert, with a fresh UUID for each output row.
      jdbcTemplate.batchUpdate(
          "insert into scanner_job_output(id, job_id, output_xml) values(?,?,?)", args);
    }

    // The id leaves the queue only after the status and outputs are stored.
    jdbcTemplate.queryForObject("select job_queue_delete(?)", new Object[]{job.getJobId()}, String.class);
  }

  @Override
  public boolean delete(String id) {
    // Outputs go before the job row; the result is true only if a scanner_job row matched, and the
    // queue is not touched.
    jdbcTemplate.update("delete from scanner_job_output where job_id = ?", id);
    return jdbcTemplate.update("delete from scanner_job where id = ?", id) > 0;
  }

  @Override
  public int count2() {
    // Counts rows of job_queue, not of scanner_job.
    return jdbcTemplate.queryForObject(
        "select count(*) from job_queue", Integer.class);
  }

  /**
   * A null status is not final.
   */
  private boolean isFinalStatus(JobStatus status) {
    return JobStatus.READY.equals(status) || JobStatus.FAILED.equals(status);
  }

}
