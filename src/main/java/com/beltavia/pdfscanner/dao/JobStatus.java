/*
 * Lifecycle states of a job row; only READY and FAILED count as final.
 */
package com.beltavia.pdfscanner.dao;

public enum JobStatus {
  PENDING, RUNNING, CANCELLED, READY, FAILED;
}
