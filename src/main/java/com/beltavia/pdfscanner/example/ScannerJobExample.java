/*
 * Runs the job DAO end to end: it submits one PDF job per argument, takes queued jobs one at a
 * time until none is left, completes each with one generated output XML and reads it back, then
 * deletes the jobs it submitted. Only ids of accepted submissions are kept, so refused blobs are
 * never deleted. count2 is printed before and after draining the queue.
 */
package com.beltavia.pdfscanner.example;

import com.beltavia.pdfscanner.dao.JobStatus;
import com.beltavia.pdfscanner.dao.ScannerJobDto;
import com.beltavia.pdfscanner.dao.impl.TransactionalScannerJobDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Example of the library in use: submits one job per argument, processes the queue, then deletes
 * the jobs. Connects to the database named by SCANNER_DB_URL.
 */
public class ScannerJobExample {

  /**
   * Runs the example.
   *
   * @param args Input blob ids, one job each.
   */
  public static void main(String[] args) {
    TransactionalScannerJobDao dao = new TransactionalScannerJobDao();
    dao.initialize(new DriverManagerDataSource(System.getenv("SCANNER_DB_URL")));

    List<String> ids = new ArrayList<String>();
    for (String blobId : args) {
      ScannerJobDto job = new ScannerJobDto();
      job.setInputBlobId(blobId);
      job.setInputMimeType("application/pdf");
      // A refused blob is reported and skipped, so one bad argument does not stop the rest.
      try {
        String id = dao.submit(job);
        ids.add(id);
        System.out.println("submitted " + id);
      } catch (IllegalArgumentException e) {
        System.out.println("refused: " + e.getMessage());
      }
    }
    System.out.println("count2: " + dao.count2());

    ScannerJobDto job;
    // poll returns null once no untaken queue row remains; this loop also takes jobs that other
    // processes queued.
    while ((job = dao.poll()) != null) {
      // READY is a final status; complete refuses a status that is not final, such as RUNNING.
      job.setStatus(JobStatus.READY);
      job.setOutputXmls(Collections.singletonList(
          "<scan blob=\"" + job.getInputBlobId() + "\"/>"));
      dao.complete(job);
      ScannerJobDto done = dao.find(job.getJobId());
      System.out.println(done + " outputs=" + done.getOutputXmls());
    }
    // Every polled job has been completed here, so their queue rows are gone from this count.
    System.out.println("count2: " + dao.count2());

    for (String id : ids) {
      // delete gives false for an id that no longer exists.
      System.out.println("deleted " + id + ": " + dao.delete(id));
    }
  }
}
