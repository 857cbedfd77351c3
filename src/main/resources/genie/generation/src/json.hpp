// JSON for Modern C++ (nlohmann json), from the system's nlohmann-json3-dev package.
#pragma once

#include <nlohmann/json.hpp>
