-- Schema of the scanner job queue, for PostgreSQL. Load it once into an empty database.

-- One row per job. Ids are UUID strings and the status is a JobStatus name, both bound as strings.
create table scanner_job (
  id varchar(36) primary key,
  created_at timestamp with time zone not null,
  status varchar(20) not null,
  input_blob_id varchar(50),
  input_blob_domain text,
  input_mime_type text,
  input_category text,
  finished_at timestamp with time zone,
  error_status text
);

-- The output XMLs of a completed job.
create table scanner_job_output (
  id varchar(36) primary key,
  job_id varchar(36) not null references scanner_job(id),
  output_xml text
);

-- One row per queued job, in submission order. A taken row stays until the job is completed or
-- deleted, so count2() counts it.
create table job_queue (
  seq bigserial primary key,
  job_id varchar(36) not null unique references scanner_job(id) on delete cascade,
  taken boolean not null default false
);

-- Puts the job at the end of the queue and returns its id.
create function job_queue_submit(p_job_id varchar) returns varchar language sql as $$
  insert into job_queue(job_id) values (p_job_id) returning job_id;
$$;

-- Takes the oldest entry not yet taken, skipping rows that another poller holds, marks it taken,
-- sets the job RUNNING and returns its id, or null when nothing waits.
create function job_queue_poll() returns varchar language plpgsql as $$
declare
  v_job_id varchar;
begin
  update job_queue set taken = true
    where seq = (select seq from job_queue where not taken order by seq limit 1
                 for update skip locked)
    returning job_id into v_job_id;
  if v_job_id is not null then
    update scanner_job set status = 'RUNNING' where id = v_job_id;
  end if;
  return v_job_id;
end;
$$;

-- Removes the job's queue row and returns its id, or null when it had none.
create function job_queue_delete(p_job_id varchar) returns varchar language sql as $$
  delete from job_queue where job_id = p_job_id returning job_id;
$$;
