// Logging to standard error; see log.h.
#include "log.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#include <sp.h>

static void log_vmessage(const char *level, const char *fmt, va_list args) {
    fprintf(stderr, "%s: ", level);
    vfprintf(stderr, fmt, args);
    fprintf(stderr, "\n");
}

void log_message(const char *level, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    log_vmessage(level, fmt, args);
    va_end(args);
}

void log_fatal(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    log_vmessage("FATAL", fmt, args);
    va_end(args);
    exit(1);
}

void log_fatal_sperror(const char *call, int ret) {
    log_message("FATAL", "%s failed with Spread error %d", call, ret);
    SP_error(ret);
    exit(1);
}
