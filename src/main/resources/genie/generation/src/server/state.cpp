// The persistent state of a server; see state.h.
#include "server/state.h"

#include <errno.h>
#include <inttypes.h>
#include <stdio.h>
#include <string.h>
#include <fstream>

#include <boost/archive/text_iarchive.hpp>
#include <boost/archive/text_oarchive.hpp>

#include "log.h"

// Writes the whole state to a temporary file, then renames it over the state file.
static void persistent_state_save(persistent_state_t *state) {
    std::string tmp_path = state->path + ".tmp";
    {
        std::ofstream out(tmp_path, std::ios::trunc);
        if (!out)
            FATAL("cannot write %s: %s", tmp_path.c_str(), strerror(errno));
        boost::archive::text_oarchive oa(out);
        oa << state->lamport << state->matrix << state->updates << state->objects;
    }
    if (rename(tmp_path.c_str(), state->path.c_str()) != 0)
        FATAL("cannot rename %s: %s", tmp_path.c_str(), strerror(errno));
}

void persistent_state_t::giveUpdateNewId(Update *update) {
    update->id.server = server;
    update->id.counter = matrix.matrix[server][server];
    update->lamport_timestamp = lamport + 1;
}

persistent_state_t *persistent_state_open(int32_t server) {
    persistent_state_t *state = new persistent_state_t();
    state->server = server;
    state->path = "server-" + std::to_string(server + 1) + ".state";
    std::ifstream in(state->path);
    if (in) {
        boost::archive::text_iarchive ia(in);
        ia >> state->lamport >> state->matrix >> state->updates >> state->objects;
        INFO("Reopened the state in %s", state->path.c_str());
    } else {
        INFO("Starting with an empty state in %s", state->path.c_str());
    }
    return state;
}

void persistent_state_save_matrix(persistent_state_t *state) {
    persistent_state_save(state);
}

void persistent_state_add_update(persistent_state_t *state, Update *update, bool apply) {
    int32_t from = update->id.server;
    int64_t counter = update->id.counter;
    if (from < 0 || from >= NUM_SERVERS) {
        WARN("Rejecting update from unknown server %d", (int)from);
        return;
    }
    int64_t due = state->matrix.matrix[state->server][from];
    if (counter < due) {
        INFO("Rejecting update (%d, %" PRId64 "): already had", (int)from, counter);
        return;
    }
    if (counter > due) {
        WARN("Rejecting update (%d, %" PRId64 "): not yet due (%" PRId64 " is)", (int)from, counter,
            due);
        return;
    }
    if (apply)
        update->applyToObjects(state->objects);
    state->updates[from].push_back(update->to_variant());
    state->matrix.matrix[state->server][from] = counter + 1;
    if (state->lamport < update->lamport_timestamp)
        state->lamport = update->lamport_timestamp;
    persistent_state_save(state);
}
