// Monotonic clock readings; see timing.h.
#include "timing.h"

#include <time.h>

int64_t monotonic_nanoseconds() {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000000 + ts.tv_nsec;
}
