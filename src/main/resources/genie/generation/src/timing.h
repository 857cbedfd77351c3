// Monotonic clock readings.
#pragma once

#include <stdint.h>

// Nanoseconds on the monotonic clock since an arbitrary fixed point.
int64_t monotonic_nanoseconds();
