// The persistent state of a server: the matrix, every server's updates and the objects, kept in a
// file in the working directory so that a restarted server reopens it.
#pragma once

#include <stdint.h>
#include <string>
#include <vector>

#include "config.h"
#include "packets.h"

struct persistent_state_t {
    // This server, numbered from 0.
    int32_t server = 0;
    // The file the state is saved to.
    std::string path;
    // The lamport clock: the largest lamport timestamp of any update had so far.
    int64_t lamport = 0;
    // matrix[i][j]: server i has every update of server j with a counter below it.
    matrix_t matrix = {};
    // updates[i]: the updates of server i, in counter order from counter 0.
    std::vector<AnyUpdate> updates[NUM_SERVERS];
    Objects objects;

    // Gives an update made on this server the next id and lamport timestamp. Nothing is recorded
    // until the update is added with persistent_state_add_update.
    void giveUpdateNewId(Update *update);
};

// Opens the state of server (numbered from 0), reading its file if there is one.
persistent_state_t *persistent_state_open(int32_t server);

// Saves the state after the matrix has changed.
void persistent_state_save_matrix(persistent_state_t *state);

// Adds an update if it is the next one due from its server: applies it to the objects (unless
// apply is false, for an update already applied), records it, advances the matrix and the lamport
// clock, and saves the state. An update already had, or not yet due, is rejected.
void persistent_state_add_update(persistent_state_t *state, Update *update, bool apply = true);
