-- The three tables that CustomJDBCAppender and JdbcLogger insert into, in column order.
CREATE TABLE IF NOT EXISTS logging_event_jboss7 (
  timestmp BIGINT NOT NULL,
  formatted_message TEXT,
  logger_name VARCHAR(255),
  level_string VARCHAR(32),
  thread_name VARCHAR(255),
  reference_flag INT,
  arg0 TEXT,
  arg1 TEXT,
  arg2 TEXT,
  arg3 TEXT,
  caller_filename VARCHAR(255),
  caller_class VARCHAR(255),
  caller_method VARCHAR(255),
  caller_line VARCHAR(16),
  event_id VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS logging_event_property_jboss7 (
  event_id VARCHAR(64) NOT NULL,
  ip VARCHAR(64),
  host_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS logging_event_exception_jboss7 (
  event_id VARCHAR(64) NOT NULL,
  i INT NOT NULL,
  trace_line TEXT
);
