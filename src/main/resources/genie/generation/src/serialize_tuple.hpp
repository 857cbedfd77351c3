// Boost serialization of std::tuple: the elements are serialized in order.
#pragma once

#include <stddef.h>
#include <tuple>
#include <utility>

#include <boost/serialization/serialization.hpp>

namespace boost {
namespace serialization {

template <class Archive, typename... T, size_t... I>
void serialize_tuple_elements(Archive &ar, std::tuple<T...> &t, std::index_sequence<I...>) {
    (void)(ar & ... & std::get<I>(t));
}

template <class Archive, typename... T>
void serialize(Archive &ar, std::tuple<T...> &t, const unsigned int) {
    serialize_tuple_elements(ar, t, std::index_sequence_for<T...>());
}

} // namespace serialization
} // namespace boost
