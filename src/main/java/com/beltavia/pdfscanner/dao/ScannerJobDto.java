/*
 * Mutable carrier for one job: the input reference fields a caller fills before submit, the
 * status, timestamps and error text read back from the scanner_job table, and the output XML
 * strings kept in a separate table. ScannerJobDaoImpl builds a fresh instance for each lookup in
 * find and reads callers' instances in submit and complete. No checks happen here; the DAO does
 * all validation.
 */
package com.beltavia.pdfscanner.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScannerJobDto {

  /**
   * submit ignores this and returns a new random UUID instead; find copies the looked-up id back
   * in, since that column is not selected.
   */
  private String jobId;

  /**
   * Filled by the database's current_timestamp on insert; any value set here is not written.
   */
  private Date createdAt;

  /**
   * submit always inserts PENDING whatever this holds, while complete rejects anything but READY
   * or FAILED, including null.
   */
  private JobStatus status;

  /**
   * submit rejects values longer than 50 characters; null is accepted.
   */
  private String inputBlobId;

  private String inputBlobDomain;

  private String inputMimeType;

  private String inputCategory;

  /**
   * complete stamps this column with the database time, so a value set here is ignored.
   */
  private Date finishedAt;

  /**
   * Written by complete together with the final status; may stay null.
   */
  private String errorStatus;

  /**
   * Starts empty so callers can add to it without a null check; find replaces it with the rows
   * loaded from scanner_job_output, and complete rewrites those rows from it.
   */
  private List<String> outputXmls = new ArrayList<String>();

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String id) {
    this.jobId = id;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public JobStatus getStatus() {
    return status;
  }

  public void setStatus(JobStatus status) {
    this.status = status;
  }

  public String getInputBlobId() {
    return inputBlobId;
  }

  public void setInputBlobId(String inputBlobId) {
    this.inputBlobId = inputBlobId;
  }

  public String getInputBlobDomain() {
    return inputBlobDomain;
  }

  public void setInputBlobDomain(String inputBlobDomain) {
    this.inputBlobDomain = inputBlobDomain;
  }

  public String getInputMimeType() {
    return inputMimeType;
  }

  public void setInputMimeType(String inputMimeType) {
    this.inputMimeType = inputMimeType;
  }

  public String getInputCategory() {
    return inputCategory;
  }

  public void setInputCategory(String inputCategory) {
    this.inputCategory = inputCategory;
  }

  public Date getFinishedAt() {
    return finishedAt;
  }

  public void setFinishedAt(Date finishedAt) {
    this.finishedAt = finishedAt;
  }

  public String getErrorStatus() {
    return errorStatus;
  }

  public void setErrorStatus(String errorStatus) {
    this.errorStatus = errorStatus;
  }

  public List<String> getOutputXmls() {
    return outputXmls;
  }

  /**
   * Keeps the given reference, null included; complete treats null the same as an empty list.
   */
  public void setOutputXmls(List<String> outputXmls) {
    this.outputXmls = outputXmls;
  }

  /**
   * Appends only non-null fields and never includes outputXmls; errorStatus, the last field, gets
   * no trailing separator, so a DTO with only id "a" prints as "ScannerJobDto [id=a, ]".
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ScannerJobDto [");
    if (jobId != null) {
      builder.append("id=");
      builder.append(jobId);
      builder.append(", ");
    }
    if (createdAt != null) {
      builder.append("createdAt=");
      builder.append(createdAt);
      builder.append(", ");
    }
    if (status != null) {
      builder.append("status=");
      builder.append(status);
      builder.append(", ");
    }
    if (inputBlobId != null) {
      builder.append("inputBlobId=");
      builder.append(inputBlobId);
      builder.append(", ");
    }
    if (inputBlobDomain != null) {
      builder.append("inputBlobDomain=");
      builder.append(inputBlobDomain);
      builder.append(", ");
    }
    if (inputMimeType != null) {
      builder.append("inputMimeType=");
      builder.append(inputMimeType);
      builder.append(", ");
    }
    if (inputCategory != null) {
      builder.append("inputCategory=");
      builder.append(inputCategory);
      builder.append(", ");
    }
    if (finishedAt != null) {
      builder.append("finishedAt=");
      builder.append(finishedAt);
      builder.append(", ");
    }
    if (errorStatus != null) {
      builder.append("errorStatus=");
      builder.append(errorStatus);
    }
    builder.append("]");
    return builder.toString();
  }

}
