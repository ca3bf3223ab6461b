/*
 * Wraps a ScannerJobDaoImpl so that each DAO call runs in its own transaction, using a
 * TransactionTemplate over the same DataSource. initialize must run before any other method,
 * because it builds both the template and the delegate. Each method passes its arguments to the
 * delegate inside execute, so the several statements of one call, such as the insert and queue
 * call of submit, commit or roll back together. A runtime exception from the delegate rolls back
 * the transaction and then propagates to the caller.
 */
package com.beltavia.pdfscanner.dao.impl;

import com.beltavia.pdfscanner.dao.ScannerJobDao;
import com.beltavia.pdfscanner.dao.ScannerJobDto;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/** Implementation of ScannerJobDao that wraps each call in a transaction. */
public class TransactionalScannerJobDao implements ScannerJobDao {

  /**
   * Built by initialize rather than injected, so it shares the DataSource the transaction manager
   * uses.
   */
  private ScannerJobDao delegate;

  private TransactionTemplate transactionTemplate;

  /**
   * Calling this again replaces both the template and the delegate.
   */
  public void initialize(DataSource dataSource) {
    this.transactionTemplate = new TransactionTemplate(
        new DataSourceTransactionManager(dataSource));
    ScannerJobDaoImpl delegate = new ScannerJobDaoImpl();
    delegate.setDataSource(dataSource);
    this.delegate = delegate;
  }

  @Override
  public String submit(final ScannerJobDto job) {
    return transactionTemplate.execute(new TransactionCallback<String>() {
      @Override
      public String doInTransaction(TransactionStatus status) {
        return delegate.submit(job);
      }
    });
  }

  @Override
  public ScannerJobDto find(final String id) {
    return transactionTemplate.execute(new TransactionCallback<ScannerJobDto>() {
      @Override
      public ScannerJobDto doInTransaction(TransactionStatus status) {
        return delegate.find(id);
      }
    });
  }

  /**
   * The queue call and the job lookup share one transaction, so if find throws, such as on an
   * unknown status, the poll is rolled back too.
   */
  @Override
  public ScannerJobDto poll() {
    return transactionTemplate.execute(new TransactionCallback<ScannerJobDto>() {
      @Override
      public ScannerJobDto doInTransaction(TransactionStatus status) {
        return delegate.poll();
      }
    });
  }

  @Override
  public void complete(final ScannerJobDto job) {
    transactionTemplate.execute(new TransactionCallback<Void>() {
      @Override
      public Void doInTransaction(TransactionStatus status) {
        delegate.complete(job);
        return null;
      }
    });
  }

  @Override
  public boolean delete(final String id) {
    return transactionTemplate.execute(new TransactionCallback<Boolean>() {
      @Override
      public Boolean doInTransaction(TransactionStatus status) {
        return delegate.delete(id);
      }
    });
  }

  @Override
  public int count2() {
    // The Integer from execute is unboxed into an int; count(*) always yields a number.
    return transactionTemplate.execute(new TransactionCallback<Integer>() {
      @Override
      public Integer doInTransaction(TransactionStatus status) {
        return delegate.count2();
      }
    });
  }


}
