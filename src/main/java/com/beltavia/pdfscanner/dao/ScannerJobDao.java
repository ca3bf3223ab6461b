package com.beltavia.pdfscanner.dao;

/** Interface for managing the queue of scanner jobs. */
public interface ScannerJobDao {

  /** Submit an input to process as a new job.
   *
   * @param job DTO with the initial data
   * @return Id of the created job
   */
  String submit(ScannerJobDto job);

  /** Find given job.
   *
   * @param id The job Id.
   * @return The job or null if none with the given id
   */
  ScannerJobDto find(String id);

  /** Acquire next job from queue or return null if none.
   *
   * @return Job acquired or null if none.
   */
  ScannerJobDto poll();

  /** Write the results after processing. This removes the job from the queue.
   *
   * @param job The finished job.
   */
  void complete(ScannerJobDto job);

  /** Delete the given job without writing any results.
   *
   * @param id The job Id.
   * @return Whether any job with the given Id existed.
   */
  boolean delete(String id);

  /** Return the length of the queue table.
   *
   * @return The number of jobs in the table.
   */
  int count2();
}
