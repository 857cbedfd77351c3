// Logging to standard error: INFO, WARN, FATAL (which ends the process) and FATAL_SPERROR.
#pragma once

#define INFO(...) log_message("INFO", __VA_ARGS__)
#define WARN(...) log_message("WARN", __VA_ARGS__)
#define FATAL(...) log_fatal(__VA_ARGS__)
// Reports a failed Spread call (its name and the error code it returned) and ends the process.
#define FATAL_SPERROR(call, ret) log_fatal_sperror(call, ret)

void log_message(const char *level, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
[[noreturn]] void log_fatal(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
[[noreturn]] void log_fatal_sperror(const char *call, int ret);
